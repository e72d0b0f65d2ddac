/*
 * Fetches the context data of a stored report object as one JSON string through the connection's
 * report service. The number of items per context block is kept in one static value shared by
 * every instance; while it is -1 a probe request for selection "1" learns it from the returned
 * block's lastId. The real request then selects the start id of each block, waits until the reply
 * is complete, decodes the XML context, turns it into JSON and returns the Block content, merging
 * several blocks into one object. Failures are logged and give an empty string or -1 rather than
 * an exception.
 */
package com.norbevia.mobile.server.savedOutput;

import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailContext;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.ContextFormatEnum;
import com.norbevia.developer.schemas.bibus._3.ContextOptionEnum;
import com.norbevia.developer.schemas.bibus._3.ContextOptionFormat;
import com.norbevia.developer.schemas.bibus._3.ContextOptionStringArray;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.xml.XMLToJSONTransformer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicInteger;

import org.xml.sax.SAXException;

/**
 * An implementation of the IContextDataDelegate interface that works with BLU / R&SVP type saved outputs.
 */
public class RSVPContextDataDelegate implements IContextDataDelegate {

    /**
     * Used only as the logging source passed to VM.log.
     */
    private static Class CLASS = RSVPContextDataDelegate.class;
    
    /**
     * Upper bound of the id range that buildStringArray covers, and the lastId above which
     * mergeBlocks logs a size warning.
     */
    private final int CONTEXT_BLOCK_SIZE = 1000;
    
    /**
     * Static, so a value set by any instance or constructor applies to all; -1 means the block
     * size is not known yet and makes getContextDataAsJson probe for it.
     */
    private static AtomicInteger ITEMS_PER_BLOCK = new AtomicInteger(-1);

    /**
     * The configuration argument is not used.
     */
    public RSVPContextDataDelegate(IC8Configuration c8Configuration) {
    
    }
    
    public RSVPContextDataDelegate(IC8Configuration c8Configuration, int itemsPerBlock) {
        this(c8Configuration);
        // Overwrites the shared block size for every instance; any value other than -1 makes later
        // calls skip the probe request.
        ITEMS_PER_BLOCK.set(itemsPerBlock);
    }
    
    /**
     * Returns the text inside an outer pair of braces, e.g. "{\"a\":1}" gives "\"a\":1"; null or
     * text not wrapped in braces gives "".
     */
    private String stripBracklet(String string) {
        if(string == null) {
            return "";
        }
        if(string.startsWith("{") && string.endsWith("}")) {
            return string.substring(1, string.length()-1);
        }
        return "";
    }
    
