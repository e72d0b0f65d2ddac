/*
 * Read-only view of a parsed HTML form: its elements, action, page text, title and error code.
 */
package com.norbevia.mobile.html;

public interface IHTForm {

	public boolean hasUpdatableElements();

	public HTFormElement[] getFormElements();

	public String getFormAction();
	
	public String getPageText();
	
	public String getErrorCode();
	
	public String getPageTitle();

}
