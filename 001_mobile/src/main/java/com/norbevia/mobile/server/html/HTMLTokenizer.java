/*
 * Defines placeholder tokens written into pages in place of concrete locations, and the helpers
 * that map between tokens and values. getPageTokenReplacements gives the values for the directory,
 * gateway and relative gateway tokens. The web content token is handled only by the URL
 * replacement pair.
 */
package com.norbevia.mobile.server.html;

import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.common.CMUrlHelper2;
import com.norbevia.mobile.html.C8UrlHelper;

import java.util.HashMap;
import java.util.Map;

public class HTMLTokenizer {
	
	public static final String 
		WEB_CONTENT_TOKEN = "%COG_BI_WEB_CONTENT%",
		WEB_CONTENTDIR_TOKEN = "%COG_BI_WEB_CONTENTDIR%",
		GATEWAYPATH_TOKEN = "%COG_BI_GATEWAYPATH%",
		REL_GATEWAYPATH_TOKEN = "%COG_BI_REL_GATEWAYPATH%";
	
	public static Map<String, String> getPageTokenReplacements(String gatewayUrl, String dispatcherUrl) {
		Map<String, String> replacementPairs = new HashMap<String, String>();
		// Either URL missing gives an empty map.
		if (gatewayUrl != null && dispatcherUrl != null) {
			C8UrlHelper urlHelper = new C8UrlHelper(gatewayUrl, dispatcherUrl);
			String webcontentDir = CMUrlHelper2.getWebRoot(gatewayUrl);
	        // Web content directory plus the part of the gateway URL after its web content URL.
	        String relativeGatewayPath = webcontentDir + "/" + 
	        	gatewayUrl.substring(urlHelper.getGatewayWebContentURL().length());
			replacementPairs.put(WEB_CONTENTDIR_TOKEN, webcontentDir);
			replacementPairs.put(GATEWAYPATH_TOKEN, gatewayUrl);
			replacementPairs.put(REL_GATEWAYPATH_TOKEN, relativeGatewayPath);
		}
		return replacementPairs;
	}

	public static String performUrlTokenReplacement(String url, String webContentURL){
		// The two methods invert each other: with web content URL W, W/a.js becomes the token
		// followed by //a.js, and the reverse turns that back into W/a.js.
		if (url != null && url.startsWith(webContentURL)) {			
			url = CMStringHelper2.replace(url, webContentURL, WEB_CONTENT_TOKEN + "/");				
		}
		return url;			
	}
	
	public static String performReverseUrlTokenReplacement(String url, String webContentURL){
		if (url != null && url.startsWith(WEB_CONTENT_TOKEN)){
			url = CMStringHelper2.replace(url, WEB_CONTENT_TOKEN + "/", webContentURL );				
		}
		return url;			
	}
	
}