    /**
     * Reads CONTEXT-DATA.Block.lastId from the first context detail of the reply; a missing path
     * or a non-numeric lastId throws, which getItemNumberPerBlock turns into -1.
     */
    private int getBlockLastId(AsynchReply asynchReply) throws Exception {
        AsynchDetail[] details = asynchReply.getDetails();
        for (int i = 0; i < details.length; i++) {
            if ((details[i] instanceof AsynchDetailContext)) {

                AsynchDetailContext context = (AsynchDetailContext) details[i];
                XmlEncodedXML contextXML = context.getContext();
                String decodedContext = XMLHelper.xmlDecode(contextXML.get_value());

                String ctxJson = XMLToJSONTransformer.transform(new ByteArrayInputStream(decodedContext.getBytes("UTF-8")));
                JSONObject obj = (JSONObject) JSON.parse(ctxJson);
                JSONObject ctxData = (JSONObject) obj.get("CONTEXT-DATA");
                JSONObject block = (JSONObject)ctxData.get("Block");
                String lastId = (String) block.get("lastId");
                return Integer.parseInt(lastId);
            }
        }
        String msg = "no context data found in asynch reply";
        VM.log(CLASS, 2, msg);
        return -1;
    }
    
    
    /**
     * The Block entry is handled both as a JSONArray of blocks, which are merged, and as a single
     * JSONObject, whose content string is returned as is.
     */
    @SuppressWarnings("unchecked")
    private String getContextAsJson(AsynchReply asynchReply) throws SAXException, IOException, UnsupportedEncodingException {
        AsynchDetail[] details = asynchReply.getDetails();
        for (int i = 0; i < details.length; i++) {
            if ((details[i] instanceof AsynchDetailContext)) {

                AsynchDetailContext context = (AsynchDetailContext) details[i];
                XmlEncodedXML contextXML = context.getContext();
                String decodedContext = XMLHelper.xmlDecode(contextXML.get_value());

                String ctxJson = XMLToJSONTransformer.transform(new ByteArrayInputStream(decodedContext.getBytes("UTF-8")));
                JSONObject obj = (JSONObject) JSON.parse(ctxJson);
                JSONObject ctxData = (JSONObject) obj.get("CONTEXT-DATA");
                if(ctxData.get("Block") instanceof JSONArray) {
                    JSONArray blocks = (JSONArray) ctxData.get("Block");
                    return mergeBlocks(blocks);
                } else {
                    JSONObject block = (JSONObject)ctxData.get("Block");
                    String content = (String)block.get("content");
                    return content;
                }
            }
        }
        String msg = "no context data found in asynch reply";
        VM.log(CLASS, 2, msg);
        return "";
    }
    
   
    /**
     * Joins the blocks' contents inside one pair of braces, e.g. contents "{a}" and "{b}" give
     * "{a,b}"; the commas go between blocks only, so a single block gives "{a}".
     */
    private String mergeBlocks(JSONArray blocks) {
        StringBuilder content = new StringBuilder();
        content.append("{"); 
        boolean showWarning = false;
        for(int j = 0;j < blocks.size(); j++) {
            JSONObject block = (JSONObject)blocks.get(j);
            content.append(stripBracklet((String)block.get("content")));
            if(j != blocks.size() - 1) content.append(",");
            int lastId = Integer.parseInt((String)block.get("lastId"));
            // Only logs; the merged content is still returned in full.
            if(lastId > CONTEXT_BLOCK_SIZE) {
                showWarning = true;
            }
        }
        content.append("}");
        if (showWarning) {
            VM.log(CLASS, 2, "context data size exceeds the limit!");
        }
        return content.toString();
    }
    
    private AsynchReply waitUntilComplete(C8Connection connection,
                                                AsynchReply asynchReply,
                                                String cmPath,
                                                ParameterValue[] promptValues,
                                                Option[] options) throws CMException {
        try {
            // Loops until the reply is complete. Errors 1172 and 1176 cancel the request and
            // rethrow. Any other CMException is rethrown without cancelling.
            while (asynchReply.getStatus() != AsynchReplyStatusEnum.complete) {
                try {
                    // Each wait returns a fresh reply, so the loop condition is checked against
                    // the latest status.
                    asynchReply = connection.getReportService().wait(asynchReply.getPrimaryRequest(), promptValues, options);
                } catch (CMException ex) {
                    int errCode = ex.getErrorCode();
                    // these report service errors cancel the request; any other error ends the wait as is
                    if ((errCode == 1172)
                            || (errCode == 1176)) {
                        connection.getReportService().cancel(asynchReply.getPrimaryRequest());
                        throw ex;
                    }
                    throw ex;
                }
            }
        } catch (Exception ex) {
            // Every exception from the loop stops here after logging, including the rethrown
            // CMException, so callers never see it.
            VM.log(CLASS, 3, ex.getMessage());
        }
        // This may be an incomplete reply when the wait failed; the callers then read whatever
        // details it holds.
        return asynchReply;       
    }
    
    
    private String[] buildStringArray(int idsPerBlocks) {
        // One start id per block up to CONTEXT_BLOCK_SIZE, e.g. 300 items per block gives
        // 1000/300+1 = 4 ids: 1, 301, 601, 901; 2615 gives just "1". A block size of 0 throws
        // ArithmeticException, which getContextDataAsJson logs and turns into "".
        int count = (CONTEXT_BLOCK_SIZE / idsPerBlocks) + 1;
        String[] s = new String[count];
        for (int i = 0; i < count; i++) {
            s[i] = Integer.toString(i * idsPerBlocks + 1);
        }
        return s;
    }
    
