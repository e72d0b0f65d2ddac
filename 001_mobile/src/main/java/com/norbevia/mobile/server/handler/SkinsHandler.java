/*
 * Lets a mobile administrator upload, list and remove skins. A skin is a render whose zipped
 * resources are stored in the mobile database and which is mapped to one or more content store
 * groups. handleRequest first checks the caller's administration capability, then picks upload,
 * browse or delete from the request path. Upload and delete change the render-to-group mappings
 * and then answer with the refreshed skin list inside a result element, while browse returns the
 * list alone. Group names for the list, and group IDs for uploads, are resolved through the
 * content manager using the downstream header built from the request.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.C8CMClass;
import com.norbevia.mobile.c8.C8ContentManagerMultipleQueryCommand;
import com.norbevia.mobile.c8.C8ContentManagerQueryCommand;
import com.norbevia.mobile.c8.ContentManagerBridge;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMRuntimeException;
import com.norbevia.mobile.common.CompressionHelper;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.database.RenderRow.RenderField;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.UserCapabilityCache;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.internet.InternetHeaders;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.codec.digest.DigestUtils;
import org.dom4j.Element;

/**
 * This handler provides upload, browse and delete functionality for skins.
 */
public class SkinsHandler extends BaseHandler
{
	/**
	 * Holds the renders, their resources and the render-to-group mappings, and is shared by every
	 * request this handler serves.
	 */
	private IMobileDatabase m_mobileDatabase;
	/**
	 * Read only to see whether the themes feature is switched on before an upload.
	 */
	private SCConfiguration m_scConfig;
	
	/**
	 * Multipart part names read by handleUpload: SKIN_GROUP carries a JSON array of search paths,
	 * and SKIN_GROUP_ID carries a JSON array of store IDs.
	 */
	protected static final String SKIN_FILE =  "skinFile";
	protected static final String SKIN_NAME = "skinName";
    protected static final String SKIN_GROUP = "skinGroup";
    protected static final String SKIN_RENDER_ID = "renderID";
    protected static final String SKIN_GROUP_ID = "skinGroupID";
    
    enum SkinRequestType { uploadRequest, browseRequest, deleteRequest }
    
    /**
     * Constructor for SkinsHandler
     * @param scconfig 
     *            the server configuration
     * @param database
     *            the IMobileDatabase instance
     */
    public SkinsHandler(SCConfiguration scconfig, IMobileDatabase database)
    {
        super();
        m_mobileDatabase = database;
        m_scConfig = scconfig;
    }
    
    @Override
    public String getName()
    {
        return "skin upload"; //$NON-NLS-1$
    }
    
    @Override
    public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws Exception {
    	// The capability check runs before the path is inspected, so browse requests also need
    	// administration rights.
    	checkAdmin(request);
    	
    	SkinRequestType requestType = getRequestType(request);
    	
    	if (requestType == SkinRequestType.uploadRequest)
    		return handleUpload(session, request);
    	else if (requestType == SkinRequestType.browseRequest)
    		return handleBrowse(session, request);
    	else 
    		return handleDelete(session, request);
    }
    
    /**
     * Matches substrings anywhere in the path, checking upload first; any path containing neither
     * word, such as .../skins/remove, is treated as a delete.
     */
    private SkinRequestType getRequestType(ISCRequest request)
    {
    	String path = request.getPath();
    	
    	if (path.indexOf("upload") != -1)
    		return SkinRequestType.uploadRequest;
    	else if (path.indexOf("browse") != -1)
    		return SkinRequestType.browseRequest;
    	else
    		return SkinRequestType.deleteRequest;
    }
    
