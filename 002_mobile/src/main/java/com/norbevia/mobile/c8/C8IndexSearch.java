/*
 * Runs a keyword search against the index search service and turns the hits into portal items.
 * goSearch first checks the search capability through the portal tree. indexSearch then sends an
 * XML search specification with wait thresholds, polls until the reply completes and parses the
 * unstructured reply details into store IDs of supported types. queryReportsByStoreID resolves
 * each ID through the portal tree. Errors inside goSearch are kept in a field and an empty array
 * is returned, so callers use getException to tell a failure from an empty result.
 */
package com.norbevia.mobile.c8;

import com.norbevia.developer.schemas.bibus._3.AsynchDetailUnstructuredData;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionInt;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.IndexSearchServiceSpecification;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;

import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import org.apache.soap.util.xml.XMLParserUtils;
import org.dom4j.Element;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class C8IndexSearch
{
	/**
	 * Used only as the log source when a wait call fails.
	 */
	private static Class CLASS = C8IndexSearch.class;
	
	private final IC8PortalTree portalTree;
	private final C8Connection c8Connection;
	private final Element eUserPrefs;
	private final int maxItems;

    /**
     * Assigned only in goSearch's catch block and never reset, so after a failed search it stays
     * set through later successful searches.
     */
    private Exception exception;
	
	public C8IndexSearch(IC8PortalTree portalTree, C8Connection c8Connection, int maxItems, Element eUserPrefs)
	{
		this.portalTree = portalTree;
		this.c8Connection = c8Connection;
		this.maxItems = maxItems;
		this.eUserPrefs = eUserPrefs;
	}
	
	/**
	 * Returns an empty array in three cases: the capability is missing, any exception is thrown
	 * (recorded in exception), or no hit resolves to a portal item.
	 */
	public C8.PortalItem[] goSearch(String keyword)
	{
		try
		{
			if (!isServiceAvailable())
				return new C8.PortalItem[0];

			Vector storeIDs = indexSearch(keyword);
			
			C8.PortalItem[] items = queryReportsByStoreID(storeIDs);
			
			return items;
		}
		catch (Exception e)
		{
			exception = e;
			return new C8.PortalItem[0];
		}
	}
	/*
	 * Perform the Index Search which returns a Vector of storeIDs of the found items
	 */
	 
	public Vector indexSearch(String keyword) throws CMException, SAXException, IOException
	{
		// Filled in place by parseReply and parseResult, in the order the reply details and their
		// items appear.
		Vector storeIDs = new Vector();
		
		Option[] options = new Option[2];
		AsynchOptionInt primaryThreshold;	//The max time to wait before returning the first set of results
		AsynchOptionInt secondaryThreshold; //The max time to wait after the first set of results is returned
		
		primaryThreshold = new AsynchOptionInt();
		secondaryThreshold = new AsynchOptionInt();
		
		primaryThreshold.setName(AsynchOptionEnum.primaryWaitThreshold);
		primaryThreshold.setValue(10000);
		secondaryThreshold.setName(AsynchOptionEnum.secondaryWaitThreshold);
		secondaryThreshold.setValue(10000);
		options[0] = primaryThreshold;
		options[1] = secondaryThreshold;
		
		String spec = buildSearchQuerySpec(keyword);		
		IndexSearchServiceSpecification issSpec = new IndexSearchServiceSpecification();
		issSpec.setValue(new Specification(spec));
		// An empty parameter array; the same array and options are passed again to every wait call
		// in waitUntilComplete.
		ParameterValue[] pv = new ParameterValue[0];
		AsynchReply asynchReply = null;
		try
		{
			// Applied to the index search service before running, so the search runs with this
			// user's preferences.
			c8Connection.setUserPreferences(c8Connection.getIndexSearchService(), eUserPrefs);
			asynchReply = c8Connection.getIndexSearchService().runSpecification(issSpec, pv, options);
			asynchReply = waitUntilComplete(asynchReply, pv, options);
		
			parseReply(asynchReply,storeIDs);
			
			// A reply that is complete but not conversationComplete still holds an open
			// conversation, so its primary request is released.
			if (asynchReply != null
					&& asynchReply.getStatus() != AsynchReplyStatusEnum.conversationComplete)
				c8Connection.getIndexSearchService().release(asynchReply.getPrimaryRequest());
			
			return storeIDs;
		}
		catch (RemoteException e)
		{
			// Only RemoteException is wrapped, as code 1152 with the remote message as its
			// argument; SAXException and IOException from parsing pass through unchanged.
			throw new CMException(1152, new String[]{e.getMessage()}, e);
		}	
	}
	
	/**
	 * Each wait call returns a new reply that replaces the previous one, and the loop keeps the
	 * conversation's primary request. It ends only on complete or conversationComplete, with no
	 * count limit of its own.
	 */
	private AsynchReply waitUntilComplete(AsynchReply asynchReply, ParameterValue[] parameterValues, Option[] options)
		throws CMException
	{
		try
		{
			while(asynchReply.getStatus() != AsynchReplyStatusEnum.complete
					&& asynchReply.getStatus() != AsynchReplyStatusEnum.conversationComplete)
			{
				asynchReply = c8Connection.getIndexSearchService().wait(asynchReply.getPrimaryRequest(), parameterValues, options);
			}
			
			return asynchReply;
		}
		catch (RemoteException ex)
		{
			VM.log(CLASS, 3, ex);
			throw new CMException(1152, new String[]{ex.getMessage()}, ex);
		}
	}
		
	/**
	 * The keyword is inserted after the template is built, through XMLHelper.encodeXml, so markup
	 * characters in the keyword are encoded before they reach the specification. pageSize takes
	 * maxItems, and typeList lists every supported type.
	 */
	private String buildSearchQuerySpec(String keyword)
	{
		String query = "<cs:document xmlns:cs=\"http://developer.norbevia.com/schemas/cs/\">" +
						"<cs:request><cs:searchQuery><cs:terms>#TERMS#</cs:terms>" +
						"<cs:requestParameters><cs:searchType>normal</cs:searchType>" +		
						"<cs:pageSize>" + maxItems + "</cs:pageSize>" + 
						"<cs:includeSearchQuery>false</cs:includeSearchQuery>" +
						"<cs:includeSearchConversation>true</cs:includeSearchConversation>" + 
						"<cs:includeSecurityContext>false</cs:includeSecurityContext>" +
						"<cs:typeList>" + SupportedTypeToXML() + "</cs:typeList>" +
						"<cs:urlParameters>" +

						"<cs:urlParameter name='cs_tree'>true</cs:urlParameter>" + 
						"<cs:urlParameter name='cs_requestversion'>2</cs:urlParameter>" +
						"</cs:urlParameters>" +
						"</cs:requestParameters></cs:searchQuery></cs:request></cs:document>";
		
		query = query.replace("#TERMS#", XMLHelper.encodeXml(keyword));
		
		return query;
	}
	
	/**
	 * Details of any other type are skipped. Each unstructured payload is XML-decoded and then
	 * parsed as its own document, adding its IDs to the same vector.
	 */
	private void parseReply(AsynchReply asynchReply,Vector storeIDs) throws SAXException, IOException
	{
		for (int i = 0; i < asynchReply.getDetails().length; i++)
		{
			if (asynchReply.getDetails()[i] instanceof AsynchDetailUnstructuredData)
			{
				AsynchDetailUnstructuredData result = (AsynchDetailUnstructuredData) asynchReply.getDetails()[i];
				String decodeXML = XMLHelper.xmlDecode(result.getData().get_value());
		 
				parseResult(decodeXML,storeIDs);
			}
		}
	}

	/**
	 * A CMException, a null result and an empty result are all treated as the capability being
	 * absent.
	 */
	private boolean isServiceAvailable()
	{
		try
		{
			C8.PortalItem[] items = portalTree.findFromCMQuery("capability/securedFunction[@name='Execute Indexed Search']");
			return (items != null && items.length != 0);
		}
		catch (CMException e)
		{
			return false;
		}
	}
	
	/**
	 * Each store ID is looked up, and the first match's cmPath is queried again to load the full
	 * item. IDs with no match are dropped and duplicate IDs give duplicate items, so the result
	 * holds at most storeIDs.size() entries.
	 */
	private C8.PortalItem[] queryReportsByStoreID(Vector storeIDs) throws CMException
	{
		Vector portalItems = new Vector();
		for (int i = 0; i < storeIDs.size(); i++)
		{
			C8.PortalItem[] report = portalTree.findFromCMQuery("storeID(\"" + (String)storeIDs.elementAt(i) + "\")");
			if (report.length != 0)
			{
				portalItems.addElement(portalTree.findItemFromCMQuery(report[0].cmPath));
			}
		}		
		
		return (C8.PortalItem[]) portalItems.toArray(new C8.PortalItem[portalItems.size()]);
	}
	
	/**
	 * getElementsByTagName matches the literal qualified name "cs:item", so the prefix in the
	 * result must be exactly cs. An item is skipped when it lacks an id or type child, when its
	 * type is unsupported, or when its id is empty. Returns the same vector it was given.
	 */
	private Vector parseResult(String output,Vector storeIDs) throws SAXException, IOException
	{
		DocumentBuilder xdb = XMLParserUtils.getXMLDocBuilder();
		// never resolve external entities from the search result
		xdb.setEntityResolver(new EntityResolver()
		{
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});
		Document doc = xdb.parse(new InputSource(new StringReader(output.toString())));
		NodeList items = doc.getElementsByTagName("cs:item");
		
		for (int i = 0; i < items.getLength(); i++)
		{
			org.w3c.dom.Element item = (org.w3c.dom.Element) items.item(i);
			NodeList nodes = item.getChildNodes();
			int indexID = getNodeIndex(nodes, "cs:id");
			int indexType = getNodeIndex(nodes, "cs:type");
			if (indexID == -1 || indexType == -1)
				continue;
			
			// The value is taken from the element's first child node, the text inside cs:id or
			// cs:type.
			String idVal = nodes.item(indexID).getFirstChild().getNodeValue();
			String typeVal = nodes.item(indexType).getFirstChild().getNodeValue();
			if (!isSupportedType(typeVal) || idVal.length() == 0)
				continue;
			
			storeIDs.addElement(idVal);
		}
			
		return storeIDs;
	}

	/**
	 * Scans direct children only and returns the index of the first whose node name equals
	 * nodeName exactly, or -1 when none does.
	 */
	int getNodeIndex(NodeList nodes, String nodeName)
	{
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (nodeName.equals(nodes.item(i).getNodeName()))
				return i;
		}
		return -1;
	}

	/**
	 * The match is exact and case-sensitive against C8.C8_SUPPORTED_OBJECT_TYPE.
	 */
	private boolean isSupportedType(String type)
	{
		for (int i = 0; i < C8.C8_SUPPORTED_OBJECT_TYPE.length; i++)
		{
			if (type.equals(C8.C8_SUPPORTED_OBJECT_TYPE[i]))
				return true;
		}

		return false;
	}
	
	/**
	 * With supported types report and query, this returns
	 * "<cs:type>report</cs:type><cs:type>query</cs:type>", in array order.
	 */
	private String SupportedTypeToXML()
	{
		StringBuffer type = new StringBuffer();
		
		for (int i = 0; i < C8.C8_SUPPORTED_OBJECT_TYPE.length; i++)
		{
			type.append("<cs:type>");
			type.append(C8.C8_SUPPORTED_OBJECT_TYPE[i]);
			type.append("</cs:type>");
		}
		
		return type.toString();
	}
	
	public Exception getException()
	{
		return exception;
	}
}
