package com.norbevia.mobile.server.bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

/**
 * The XMLSecondaryRequests class are the wrapper around the response given when a request has 
 * secondary responses
 *
 */
public class XMLSecondaryRequests {
	
	/** nextPage key */
	public static String NEXT_PAGE = "nextPage";
	
	/** release key */
	public static String RELEASE = "release";
	
	private Element m_response;
	
	/**
	 * Constructor
	 * @param response Element
	 */
	public XMLSecondaryRequests(Element response) {
		m_response = response;
	}
	
	/**
	 * Retrieves the secondary request keys
	 * @return list of secondary request keys
	 */
    private List<String> getSecondaryRequestKeys() {    
    	// A missing secondaryRequests element makes the next line throw NullPointerException.
    	Element elm = (Element) m_response.selectSingleNode("secondaryRequests");
    	// Keys are space-separated. The tokenizer never returns empty tokens, so the length check
    	// below never filters anything.
    	StringTokenizer tokenizer = new StringTokenizer(elm.getText()," ");
    	
    	List<String> secondaryResponses = new ArrayList<String>();
    	
    	while(tokenizer.hasMoreElements()) {
    		  String secondary =  tokenizer.nextToken();
    		  	
    		  if (secondary.length() > 0)
    			  secondaryResponses.add(secondary);
    	}
    	
    	
    	return secondaryResponses;
    }	
    
	/**
	 * Retrieves a hash of the secondary requests and their responses
	 * @return hash of secondary requests to their responses
	 */
	public HashMap<String, String> getSecondaryRequests() {
    	List<String> secondary = getSecondaryRequestKeys();
    	
    	HashMap<String, String> res = new HashMap<String,String>();
    	
    	for (String req : secondary) {
    		res.put(req, getSecondaryRequestResponse(req));
    	}
    	return res;
    }	    	
    
    /**
     * Retrieves a secondary request's response
     * @param secondaryResponse the response to retrieve
     * @return the secondary request's response
     */
	public String getSecondaryRequestResponse(String secondaryResponse) {    
    	// The key is used directly as an XPath relative to the response element.
    	Element elm = (Element) m_response.selectSingleNode(secondaryResponse);

    	if (elm != null) {
    		return elm.getText();
    	}
    	
    	// A null value marks a key that has no matching response element.
    	return null;
    }
}