    private SCResponse handleDelete(SCUserSession session, ISCRequest request) throws Exception
    {
    	// The renders parameter is a JSON array such as [12,"15"]. Each element goes through
    	// toString and parseInt, giving {12, 15}, so a non-numeric element throws
    	// NumberFormatException before anything is deleted.
    	String renders = request.getParameters().get("renders").toString();
    	// parse the renders
    	JSONArray jRenders = (JSONArray) JSON.parse(renders);
    	int[] renderIds = new int[jRenders.size()];
    	
    	for (int i = 0; i < jRenders.size(); i++)
    		renderIds[i] = Integer.parseInt(jRenders.get(i).toString());
    	
    	// Only the group mappings of these renders are removed here, and the list built next
    	// reflects that change.
    	m_mobileDatabase.deleteRenderGrouping(renderIds);
    	 
    	String skinList = getSkinList(request, false);
    	
    	StringBuilder res = new StringBuilder();
    	
    	res.append("<result>")
    	.append("<code>success</code>")
		.append(skinList)
		.append("</result>");
    	
		return buildResponse(res.toString(), request.getFormat());
    }
    
    
    private SCResponse handleBrowse(SCUserSession session, ISCRequest request) throws Exception {
    
    	String skinList = getSkinList(request, true);
    	
    	SCResponse response = BaseHandler.buildResponse(skinList, request.getFormat());
    	
    	return response;
    }

	/**
	 * Builds one skin element per group key returned by getGroupToRenders, holding that group's
	 * render id and label plus the group id and its display name. The XML declaration is written
	 * only when includePrologue is true, because upload and delete embed this text inside their
	 * own result element, where a second declaration would not be well-formed.
	 */
	private String getSkinList(ISCRequest request, boolean includePrologue) throws XMLStreamException,	CMException 
	{
		LinkedHashMap<String, IRenderRow> skinRenders = m_mobileDatabase.getGroupToRenders();
    	
    	Set<String> groups = skinRenders.keySet();
    	Map<String, String> groupNames = null;
    	
    	// getGroupNames is skipped for an empty set, so no batched query is sent with zero queries
    	// in it.
    	if (groups.size() > 0)
    	{
    		groupNames = getGroupNames(groups, request);
    	}
    	else
    	{
    		groupNames = new HashMap<String, String>();
    	}
    	
    	XMLOutputFactory xmlof = XMLOutputFactory.newInstance();
    	StringWriter stringWriter = new StringWriter();
    	XMLStreamWriter xmlw = null; 
    	
    	xmlw = xmlof.createXMLStreamWriter(stringWriter);
    	
    	if (includePrologue)
    		xmlw.writeStartDocument();
    	   	
    	xmlw.writeStartElement("skins");
    	
    	for (String group : groups)
    	{
    		IRenderRow row = skinRenders.get(group);
    		
    		xmlw.writeStartElement("skin");
    			xmlw.writeStartElement("render");
    				xmlw.writeAttribute("id", Integer.toString(row.getIntField(RenderField.RENDERID)));
    				xmlw.writeAttribute("name", row.getStringField(RenderField.LABEL));
    			xmlw.writeEndElement();
    			
    			xmlw.writeStartElement("group");
    			xmlw.writeAttribute("id", group);
    			String groupName = groupNames.get(group);
    			// A group for which the content manager returned no name still gets a name
    			// attribute, set to the empty string.
    			xmlw.writeAttribute("name", groupName != null ? groupName : "");
    			xmlw.writeEndElement();
    			
    		xmlw.writeEndElement();
    	}
    	
    	xmlw.writeEndElement();
    	
    	// Flushing before reading the StringWriter makes sure all buffered output is in the
    	// returned text.
    	xmlw.flush();
    	xmlw.close();
    	
    	
    	return stringWriter.toString();
	}
    
