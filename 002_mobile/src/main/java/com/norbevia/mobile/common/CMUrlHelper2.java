package com.norbevia.mobile.common;

import com.norbevia.mobile.vm.VM;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that derive gateway and web-content URLs from a configured server URI and read or
 * rebuild URL query strings.
 */
public class CMUrlHelper2 {

	/**
	 * Gateway URIs ending in one of these suffixes are left without an added trailing '/';
	 * matching is done against the lower-cased gateway string.
	 */
	private static String postFixesThatDoNotNeedTrailingSlash[] = 
		{ "/",  // if we already have a / then we don't want to add another one... (eg. Glade)
		  ".cgi", // CGI instances don't need / // e.g. apache11hdkelu2ukoaksm.cgi
		  ".dll", // ISAPI instances don't need / //e.g. ipd6xhdkelu2ukoaksk.dll
		  ".so", ".sl", // Apache modules don't need / // e.g. rwp2xhdkelu2ukoaksl.so
		  "norbevia_module",
		};

	public static final String getWebRoot(String uri)
	{
		try
		{
			URL gwUrl = buildWebContentURL(buildGatewayURL(URLWithString(uri)));
			String path = gwUrl.getPath()!=null ? gwUrl.getPath() : "";
			// Keep a lone "/" as is so the root path never becomes empty.
			if (path.endsWith("/") && !path.equals("/"))
				path = path.substring(0, path.length()-1);
			return path.startsWith("/") ? path : "/" + path;
		}
		catch(Exception e)
		{
			VM.log(CMUrlHelper.class, 3, "couldn't parse URI '" + uri + "'", e);
			return "/";
		}
	}

	/**
	 * Tries "cgi-bin", then "p2pd/", then chopping two path terms; returns null when the input is
	 * null or nothing can be derived.
	 */
	private static URL buildWebContentURL(URL c10GatewayURL)
	{
		URL web = null;

		if (c10GatewayURL != null)
		{
			String gatewayString = c10GatewayURL.toString();

			// 1. first attempt...search the string for "cgi-bin/"

			// Example...
			//
			// IN: http://localhost/cgi-bin/rwp6x
			// OUT: http://localhost/

			// IN: http://localhost/webcontent
			// OUT: null

			int poscgibin = gatewayString.indexOf("cgi-bin");

			// Only a match past index 0 counts, so a string starting with "cgi-bin" falls through
			// to the next attempt.
			if (poscgibin > 0)
			{
				String webContentURLStr = gatewayString.substring(0, poscgibin);

				web = URLWithString(webContentURLStr);
			}
			else
			{

				// 2. second attempt...search the string for "p2pd/"

				// Example...
				//
				// IN: http://localhost/p2pd/servlet/dispatch
				// OUT: http://localhost/p2pd/

				String p2pd = "p2pd/";
				int posp2pd = gatewayString.indexOf(p2pd);

				if (posp2pd > 0)
				{
					// Keeps "p2pd/" itself, so the result ends with a slash.
					String webContentURLStr = gatewayString.substring(0, posp2pd + p2pd.length());

					web = URLWithString(webContentURLStr);
				}
				else
				{

					// 3. third attempt...strip 2 terms off the end of the URL

					// Example...
					//
					// IN: http://localhost/glade/servlet/dispatch
					// OUT: http://localhost/glade/

					web = urlByChoppingPathTerms(c10GatewayURL, 2);

					if (web == null)
					{
						VM.log(CMUrlHelper.class, 3,
							   "Cannot determine webcontent URL from gateway: " + "'" + gatewayString + "'. "
							   + "Please confirm that your Norbevia Configuration \"Gateway URI\" "
							   + "ends with /<gateway_alias>/bi/v1/disp.");
					}

				}

			}
		}

		return web;
	}

	/**
	 * Fills the list with the pieces of source split on regex, dropping blank pieces when
	 * skipEmpty is set; the separator argument is not used.
	 */
	private static void splitToList(String source, String regex, String separator, List<String> list, boolean skipEmpty){
		String[] terms = source.split(regex);
		
		// The list is cleared first, so callers can reuse it.
		list.clear();
		
		for(String term : terms){
			if (!skipEmpty || term.trim().length() != 0)
				list.add(term);
		}
	}
	
	/**
	 * URLrelativeTo
	 * 
	 * Resolves a relative path against a base URL and returns the resulting absolute URL,
	 * or null if it cannot be built.
	 * 
	 */
	private static URL URLrelativeTo(URL parent, String path) 
	{ 
		try
		{
			return new URL(parent, path); 
		}
		catch (java.net.MalformedURLException e)
		{
		}
		return null;
	}
	
