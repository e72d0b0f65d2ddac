/*
 * Wraps a content manager service port, either injected or created from a URL by connect().
 * fetchReportSpec queries one search path for the specification property, logon sends an escaped
 * credential document, and doTestForAnonymous probes the service with a query on "~". With the URL
 * constructor the port stays null until connect() runs, so connect() must come before any other
 * call.
 */
package com.norbevia.mobile.astro.standalone;

import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.Report;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;

import java.net.URL;

import org.apache.axis.client.Stub;

/**
 * ContentManager helper
 *
 */
public class ContentManagerHelper
{
	private URL cmurl;
	private ContentManagerService_PortType cmService;
	
	/**
	 * Leaves cmService null; connect() creates the port from this URL.
	 */
	ContentManagerHelper(URL cmurl)
	{
		this.cmurl = cmurl;
	}
	
	public ContentManagerHelper(ContentManagerService_PortType cmService)
	{
		this.cmService = cmService;
	}
	
	void connect() throws Exception
	{
		// Skips the lookup when a port was injected or an earlier connect() already made one, so
		// repeated calls are harmless.
		if (cmService == null)
		{ 
			ContentManagerService_ServiceLocator cmServiceLocater = new ContentManagerService_ServiceLocator();
			cmService = cmServiceLocater.getcontentManagerService(cmurl);
			boolean isAnonymous = doTestForAnonymous();
			if (!isAnonymous)
			{
			}
		}
	}
	
	/**
	 * Returns the report's specification only when the query yields exactly one object and it is a
	 * Report; zero matches, several matches or another object type give null.
	 */
	public String fetchReportSpec(String searchPath) throws Exception
	{
		// set search path
		SearchPathMultipleObject spmo = new SearchPathMultipleObject();
		spmo.set_value(searchPath);
		
		// set the properties we are interested in
		PropEnum[] props = new PropEnum[] { PropEnum.specification };

		Sort[] sorts = new Sort[0];
		QueryOptions queryOptions = new QueryOptions();

		// execute the query
		BaseClass[] results = cmService.query(spmo, props, sorts, queryOptions);

		// process the results
		if (results.length == 1 && results[0] instanceof Report)
		{
			Report report = (Report) results[0];
			return report.getSpecification().getValue();
		}
		return null;
	}
	
	/**
	 * Attaches a biBusHeader carrying an empty CAM to later requests; the cast needs cmService to
	 * be an Axis Stub, otherwise a ClassCastException is thrown.
	 */
	void setUpHeader()
	{
		BiBusHeader bibus = new BiBusHeader();
        
        CAM cam = new CAM();
        bibus.setCAM(cam);
        ((Stub)cmService).setHeader("", "biBusHeader", bibus);
	}
	
	/**
	 * Gives true when the query on "~" returns a non-null array; an exception is printed and
	 * reported as false rather than rethrown.
	 */
	public boolean doTestForAnonymous()
	{
		boolean doTestForAnonymous = false;
		try
		{
			BaseClass[] bc = cmService.query(new SearchPathMultipleObject("~"),new PropEnum[0], new Sort[0], new QueryOptions());
			if(bc!=null)
				doTestForAnonymous = true;
			else
				doTestForAnonymous = false;
				
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return doTestForAnonymous;
	}
	
	/**
	 * Logs on to the content manager service. 
	 * 
	 * @param namespace
	 * @param uid
	 * @param pwd
	 * @throws Exception
	 */
	public void logon(String namespace, String uid, String pwd)
			throws Exception
	{
		// Each value passes through escapeXml first, so a password such as a<b is sent as a&lt;b
		// inside the password element.
		StringBuffer credentialXML = new StringBuffer();
		credentialXML.append("<credential>");
		credentialXML.append("<namespace>")
				.append(escapeXml(namespace))
				.append("</namespace>");
		credentialXML.append("<username>").append(escapeXml(uid)).append("</username>");
		credentialXML.append("<password>").append(escapeXml(pwd)).append("</password>");
		credentialXML.append("</credential>");
		
		final String encodedCredentials = credentialXML.toString();
		
		cmService.logon(new XmlEncodedXML(encodedCredentials), null);
	}

	/**
	 * Escapes XML special characters so values cannot alter the credential document.
	 */
	private static String escapeXml(String value)
	{
		if (value == null)
		{
			return null;
		}
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