    /**
     * Reads the multipart parts, resolves the target groups to store IDs and validates the input.
     * It then either stores a new render from the zip or, for an edit without a zip, creates a new
     * render and moves the old render's resource references onto it. In both edit cases the old
     * render's group mappings are dropped before the new render is mapped, so the edited skin
     * appears under its new render id.
     */
    @SuppressWarnings("unchecked")
	private SCResponse handleUpload(SCUserSession session, ISCRequest request) throws Exception
    {
    	// Uploads are refused with error 1183 when Themes.Feature is unset or themesOff, before
    	// any part is read.
    	checkAdvancedProperty();
    	
    	IRenderRow skinRender = null;
    	String groups = null;
    	String skinGroupIDs = null;
    	String skinName = null;
    	int editRenderID = -1;
    	
    	byte[] zipStream = null;
    	
    	// A missing attachments property leaves every field at its default, which then fails the
    	// skin name check with error 1184.
    	Iterator<InputStream> it = (Iterator<InputStream>) request.getMessageContext().getProperty("request.attachments");
    	
    	while (it != null && it.hasNext())
    	{
    		InputStream isPart = it.next();
    		
    		InternetHeaders headers = new InternetHeaders(isPart);
    		String hValues = headers.getHeader("Content-Disposition", "%%");
    		
    		// The part name is the text between name=" and the next quote. For form-data;
    		// name="skinName", the offset 6 skips name=" and yields skinName.
    		int idx = hValues.indexOf("name=\"") + 6;
    		String name = hValues.substring(idx, hValues.indexOf("\"", idx + 1));

    		if (SKIN_FILE.equals(name))
    		{
    			// For filename="blue.zip", fn + 10 skips filename=" and the cut stops at the last
    			// quote, giving blue.zip. The file name is only a fallback: a non-empty skinName
    			// part read earlier blocks it, and a skinName part read later overwrites it.
    			int fn  = hValues.indexOf("filename=");
    			if (fn >= 0 && (skinName == null || skinName.isEmpty()))
    				skinName = hValues.substring(fn + 10, hValues.lastIndexOf("\""));
    				
    			
    			zipStream = readContent(isPart, 1024);
    			// An empty file part is treated as no file, so the request becomes a name or group
    			// edit when renderID is set.
    			if (zipStream.length == 0)
    				zipStream = null;
    		}
    		else if (SKIN_NAME.equals(name))
    		{
    			skinName = new String(readContent(isPart, 1024), "UTF-8");
    		}
    		else if (SKIN_GROUP.equals(name))
    		{
    			groups = new String(readContent(isPart, 1024), "UTF-8");
    			if (groups.isEmpty())
    				groups = null;
    		}
    		else if (SKIN_RENDER_ID.equals(name))
    		{
    			String value = new String(readContent(isPart, 1024), "UTF-8");
    			
    			if (!value.isEmpty())
    				editRenderID = Integer.parseInt(value);
    		}
    		else if (SKIN_GROUP_ID.equals(name))
    		{
    			String value = new String(readContent(isPart, 1024), "UTF-8");
    			
    			if (!value.isEmpty())
    				skinGroupIDs = value;
    		}
    	}
    	
    	List<String> groupList = new ArrayList<String>();
    	
    	// Search paths in skinGroup take precedence over skinGroupID. They are sent as one batched
    	// query and each result's storeID is collected, so groupList holds store IDs either way.
    	if (groups != null)
    	{
	    	JSONArray groupsArray = (JSONArray) JSON.parse(groups);
	    	
	    	C8ContentManagerMultipleQueryCommand mqc = new C8ContentManagerMultipleQueryCommand();
	    	Element bibus = request.createDownstreamRequestHeader();
	    	mqc.setBIBusHeader(bibus);
	    	
	    	for (int gIdx = 0; gIdx < groupsArray.size(); gIdx++)
	    	{
	    		String searchPath = (String) groupsArray.get(gIdx);
	    		C8ContentManagerQueryCommand cmqc = new C8ContentManagerQueryCommand(searchPath);
	    		cmqc.addQueryPropertyName("storeID");
	    		mqc.addQuery(cmqc);
	    	}
	    	
			ContentManagerBridge.getInstance().executeCommand(mqc);
			List<C8CMClass> res = mqc.getResultList();
	    	
			for (int i = 0; i < res.size(); i++)
			{
				C8CMClass cmClass = res.get(i);
				String storeId = cmClass.getValue("storeID", null);
				groupList.add(storeId);
			}
    	}
    	else if (skinGroupIDs != null)
    	{
    		JSONArray groupsArray = (JSONArray) JSON.parse(skinGroupIDs);
    		for (int i = 0; i < groupsArray.size(); i++)
    		{
    			groupList.add(groupsArray.get(i).toString());
    		}
    	}
    	
    	// Checks run in this order: a blank name gives 1184, no groups gives 1185, and having
    	// neither a zip nor a renderID to edit gives 1186.
    	if (skinName == null || skinName.trim().isEmpty())
    	{
    		throw new CMRuntimeException(1184);
    	}
    	else if (groupList.size() == 0)
    	{
    		throw new CMRuntimeException(1185);
    	}
    	
    	if (zipStream != null)
    	{
	    	ZipInputStream inStream = new ZipInputStream(new ByteArrayInputStream(zipStream));
	    	
	    	skinRender = processSkinZip(inStream, skinName);
    	}
    	
    	if (skinRender == null && editRenderID == -1)
    		throw new CMRuntimeException(1186);
    	
    	// A fresh render is created under the new name, and the edited render's resources are
    	// re-pointed to it rather than read again from a zip.
    	if (zipStream == null && editRenderID != -1)
    	{
   			// just changing the name and group
    		skinRender = createRender(skinName);
    		m_mobileDatabase.updateResourceRenderReferences(editRenderID, skinRender.getIntField(RenderField.RENDERID));
    	}
    	
    	if (skinRender != null)
    	{
    		// Only the edited render's group mappings are removed here, so it drops out of the
    		// skin list while the new render takes its groups.
    		if (editRenderID != -1)
    		{
    			int renderIds[] = new int[]{ editRenderID };
    			m_mobileDatabase.deleteRenderGrouping(renderIds);
    		}
    			
    		m_mobileDatabase.insertRenderToGroupMapping(skinRender.getIntField(RenderField.RENDERID), groupList);
    	}
    	
    	StringBuilder resStr = new StringBuilder();
    	resStr.append("<result>")
    		.append("<code>success</code>")
    		.append(getSkinList(request, false))
    		.append("</result>");
    	
    	SCResponse response = BaseHandler.buildResponse(resStr.toString(), request.getFormat());
    	response.setForceJSONAsText(true); // the upload response is sent as text
    	
    	return response;
    }
    
