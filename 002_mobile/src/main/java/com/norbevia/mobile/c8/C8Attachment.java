package com.norbevia.mobile.c8;

// base class for attachment
public abstract class C8Attachment 
{
	/*content type, for example: application/xml*/
	private String contentType;
	
	/*content encoding*/
	private String contentEncoding;
	
	/*the content ID of the attachment*/
	private String contentID;
	
	/*document size*/
	protected int size = 0;
       
	/**
	 * size starts at 0 and only subclasses change it. The content ID cannot be changed after
	 * construction, unlike the type and encoding.
	 */
	C8Attachment(String contentID, 
			           String contentEncoding,
			           String contentType) 
	{
		this.contentID = contentID;
		this.contentEncoding = contentEncoding;
		this.contentType = contentType;
		this.size = 0;
	}
	
	public String getContentID()
	{
		return this.contentID;
	}
	
	public String getContentType()
	{
		return this.contentType;
	}
	
	public String getContentEncoding()
	{
		return this.contentEncoding;
	}
	
	public int getSize()
	{
		return this.size;
	}
	
	
	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}
	
	public void setContentEncoding(String contentEncoding)
	{
		this.contentEncoding = contentEncoding;
	}
}
