/*
 * Plain mutable holder for one multipart memo part's name, locale-or-content-ID, data type and
 * attachment ID; setters store values as given, with no checks.
 */
package com.norbevia.mobile.c8;

/**
 * Convenience class for storing extra data about a multipart memo part (attachment)
 *
 */
public class MemoPartComposite {
	private String name;
	/**
	 * A single field holds either a locale or a content ID; nothing in this class records which
	 * kind was stored.
	 */
	private String localeOrCID;
	private String contentLocation;
	private String dataType;
	private String attachementID;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLocaleOrCID() {
		return localeOrCID;
	}
	public void setLocaleOrCID(String localeOrCID) {
		this.localeOrCID = localeOrCID;
	}
	
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public String getAttachementID() {
		return attachementID;
	}
	public void setAttachementID(String attachementID) 
	{
		this.attachementID = attachementID;
	}
}
