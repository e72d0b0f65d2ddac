package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.vm.IVMWriter;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Turns a run response into stored resources and render pages, and compiles error pages when a run
 * fails.
 */
public interface IReportOutputProcessor extends IResourceProcessor
{
    /**
     * The outputType value is a mask built from RenderManager.PageOutputType masks, as returned by
     * OutputTypeManager.
     */
    public void processReportOutput(int outputType, IRunResponse runResponse, int[] metaData, C8Connection conn, String accessCookie, int portalEntryId, String salt, boolean isDefault) throws CMException;
    public void compileErrorPages(Exception exception, int[] metaData, int asSessionId, boolean useDefaultSystemLocale, Locale locale) throws CMException;
    //Allows storing any additional resources for the report
    public boolean storeExtraResourceForReport(boolean isHTML) throws CMException;
    public void addFilesToRender( File dir, HashMap<String, String> treatmentMap ) throws CMException;
    //Stores page, list, variable and prompt content as a resource
    public void storeTempContentAsResource( IVMWriter contentProvider, String nodeID, String contentID, int promptedID, int pageNumber, int flags, boolean asAnchor ) throws CMException;
    //Returns the number of pages in the render model associated with this IReportOutputProcessor
    public int getRenderPageCount();

    /**
     * Whether more pages follow the ones rendered so far.
     */
    public boolean reportHasNextPage();
    public boolean reportIsBuxReport();
    
    /**
     * Updates the internal count of the number of pages in the render.
     * 
     * @param pageCount the current page count of the render
     */
    public void updateNumberOfPagesInRender(int pageCount, int suggestedJumpTo);

    /**
     * Narrows the inherited contract; it adds no new parameters.
     */
    @Override
    public void processResource( byte[] resource, String mimeType, String contentID, String nodeID, String modelSetID, int contentSize, int promptID, int pageCount, int stylesIndex, int flags, int resourceIndex );

    @Override
    public void processStaticResource( String resourcePath, String alias, int flags, int resourceIndex );

    /**
     * Directory used for temporary files while processing output.
     */
    public String getC8TempDirectory(); 
    public IConfiguration getConfiguration();
    
    /**
     * Get the generated resources map
     * 
     * @return the generated resources map
     */
    public Map<String,Map<String,String>> getGeneratedResources();
    
    /**
     * Get the bytes for a registered resource.
     * @param uri the resource to fetch
     * @return the resource bytes.
     */
    public byte[] getResourceBytes(String uri) throws CMException;
    /**
     * Set the report compiler to use with the resource processor.
     * @param reportCompiler the report compiler to set.
     */
    public void setReportCompiler(ReportCompiler reportCompiler);
    
    /**
     * Get the file extension (html, png, ...) for the main C8 response
     * @return the file extension (id)
     */
    public String getReportOutputType();

    /**
     * Set output type mask 
     * @param outputType output type mask
     */
	public void setOutputTypeMask(int outputType);

	/**
	 * Whether trickle is enabled by default
	 * @return true if trickle is enabled by default
	 */
	public boolean isTrickleByDefault();
    }