    /**
     * Sends a context request for the single selection "1" and reads the lastId of the returned block.
     * 
     * The returned context looks like: 
     * <CONTEXT-DATA version="0.89"> 
     * <Block firstId="1" lastId="2615" lastIdIsLimit="false"> 
     * </Block> 
     * </CONTEXT-DATA> 
     * 
     * @param connection
     * @param request
     * @param storeId
     * 
     * @return items per block, and return -1 if it fails to parse. 
     */
    private int getItemNumberPerBlock(C8Connection connection, ISCRequest request, String storeId) {
        try {
            ParameterValue[] pv = new ParameterValue[0];
            Option[] options = new Option[2];
            ContextOptionStringArray optionStringArray = new ContextOptionStringArray();
            optionStringArray.setName(ContextOptionEnum.selection);
            // A selection of the single id "1" is enough, because only the lastId of the first
            // returned block is read.
            optionStringArray.setValue(new String[] { "1" });
            options[0] = optionStringArray;
            ContextOptionFormat format = new ContextOptionFormat();
            format.setName(ContextOptionEnum.format);
            format.setValue(ContextFormatEnum.initializer);
            options[1] = format;

            AsynchReply asynchReply = connection.getReportService().getObjectContext(new SearchPathSingleObject(storeId), pv, options);
            asynchReply = waitUntilComplete(connection, asynchReply, storeId, pv, options);
            // That lastId is taken as the number of items in one block.
            return getBlockLastId(asynchReply);
        } catch (Exception ex) {
            String details = "failed to get context data " + ex.toString();
            VM.log(CLASS, 3, details);
            return -1;
        }
    }

    @Override
    public String getContextDataAsJson(C8Connection connection, ISCRequest request, String storeId) {
        try {
            // A bare id is wrapped into a search path, e.g. "abc" becomes "storeID('abc')"; a null
            // storeId throws here and the method returns "".
            if (!storeId.startsWith("storeID")) { //$NON-NLS-1$
                storeId = "storeID('" + storeId + "')"; //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Get number of items per block
            if (ITEMS_PER_BLOCK.get() == -1) {
                ITEMS_PER_BLOCK.set(getItemNumberPerBlock(connection, request, storeId));
            }
            
            // A failed probe leaves the value at -1, so the next call probes again.
            if(ITEMS_PER_BLOCK.get() == -1) {
                String details = "failed to get items per block";
                VM.log(CLASS, 3, details);
                return "";
            }

            ParameterValue[] pv = new ParameterValue[0];
            Option[] options = new Option[2];
            ContextOptionStringArray optionStringArray = new ContextOptionStringArray();
            optionStringArray.setName(ContextOptionEnum.selection);
            // The selection lists the first id of each block, so the reply carries the blocks
            // covering ids up to CONTEXT_BLOCK_SIZE.
            optionStringArray.setValue(buildStringArray(ITEMS_PER_BLOCK.get()));
            options[0] = optionStringArray;
            ContextOptionFormat format = new ContextOptionFormat();
            format.setName(ContextOptionEnum.format);
            format.setValue(ContextFormatEnum.initializer);
            options[1] = format;

            AsynchReply asynchReply = connection.getReportService().getObjectContext(new SearchPathSingleObject(storeId), pv, options);
            asynchReply = waitUntilComplete(connection, asynchReply, storeId, pv, options);
            // Returns "" when the reply holds no context detail.
            String jsonString = getContextAsJson(asynchReply);
            return jsonString;
        } catch (Exception ex) {
            String details = "failed to get context data " + ex.toString();
            VM.log(CLASS, 3, details);
            return "";
        } 
    }
}
