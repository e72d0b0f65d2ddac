package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.c8.MemoPartManager;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CompressionHelper;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderManager;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.database.RenderState;
import com.norbevia.mobile.database.ResourceRow;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.runner.cw.CWResourceListener;
import com.norbevia.mobile.server.runner.cw.CWStaticResource;
import com.norbevia.mobile.vm.VM;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * C8 run, with a twist - this doesn't actually run anything - it generates the support .uid/.html
 * files and the static resource list required for the Workspace-on-Mobile use case, then marks
 * the render as complete.
 */
public class NorbeviaWorkspaceRunner implements IC8ReportRunner
{
    private static final Class<NorbeviaWorkspaceRunner> CLASS = NorbeviaWorkspaceRunner.class;
    
    /**
     * Location of the CW launch template, relative to the bin directory
     */
    private static final String CW_LAUNCH_TEMPLATE = "/../templates/mobile/cw/mobile_cw.html";
  
    // Only good for the life of this instance of the Mobile VM - not guaranteed to be the most up-to-date
    private static List<CWStaticResource> staticResourceList = null;
    private static String webContentPath = null;
    
    private IMobileDatabase database;
    private C8.PortalItem item;
    private IC8Configuration c8Configuration;
    private IRenderRow renderRow;
    private InboxInserter inboxInserter;
    private RenderWatcher renderWatcher;
    private Hashtable<String, String> cookies;
    private IInputStreamFactory network;
    
    public NorbeviaWorkspaceRunner(RunProperties runProperties)
    {
        this.database = runProperties.database;
        this.item = runProperties.portalItem;
        this.c8Configuration = runProperties.c8Configuration;
        this.renderRow = runProperties.renderRow;
        this.renderWatcher = runProperties.renderWatcher;
        this.network = runProperties.inFact;
        this.cookies = runProperties.getCookiesStringHashTable();
        this.inboxInserter = new InboxInserterImpl(); 
    }

    
    @Override
    public void runReport(C8Connection c8Connection, int[] targetUserIDs, String outputFormat) throws CMException
    {
        // The same render ID keys every resource row inserted below and the completed render row,
        // so all of them attach to this render.
        int renderId = renderRow.getIntField(RenderRow.RenderField.RENDERID);
        
        // Order matters: both generated documents and the static resource rows are written before
        // the render is marked complete, so a failure in any step throws before users see a
        // complete render.
        processBaseDoc(renderId);
        processCwUid(renderId);
        processStaticResources(renderId);
        
        completeRun(targetUserIDs);
    }
    