    private void checkAdvancedProperty()
    {
    	// Because the default is themesOff, an unset Themes.Feature blocks uploads just as an
    	// explicit themesOff does.
    	String res = m_scConfig.getString("Themes.Feature", "themesOff");
    	if ("themesOff".equals(res))
    		throw new CMRuntimeException(1183);
    }
    
    private void checkAdmin(ISCRequest request) throws CMException
    {
    	// Queries the "~~" path for userCapabilities with a fresh request header from which any
    	// userCapabilityCache element has been removed, then reads the capability cache from the
    	// response header. A caller lacking canUseMobileAdministration gets error 1182.
    	C8ContentManagerQueryCommand queryCommand = new C8ContentManagerQueryCommand("~~"); //$NON-NLS-1$
    	queryCommand.addQueryPropertyName("userCapabilities"); //$NON-NLS-1$
			
		Element newReq = request.createDownstreamRequestHeader();
    	Element capabilitesCache = (Element) newReq.selectSingleNode(".//*[local-name()='userCapabilityCache']"); //$NON-NLS-1$
    	
    	if (capabilitesCache != null)
    		capabilitesCache.detach();
    		
    	queryCommand.setBIBusHeader(newReq);
    	
    	ContentManagerBridge.getInstance().executeCommand(queryCommand);
    	
    	BIBusEnvelope responseEnvelope = queryCommand.getResponseEnvelope();
    	UserCapabilityCache capabilites = responseEnvelope.getBiBusHeader().getUserCapabilityCache();
    	
    	boolean isAdmin = capabilites.hasItem("canUseMobileAdministration");
    	
    	if (!isAdmin)
    		throw new CMRuntimeException(1182);
    }
    