	/**
	 * Drops the last chop non-empty path terms and returns the URL with a trailing '/', e.g.
	 * "/glade/servlet/dispatch" with chop 2 gives "/glade/". Returns null when there are not more
	 * than chop terms, unless chop is 0.
	 */
	public static URL urlByChoppingPathTerms(URL url, int chop)
	{
		URL choppedURL = null;
		String path = url.getPath();
		List<String> pathTerms = new ArrayList<String>();
		splitToList(path, "/", "/", pathTerms, true);

		if (pathTerms.size() > chop || chop == 0)
		{						 

			StringBuilder sb = new StringBuilder();
			// With chop 0 this rebuilds the whole path, which collapses repeated slashes and adds
			// a trailing '/'.
			for (int i = 0; i < pathTerms.size() - chop; i++)
			{
				sb.append("/");
				sb.append(pathTerms.get(i));
			}
			sb.append("/");

			choppedURL = CMUrlHelper2.URLrelativeTo(url, sb.toString());
		}
		return choppedURL;
	}
	
	private static String ensureProtocol(String url)
	{
		String caseInsensitiveUrl = url.toLowerCase();
		String httpWithSlash = "http://";
		String httpsWithSlash = "https://";
		
		//"HTTP://abc.def/ghi"		
		if((!caseInsensitiveUrl.startsWith(httpWithSlash)) &&
		   (!caseInsensitiveUrl.startsWith(httpsWithSlash)))
		{
			//In this case they did not precede the full url noise with any protocol
			//Norbevia Configuration has a tendency to do so and hence we leave this open for 
			//negotiation
			//We should add a protocol to the string.
 
			//We must detect if they just typed them URL with with "http". We intuit
			//this will be the same thing as typing "http://".
			//Luckily fetching a gateway is not considered critical so regardless if the user 
			//typed malformed entries we are not likely to be able to fake it to fix it.
			
			String http = "http:";
			String https = "https:";
			String protocol = null;
			int beginIndex = -1;
			
			if (caseInsensitiveUrl.startsWith(http))
			{
				beginIndex = http.length();
				protocol = httpWithSlash;
			}
			else if (caseInsensitiveUrl.startsWith(https))
			{
				beginIndex = https.length();
				protocol = httpsWithSlash;
			}
						
			if (beginIndex >=0 && beginIndex < url.length())
			{
				return String.format("%s%s", protocol, url.substring(beginIndex));
			}

			// remove any leading '/' from the url
			int iNotSlash;
			for(iNotSlash = 0; iNotSlash < url.length(); ++iNotSlash)
			{
				if (url.charAt(iNotSlash) != '/')
				{
					break;
				}
			}
			if (iNotSlash > 0)
			{
				url = url.substring(iNotSlash);
			}
			return String.format("%s%s", httpWithSlash, url);
		}
		return url;
	}

	/**
	 * Drops the query, adds a protocol, adds a trailing '/' unless a known suffix matches, then
	 * normalizes. Returns null for null input or a failed parse.
	 */
	private static URL buildGatewayURL(URL c10GatewayURL)
	{
		URL fixedGateway = null;

		if (c10GatewayURL != null)
		{
			// POSSIBLE FORMATS:

			// http://localhost/cgi-bin/norbevia.cgi?h=localhost:443&ssl&p=7980&g=/glade/cgi-bin/rwp6.cgi
			// http://localhost/glade/servlet/mobile
			// <server>/ps/norbevia.cgi

			// 1. Strip off query if exists (anything including and after the '?')
			// 2. If configuration does not start with "http://" or "https://" then add "http://"
			// 3. Append a trailing '/' unless the URI ends with one of the known postfixes

			// Step 1 - Strip off anything that starts with '?'
			String gateway = c10GatewayURL.toString();

			int idx = gateway.indexOf("?");
			// Only a '?' past index 0 is stripped.
			if (idx > 0)
			{
				gateway = gateway.substring(0, idx);
			}
			
			// The protocol is added after the query is stripped, so a '?' inside the added text
			// cannot matter.
			gateway = ensureProtocol(gateway);

			// If there is a / on the end of the URI that we have, we assume it is a directory, else, we assume it
			// is the instance.
			
			// gateway should have a http or https in front...
			String lowerCaseGW = gateway.toLowerCase();
			boolean appendSlashToGatewayUrl = true;
			for (String postfix : postFixesThatDoNotNeedTrailingSlash)
			{
				if (lowerCaseGW.endsWith(postfix))
				{
					// we don't want to add a "/" because it matches one of our known postfixes
					appendSlashToGatewayUrl = false;
					break;
				}
			}

			if (appendSlashToGatewayUrl)
			{
				gateway = String.format("%s/", gateway);
			}

			fixedGateway = URLWithString(gateway);

			fixedGateway = normalizeURL(fixedGateway);
		}

		return fixedGateway;
	}

