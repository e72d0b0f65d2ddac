package com.norbevia.mobile.server.savedOutput;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlHelper2;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.server.core.ISCRequest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/*
 * RepositoryChartService is used to gather information about charts in a saved output.
 * It uses the C8 chart dispatcher to get the listing of charts and their download urls.
 * 
 */
public class RepositoryChartService implements IChartDelegate {
	
	private final static String PAGE_SIZE_PARAMETER = "ps"; //$NON-NLS-1$
	
	private final static String PAGE_SIZE = "200"; //$NON-NLS-1$
	
	private final String dispatcherURL;
	
	private final IInputStreamFactory infact;

	
	/**
	 * Both collaborators are required up front so that a missing one fails here rather than on the
	 * first chart fetch.
	 */
	public RepositoryChartService(IInputStreamFactory infact, String dispatcherURL) {
		if (infact == null || dispatcherURL == null)
			throw new IllegalArgumentException();
		
		this.dispatcherURL = dispatcherURL;
		this.infact = infact;
	}
	
	
	
	@Override
	public List<ChartEntry> getCharts(ISCRequest request, String storeId) {
		// The store id is inserted into the path as given, without encoding.
		String url = dispatcherURL + "/repository/sid/cm/oid/" + storeId + "/images"; //$NON-NLS-1$ //$NON-NLS-2$
		
		//get the details of the charts atom feed
		//this may be able to be a paged document, consisting of multiple feed parts
		List<ChartEntry> entries = new ArrayList<ChartEntry>();
		
		Element root;
		// Follows the feed's "next" links until a page has none, so every chart across all pages
		// ends up in one list.
		while (url != null) {
			Document doc = fetchChartsAsDocument(url, request);
			
			root = doc.getRootElement();
			
			parseChartDetails(root, entries);
			
			url = parseURLForNextCall(root);
		}
		
		return entries;
	}
	
	private Document fetchChartsAsDocument(String url, ISCRequest request) {
		Document doc;
		Hashtable<String, String> formFields = new Hashtable<String, String>();
		
		try {
			// Every page request, including the "next" urls handed back by the feed, gets the page
			// size forced to 200.
			url = addResultSetPageSizeParameter(url);
			
			//get the atom feed, and pass it into the parser
			InputStream in = infact.create(url, "", request.extractCookies(), formFields, request.getCookiesHandler(), null);		 //$NON-NLS-1$
			
	        // The feed body is decoded as UTF-8 whatever charset the response names.
	        String result = new String(infact.slurp(in), "UTF-8");  //$NON-NLS-1$
	        
	        doc = DocumentHelper.parseText(result);
		}
		catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		
		return doc;
	}
	
	
	private String addResultSetPageSizeParameter(String url) throws CMException {
		Map<String,String> parameters = CMUrlHelper2.getURLParameters(url);
		
		//if page size parameter was already specified by the caller, it will be overridden
		parameters.put(PAGE_SIZE_PARAMETER, PAGE_SIZE);
		
		url = CMUrlHelper2.setURLParameters(url, parameters);
		
		return url;
	}
	

	private void parseChartDetails(Element root, List<ChartEntry> entries) {
		List<Element> nodes = root.elements("entry");
		
		//for each entry, get the href and the default name for the chart.
		Iterator<Element> it = nodes.iterator();
		while (it.hasNext()) {
			Element node = it.next();
			
			// Each entry must have a link and a defaultName child, otherwise this throws a
			// NullPointerException and the whole listing fails.
			String downloadUrl = node.element("link").attributeValue("href");
			// Charts are stored under "images/" plus the default name, so two charts with the same
			// name get the same relative path.
			String relativePath = "images/" + node.element("defaultName").getText();
			
			entries.add(new ChartEntry(downloadUrl, relativePath));
		}
	}
	
	
	//get the url for the next page of atom results, if the feed is paged
	private String parseURLForNextCall(Element root) {
		String urlNextCall = null;
		
		List<Element> nodes = root.elements("link");
		Iterator<Element> it = nodes.iterator();
		while (it.hasNext()) {
			Element node = it.next();
			
			String relAttribute = node.attributeValue("rel");
			// The rel match ignores case, and only the first "next" link counts.
			if ((relAttribute != null) && (relAttribute.compareToIgnoreCase("next") == 0)) { 
				urlNextCall = node.attributeValue("href");
				break;
			}
		}
		
		return urlNextCall;
	}

}