    /**
     * Sends one batched query with a storeID('id') search path per group and maps each returned
     * storeID to its defaultName. Groups for which the query returns nothing are simply absent
     * from the map.
     */
    private Map<String, String> getGroupNames( Set<String> groups, ISCRequest request) throws CMException
    {
    	C8ContentManagerMultipleQueryCommand mqc = new C8ContentManagerMultipleQueryCommand();
    	Element bibus = request.createDownstreamRequestHeader();
    	mqc.setBIBusHeader(bibus);
    	
    	for (String groupId : groups)
    	{
    		C8ContentManagerQueryCommand cmqc = new C8ContentManagerQueryCommand("storeID('" + groupId + "')"); //$NON-NLS-1$ //$NON-NLS-2$
    		cmqc.addQueryPropertyName("defaultName");
    		cmqc.addQueryPropertyName("storeID");
    		mqc.addQuery(cmqc);
    	}
    	
		ContentManagerBridge.getInstance().executeCommand(mqc);
		
		HashMap<String, String> names = new HashMap<String, String>();
    	
		List<C8CMClass> res = mqc.getResultList();
    	
		for (int i = 0; i < res.size(); i++)
		{
			C8CMClass cmClass = res.get(i);
			names.put(cmClass.getValue("storeID", null), cmClass.getValue("defaultName", null));
		}
		
		return names;
    }

	/**
	 * Reads the whole stream content; size is the initial buffer capacity.
	 */
	private byte[] readContent(InputStream isPart, int size) 
	{
		try 
		{
			// Math.max guards against the -1 that ZipEntry.getSize reports for an unknown size,
			// which would make the ByteArrayOutputStream constructor throw.
			ByteArrayOutputStream bOut = new ByteArrayOutputStream(Math.max(0, size));
			
			byte[] buf = new byte[1024];
			int len;
			// Reads until read returns -1 or 0; on a ZipInputStream this stops at the end of the
			// current entry, not the end of the archive.
			while ((len = isPart.read(buf)) > 0) 
			{
				bOut.write(buf, 0, len);
			}
			return bOut.toByteArray();
		} 
		catch (IOException e) 
		{
			// The IOException is wrapped unchecked so callers reading multipart parts need not
			// declare it.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Inserts a portal item with the given name, then a render pointing at it with source code 0.
	 * The row returned is the one insertRender gives back, and callers read its RENDERID.
	 */
	private IRenderRow createRender(String name) throws CMException
	{
		int ppID = m_mobileDatabase.insertPortalItem(name, null, null, null, null, 63);
    			
		IRenderRow renderRow = new RenderRow();
		renderRow.setField(RenderField.PORTALITEM_ID, ppID);
	    renderRow.setField(RenderField.SOURCECODE, 0);
		renderRow = m_mobileDatabase.insertRender(renderRow);
		
		return renderRow;
	}
	
	private IRenderRow processSkinZip(ZipInputStream inStream, String name) throws CMException
	{
		try
		{
			ZipEntry entry = inStream.getNextEntry();
			
			// The render is created before any entry is processed, so a zip with no file entries
			// still yields a named render with no resources.
			IRenderRow renderRow = createRender(name);
			
			while (entry != null)
			{
				if (!entry.isDirectory())
				{
					byte[] entryBytes = readResource(entry, inStream);
					
					// Each file entry is stored compressed under its full path inside the zip,
					// with the MD5 hex of the compressed bytes as its digest; directory entries
					// are skipped.
					byte[] compressedBytes = CompressionHelper.compress(entryBytes); 
					
					addEntryToResource(renderRow.getIntField(RenderField.RENDERID), entry.getName(), compressedBytes);
				}
				inStream.closeEntry();
				entry = inStream.getNextEntry();
			}
			
			inStream.close();
			
			return renderRow;
		}
		catch (IOException io)
		{
			throw new RuntimeException(io.getMessage(), io);
		}
	}

	private byte[] readResource(ZipEntry entry, ZipInputStream stream) throws IOException
	{
	    byte[] contents = readContent(stream, (int) entry.getSize());
	    return contents;
	}
	
	private void addEntryToResource(int renderID, String path, byte[] blob) throws CMException
	{
		m_mobileDatabase.insertResource(renderID, path, DigestUtils.md5Hex(blob), blob, 0x10, -1, -1);
	}
}
