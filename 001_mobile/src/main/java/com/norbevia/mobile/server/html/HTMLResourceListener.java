/*
 * Records the outcome of one HTTP fetch through IHTTPListener callbacks: the status, starting at
 * 200, the first Last-Modified header seen, and the message of any exception.
 */
package com.norbevia.mobile.server.html;

import com.norbevia.mobile.common.IHTTPListener;

public class HTMLResourceListener implements IHTTPListener{
	private int retCode;
	private String lastModified;
	private String exceptionMsg;
	
	public HTMLResourceListener(){
		this.exceptionMsg = null;
		this.retCode = 200;
		this.lastModified = null;
	}
	
	/**
	 * @see com.norbevia.mobile.common.IHTTPListener#httpStatus(int)
	 */
	public int httpStatus(int status) {
		retCode = status;
		return 2;
		
	}
	/**
	 * @see com.norbevia.mobile.common.IHTTPListener#onHeader(java.lang.String, java.lang.String)
	 */
	public void onHeader(String name, String value) {
		// Header names match case-insensitively, and only the first Last-Modified value is kept.
		if(lastModified == null && "last-modified".equals(name.toLowerCase())){
			lastModified =  value;
		}
	}
	
	/**
	 * @see com.norbevia.mobile.common.IHTTPListener#onException(java.lang.Exception)
	 */
	public void onException(Exception ex) {
		// An exception overrides any received status with 404.
		retCode = 404;
		exceptionMsg = ex.getMessage();
	}
	
	public int getHttpStatus(){
		return retCode;
	}
	public String getLastModified(){
		return lastModified;
	}
	public String getExceptionMsg(){
		return exceptionMsg;
	}
}
