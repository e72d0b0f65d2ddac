/*
 * Declares the report object the generator works against: two processReportOutput overloads that
 * return an int and may throw CMException, run and paging calls that return InputStreams, and
 * accessors for URLs, paths, labels, error text and drill-through data. The interface fixes only
 * signatures, and it sets no order of calls between runReport, nextPage and getHasNextPage.
 */
package com.norbevia.mobile.generator;

import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.common.CMException;

import java.io.InputStream;
import java.util.Hashtable;

public interface IReport {
	
	public int processReportOutput(int renderType, IRunResponse response, boolean isParameterized) throws CMException;

	/**
	 * Unlike the first overload, this one takes the target IDocument and the current element
	 * directly, not a render type.
	 */
	public int processReportOutput(IDocument outputDocument, IRunResponse response, boolean xmlOutputOnly, boolean isPreRapidDev, IGenericElement currentElement) throws CMException;
	    
	public String getLabel();

	public String getGatewayUrl();
	
	public String getDispatcherUrl();
	
	public String getCmPath();
	
	public int getRenderID();
	
	public String getStoreID();
	
	
	public String getDescription();
	
	public void setDescription(String description);

	public int getMaxPages();
	
	public void setMaxPages(int maxPages);
	
	public String getTrace();
	
	public void setTrace(String trace);
	
	public String getErrorMsg();
	
	public void setErrorMsg(String errorMsg);
	
	public IElement getPage(Document doc, int pageNumber);
	
	public int getPageCount();
	
	public String getDrillParams();
	
	public String getSourcePath();
	
	public int getSourceCode();
	
	public InputStream runReport(String renderType) throws CMException;
	
	public InputStream nextPage() throws CMException;
	
	public boolean getHasNextPage();
	
	public boolean isBuxReport();
	
	public IReportOutputProcessor getReportProcessorHost();
	
	public boolean isMemberUniqueNameUsed();

	public boolean compareDrillthroughModelPath(String sModelPath, Hashtable drillthroughModels);

	public void setUnsupportedDrillFlag(boolean unsupported);
		
	public String[] getDrillTargetCMPaths();
	
	public String getBurstValue();
}