    /**
     * Generate the base html launch doc based on template - add it to the database
     * 
     * @param renderId
     * @throws CMException
     */
    private void processBaseDoc(int renderId) throws CMException
    {
        String launchTemplate = slurpCWTemplateFile();
        
        // A missing file throws from the reader, but an empty template reaches here as an empty
        // string and is rejected too, so a render is never created without a launch document.
        if (launchTemplate != null && launchTemplate.length() > 0)
        {
            byte[] baseDocBytes = launchTemplate.getBytes();
            byte[] compressedBytes = CompressionHelper.compress(baseDocBytes);
            // The hash is taken over the compressed bytes, the same bytes that are stored, so
            // identical templates give identical hashes.
            String hash = DigestUtils.md5Hex(compressedBytes);
            
            database.insertResource(renderId, "cwlaunch.html", hash, compressedBytes, 16, -1, -1);
        }
        else
        {
            throw new CMException(1134, "Failed building CW Launch doc");
        }
    }
    
    
    /**
     * Reads the cwlaunch template from bin/../templates/mobile/cw, joining its lines
     * into a single string.
     * 
     * @return
     */
    private String slurpCWTemplateFile() throws CMException
    {        
        String ret = null;
        File cwfile = new File(c8Configuration.getBinDirectory() + CW_LAUNCH_TEMPLATE);
        BufferedReader reader = null;
        
        try
        {
            // Lines are joined without separators, so line breaks from the template are dropped;
            // content that relies on newlines would need them re-added.
            reader = new BufferedReader(new FileReader(cwfile));
            
            String line = reader.readLine();
            StringBuilder sb = new StringBuilder();
            
            while (line != null)
            {
                sb.append(line);
                line = reader.readLine();
            }
            
            ret = sb.toString();
        }
        catch (IOException e) 
        {
            throw new CMException(1134, "Caught I/O Exception building CW Launch doc", e);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    // Do nothing
                }
            }
        }
        
        return ret;
    }

    /**
     * We need a unique ID for this cw launch object, built from the portal item's store ID
     * and the render ID.
     * 
     * @param renderId
     */
    private void processCwUid(int renderId) throws CMException
    {
        // Store ID and render ID joined by a dash, e.g. store ID "abc" and render 42 give
        // "abc-42", so each render of the same item gets a different UID.
        byte[] uidBytes = String.format("%s-%d", this.item.storeID, renderId).getBytes();
        byte[] compressedBytes = CompressionHelper.compress(uidBytes);
        String hash = DigestUtils.md5Hex(compressedBytes);
    
        database.insertResource(renderId, "mobcw.uid", hash, compressedBytes, 16, -1, -1);
    }

    
    private void processStaticResources(int renderId) throws CMException
    {
        List<ResourceRow> staticResources = getStaticResources(renderId);
        
        // An empty list is possible when the resource list could not be fetched; then nothing is
        // inserted and the run still completes.
        if (staticResources != null && staticResources.size() > 0)
        {
            database.insertExternalResources(staticResources);
        }
    }
    
    
    /**
     * This is where we actually add the guts of the run to the database.
     * We don't have actually anything to do, so just pretend we completed 
     * a successful run that happens to contain a resource
     * 
     * @param targetUserIDs list of valid User ids
     * @throws CMException
     */
    private void completeRun(int[] targetUserIDs) throws CMException
    {
        // Set the render as complete with the (single) output type and then
        // deliver it to the users' inboxes
        
        IRenderRow row = new RenderRow();
        // Only the fields set here are updated; the render size is copied unchanged from the
        // existing row since no report output was produced.
        row.setField(RenderRow.RenderField.RENDERID, renderRow.getIntField(RenderRow.RenderField.RENDERID));
        row.setField(RenderRow.RenderField.STATUS, RenderState.COMPLETE.getCode());
        row.setField(RenderRow.RenderField.HAS_MORE_PAGES, false);
        row.setField(RenderRow.RenderField.RENDERSIZE, renderRow.getIntField(RenderRow.RenderField.RENDERSIZE));
        row.setField(RenderRow.RenderField.OUTPUT_TYPE_MASK, RenderManager.PageOutputType.CWLIVEREPORT.getMask());
        database.updateRenderRow(row);
        
        // Inbox insertion uses the original render row, not the partial update row built above.
        inboxInserter.insertRenderIntoInboxes(targetUserIDs, renderRow, database);
        renderWatcher.setComplete();
    }

    
    /**
     * This is a no-op (for CWs)
     */
    @Override
    public void checkCancel() throws CMException{}

    
    /**
     * This is a no-op (for CWs)
     */
    @Override
    public void setThrowPromptException(boolean yesOrNo) { }

    
    @Override
    public boolean isSeparatePages()
    {
        return false;
    }

    
    /**
     * Also a no-op thing...
     */
    @Override
    public IReportOutputProcessor getReportOutputProcessor()
    {
        return null;
    }

    
    @Override
    public boolean isRenderAssociatedWithUserInbox()
    {
        return false;
    }

    
    /**
     * This is a no-op (for CWs)
     */
    @Override
    public void setRenderAssociatedWithuserInbox(boolean associated) {}

    
    /**
     * This is a no-op (for CWs)
     */
    @Override
    public void setMemoPartManager(MemoPartManager memoPartManager) {}
    
    
    /**
     * Builds one resource row per cached static web resource of the mobile container.
     * 
     * @param renderId
     */
    private List<ResourceRow> getStaticResources(int renderId)
    {       
        List<ResourceRow> ret = new ArrayList<ResourceRow>();
        initializeStaticResourceList();        
        
        // The list is shared by all instances and is filled once per VM; later changes on the
        // dispatcher are not seen until restart.
        if (staticResourceList != null)
        {
            for (CWStaticResource res : staticResourceList)
            {
                ret.add(new ResourceRow(renderId, res.getPath(), res.getHash(), 16, res.getDownloadUrl()));
            }
        }
        
        return ret;
    }
    
    
    /**
     * Lazily derives the web content path from the gateway URL and fetches the list of
     * static resources of the mobile container from the dispatcher, recording each
     * resource's download URL and last-modified header.
     */
    private void initializeStaticResourceList()
    {
        // Locks on the class because both cached fields are static and may be initialised by
        // concurrent runs.
        synchronized (NorbeviaWorkspaceRunner.class)
        {
            if (webContentPath == null)
            {
                try
                {
                    URL gateway = new URL(c8Configuration.getC8GatewayUrl());
                    String path = gateway.getPath();
                    String[] parts = path.split("/");
                    
                    // drop the last two path segments
                    if (parts.length > 2)
                    {
                        StringBuilder sb = new StringBuilder();
                        
                        // Drops the last two segments; e.g. a path "/ibmcognos/cgi-bin/norbevia.cgi"
                        // splits to ["", "ibmcognos", "cgi-bin", "norbevia.cgi"] and yields
                        // "/ibmcognos". Empty segments from leading or double slashes are skipped.
                        for (int i = 0; i < parts.length - 2; i++)
                        {
                            if (parts[i] != null && parts[i].length() > 0)
                            {
                                sb.append("/").append(parts[i]);
                            }
                        }
                        
                        webContentPath = sb.toString();
                    }
                }
                catch (MalformedURLException ex)
                {
                    VM.log(CLASS, 1, ex.getMessage());
                }
            }
            
            // If the gateway URL is malformed or too short the path stays null and the fetch is
            // retried on the next run.
            if (staticResourceList == null && webContentPath != null)
            {
                // The list is only cached once the fetch completes, so a failure leaves it null
                // and it is fetched again on the next run.
                List<CWStaticResource> fetchedList = new ArrayList<CWStaticResource>();
                
                try
                {
                    String url = c8Configuration.getC8DispatcherUrl();
                    url = url.endsWith("/") ? url + "icd/webres?container=mobile" : url + "/icd/webres?container=mobile";
                    // One resource path per line is expected in the response body.
                    byte[] content = network.slurp(url, "", this.cookies, new Hashtable());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content)));
                    String resource = reader.readLine();
                    String hostAndPort = getHostAndPort();
                    
                    while (resource != null)
                    {
                        // The placeholder is kept in the stored path, URL-encoded like the path
                        // since the path is decoded on insert; the download URL uses the web
                        // content path instead.
                        String relativeResource = "%25COG_BI_WEB_CONTENT%25" + resource;
                        String downloadUrl = hostAndPort + webContentPath + resource;
                        CWResourceListener listener = new CWResourceListener();
                        
                        // Makes one header request per resource; the listener captures the
                        // last-modified value used as the resource's version.
                        network.fetchHeaders(downloadUrl, this.cookies, listener);
                        fetchedList.add(new CWStaticResource(downloadUrl, relativeResource, listener.lastModified()));
                        resource = reader.readLine();
                    }
                    
                    staticResourceList = fetchedList;
                }
                catch (Exception ex)
                {
                    VM.log(CLASS, 1, ex.getMessage());
                }
            }
        }
    }
    
    
    /**
     * Builds "protocol://host[:port]" from the gateway URL
     * 
     * @return
     * @throws MalformedURLException
     */
    private String getHostAndPort() throws MalformedURLException
    {
        String hostAndPort = null;
        URL url = new URL(c8Configuration.getC8GatewayUrl());
        int port = url.getPort();
        
        // getPort returns -1 when the URL has no explicit port, so the default port of the
        // protocol is implied and none is written.
        if (port != -1)
        {
            hostAndPort = String.format("%s://%s:%d", url.getProtocol(), url.getHost(), port);
        }
        else
        {
            hostAndPort = String.format("%s://%s", url.getProtocol(), url.getHost());
        }
        
        return hostAndPort;
    }
}
