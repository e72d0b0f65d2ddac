/*
 * Describes the result of a report run: a main output stream, flags for prompt pages and dropped
 * output, page streams added and fetched by index, and a temporary file path.
 */
package com.norbevia.mobile.c8;

import java.io.InputStream;

public interface IRunResponse
{
	public InputStream getRunOutput( );
	public void setRunOutput( InputStream output );
	public boolean getIsPromptPage( );
	public void setIsPromptPage( boolean b);
	
	public void setOutputDropped(boolean b);
	public boolean getOutputDropped();
	
	public void addPagedResponse(IPageResponse response);
	public int getPageCount();
	public InputStream getPage(int page);
	
	public void setBuxTempFile(String file);
	public String getBuxTempFile();
	
	}