	// we have to normalize URLs. This might take care of eliminating seq. of "//".
	// String URL<-->class URL<-->String URL result in reported URL being cleaned up.
	private static URL normalizeURL(URL url)
	{
		if (url == null)
		{
			return null;
		}
		URL result = null;
		String protocol = url.getProtocol().toLowerCase();
		String host = url.getHost().toLowerCase();
		int port = url.getPort();
		if (url.getDefaultPort() == port)
		{
			port = -1; // we know 80 and 443 are the default ports
		}
		String path = url.getPath().replace("//", "/");
		// If normalization fails, the slash-collapsed path is still used.
		try
		{
			// normalize is supposed to remove "../" and the segment before it.
			path = new URI(path).normalize().toString();
		}
		catch (URISyntaxException e)
		{
			VM.log(CMUrlHelper.class, 3, "couldn't normalizeURL  '" + url.toString() + "'", e);
		}
		try
		{
			result = new URL(protocol, host, port, path);
		}
		catch (MalformedURLException e)
		{
			VM.log(CMUrlHelper.class, 3, "couldn't normalizeURL '" + url.toString() + "'", e);
		}
		return result;
	}

	/*
	 * URL => URI conversions will URLEncode/URLDecode in different directions. e.g. given %22 -> " is ENCODE, while " ->
	 * %22 DECODE.
	 * 
	 * Which is why I didn't go through URI to get the URL encoding at the end
	 */
	private static URL URLWithString(String url)
	{
		URL aUrl = null;
		try
		{
			boolean absoluteUrl = false;

			String lowerCaseUrl = url.toLowerCase();
			if (lowerCaseUrl.startsWith("http://") || lowerCaseUrl.startsWith("https://"))
			{
				absoluteUrl = true;
			}

			if (!absoluteUrl)
				url = "http://" + url;
			aUrl = new URL(url);
		}
		catch (MalformedURLException e)
		{
		}
		return aUrl;
	}
 
	/**
	 * Returns the first or last non-empty '/'-separated term, or "" for null, empty or all-slash
	 * input.
	 */
	public static String getUrlTerm(String url, boolean first){
		if (url == null || url.equals("")){
			return "";
		}
		else{
			String []terms = CMStringHelper.split(url, '/', true);
			if (terms.length > 0){
				if (first){
					for (int i=0; i<terms.length; i++){
						if (!("".equals(terms[i]))){
							return terms[i];
						}
					}
				} else {
					for (int i=terms.length-1; i>=0; i--){
						if (!("".equals(terms[i]))){
							return terms[i];
						}
					}
				}
			}
			return "";
		}
	}
	
	/**
	 * Maps each name=value pair in the query. A later duplicate name replaces an earlier one. A
	 * pair with no '=' maps to an empty value. A syntax error becomes CMException 1006.
	 */
	public static Map<String, String> getURLParameters(String url) 
	throws CMException
	{
		if (url == null){
			throw new IllegalArgumentException();
		}
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		try {
			URI uri = new URI(url);
			String query = uri.getQuery();
			if (query != null){
				String []queries = CMStringHelper.split(query, '&', false);
				for (int i=0; i < queries.length; i++){
					String []pair = CMStringHelper.split(queries[i], '=', false);
					parameters.put(pair[0], pair.length > 1 ? pair[1] : "");
				}
			} 
		} catch (URISyntaxException e) {
			throw new CMException(1006, e);
		}
		return parameters;
	}
	
	/**
	 * Replaces the whole query with the map entries in iteration order, without encoding them; the
	 * fragment is kept.
	 */
	public static String setURLParameters(String url, Map<String, String> parameters) 
	throws CMException 
	{
		if (parameters == null || url == null){
			throw new IllegalArgumentException();
		}
		
		StringBuffer buffer = new StringBuffer();
		Iterator<Map.Entry<String, String>> i = parameters.entrySet().iterator();
		while (i.hasNext()){
			Map.Entry<String, String> entry = i.next();
			buffer.append(entry.getKey());
			buffer.append('=');
			buffer.append(entry.getValue());
			if (i.hasNext()){
				buffer.append('&');
			}
		}
		
		String result = url;
		try {
			URI uri = new URI(url);
			URI uriResult = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), buffer.toString(), uri.getFragment());
			result = uriResult.toString();
		} catch (URISyntaxException e) {
			throw new CMException(1006, e);
		}
		return result;
	}
}
