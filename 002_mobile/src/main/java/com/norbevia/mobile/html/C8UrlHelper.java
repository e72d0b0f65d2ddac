package com.norbevia.mobile.html;

import com.norbevia.mobile.c8.C8UrlInformation;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMPathHelper;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.common.CMUrlHelper2;
import com.norbevia.mobile.request.URI;
import com.norbevia.mobile.vm.VM;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Resolves URLs found in downloaded report HTML against either the gateway or the dispatcher,
 * depending on which of the two the URL points at.
 */
public class C8UrlHelper implements IC8UrlHelper {

	private static Class CLASS = C8UrlHelper.class;

	private String gatewayURL;
	private String dispatcherURL;
	private String dispatcherPath;
	private String dispatcherContext;
	private C8UrlInformation gatewayInfo;
	private boolean isC11 = false;

	public C8UrlHelper(final String gatewayURL, final String dispatcherURL) {
		this.gatewayURL = gatewayURL;
		this.dispatcherURL = dispatcherURL;
		// Throws a RuntimeException for a malformed dispatcher URL, so an instance is never built
		// with an unparseable one; a null dispatcher URL leaves the path null.
		this.dispatcherPath = determineDispatcherPath(dispatcherURL);
		// Context is the first path segment behind a slash, so ".../p2pd/servlet/dispatch" would
		// give "/p2pd" if getUrlTerm takes the leading term.
		this.dispatcherContext = "/" + CMUrlHelper.getUrlTerm(dispatcherPath, true);
		this.gatewayInfo = new C8UrlInformation(gatewayURL);
	}
	
	public C8UrlHelper(final String gatewayURL, final String dispatcherURL, boolean isC11)
	{
		this(gatewayURL, dispatcherURL);
		// Set after the delegating constructor, so the path and context are always derived the
		// same way whatever the flag.
		this.isC11 = isC11;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.html.IC8UrlHelper#getDispatcherPath()
	 */
	
	public final String getDispatcherPath()
	{
		return dispatcherPath;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.html.IC8UrlHelper#getDispatcherContext()
	 */
	
	public final String getDispatcherContext()
	{
		return dispatcherContext;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.html.IC8UrlHelper#isGatewayless()
	 */
	
	public final boolean isGatewayless()
	{
		boolean result = false;
		// Gatewayless means both URLs are set and differ only in case; a null on either side gives
		// false.
		if (dispatcherURL != null && gatewayURL != null)
			result = dispatcherURL.equalsIgnoreCase(gatewayURL);
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.html.IC8UrlHelper#getGatewayWebContentURL()
	 */
	
	public final String getGatewayWebContentURL() {
		return gatewayInfo.getWebContentURL();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.mobile.html.IC8UrlHelper#getNewUrl(java.lang.String, java.lang.String)
	 */
	public String getNewUrl(String baseUrl, final String storeID) {
		// No slash handling: a baseUrl ending in "/" gives a double slash.
		return baseUrl + "/"  + storeID;
	}

	/**
	 * This method will remove up-level paths from the specified URL. If the
	 * url begins with an up-level path, upLevelAtStart[0] will be true and
	 * should be used to determine whether the webcontent alias is needed in the
	 * URL or not.
	 */
	public static String removeUpLevels (String url, boolean[] upLevelAtStart) {
		String[] urlSplit;
		String join;
		int numComponants;
		
		// Strings with ".." but no "../", such as a trailing "..", pass through unchanged.
		if (url.indexOf("../") > -1) {
			urlSplit = CMStringHelper.split(url, '/', true);
			numComponants = urlSplit.length;
			for (int i = 0; i < numComponants; i++) {
				// Each ".." removes itself and the nearest element before it that is still kept,
				// so "a/b/../../c" gives "c".
				if ("..".equals(urlSplit[i])) {
					urlSplit[i] = null;
					int j = i - 1;
					while (j >= 0 && urlSplit[j] == null) {
						j--;
					}
					if (j >= 0) {
						urlSplit[j] = null;
					}
					else {
						// Nothing left to remove, so this ".." climbs above the start.
						upLevelAtStart[0] = true;
					}
				}
			}

			join = CMStringHelper.join(urlSplit, "/", true);
			url = join;
		}
		
		return url;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.html.IC8UrlHelper#handleUrl(java.lang.String, boolean)
	 */
	public String handleUrl(String url, boolean upLevelAtStart) {
		
		// Runs before the null check, so a null url throws here rather than being returned.
		if (url.startsWith("cid:")) {
			return url;
		}
		
		if (url != null && !url.startsWith("http") && !url.startsWith("file")) {
			String dispatcherPath = determineDispatcherPath(dispatcherURL);
			// Query-only URLs, saved-output queries and URLs already under the dispatcher path go
			// to the dispatcher; anything else relative is taken as gateway web content.
			if (url.startsWith("?") || url.indexOf("?SM=query") != -1
					|| url.startsWith(dispatcherPath)) {		
				url = fixDispatcherUrl(url);
			} else {
				url = fixGatewayUrl(url, upLevelAtStart);
			}
		}

		return url;
	}

	protected String fixGatewayUrl(final String in, boolean upLevelAtStart) {
		String out;
		String gatewayURL = this.gatewayURL;
		String url = in;
		
		if (!url.startsWith("http:") && !url.startsWith("https:")) {
			String gatewayAlias;
			
			// Backslashes become slashes so that Windows-style relative paths match the alias
			// patterns below.
			url = url.replace('\\', '/');
			if ((gatewayAlias = CMUrlHelper2.getWebRoot(gatewayURL)) != null) {
				// If we're dealing with a gateway wc, reduce dots if needed
				C8UrlInformation c8UrlInfo = new C8UrlInformation(gatewayURL);

				String webContent = c8UrlInfo.getWebContentURL();
				// Cuts at the last occurrence of gatewayAlias, which is wrong if the alias also appears later in the path.
				gatewayURL = webContent.substring(0, webContent.lastIndexOf(gatewayAlias));
				
				// A leading up-level climbed out of the alias directory, so the alias is put back
				// in front before resolving against the trimmed gateway root.
				if (upLevelAtStart) {
					url = CMPathHelper.slashSafeAppend(gatewayAlias, url);
				}
				// A doubled slash before the alias is turned into an up-level marker.
				url = url.replaceAll("//" + gatewayAlias + "/", "/../");
			}
		}
		
		// For an absolute http or https input this falls straight through to fixUrl, which returns
		// it unchanged.
		out = fixUrl(gatewayURL, url);
		
		return out;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.mobile.html.IC8UrlHelper#getGatewayAlias()
	 */
	public String getGatewayAlias() {
		String gwUrl = this.gatewayURL;
		try {
			URI uri = URI.parseURI(gwUrl, true);
			return uri.getPath();
		} catch (CMException e) {
			VM.log(CLASS, 3, "couldn't parse URI '" + gwUrl + "'", e);
			// Callers get an empty path, not null, when the gateway URL cannot be parsed.
			return "";
		}
	}

	protected String fixDispatcherUrl(final String in) {
		return fixUrl(this.dispatcherURL, in);
	}

	/**
	 * Convert a relative url to an absolute url based on the base url.  Does not take into account the path that the html viewer downloads resources into.  Adjust for that after this function.
	 * 
	 * @param baseURL
	 * @param url
	 */
	private String fixUrl(String baseURL, final String url) {
		String out;

		if (url.startsWith("http:")) {
			return url;
		} else if (url.startsWith("https:")) {
			return url;
		}

		// Standard URI resolution: a url beginning with "/" replaces the whole dispatcher path,
		// while a relative one replaces only the last segment.
		if (baseURL.equals(this.dispatcherURL) && !url.startsWith("?")) {
			// If the dispatcherURL is base url, resolve against it to get an absolute url
			try {
				java.net.URI baseURI = new java.net.URI(baseURL);
				java.net.URI outURI = baseURI.resolve(url);
				out = outURI.toString();
			} catch (URISyntaxException use) {
				throw new RuntimeException(use.getMessage(), use);
			}
		}
		else if (isC11 && baseURL.equals(this.dispatcherURL))
		{	//We've been given a C8 dispatcher path.  Fix it up here
			baseURL = convertDispatcherUrlToC11(this.dispatcherURL);
			// The query is concatenated directly, so "?b_action=x" becomes
			// "<scheme>://<host>:<port>/bi/v1/disp?b_action=x".
			out = baseURL + url;
		} else {
			out = CMPathHelper.slashSafeAppend(baseURL, url);
		}

		return out;
	}

	// calculate the dispatcher path from dispatcherURL
	private String determineDispatcherPath(String dispatcherURL) {
		if (dispatcherURL == null) {
			return null;
		}

		URL dispatcherURI = null;
		try {
			dispatcherURI = new URL(dispatcherURL);
		} catch (MalformedURLException e) {
			// Unreachable, since null is returned earlier; the message therefore always shows the
			// real input.
			if (dispatcherURL == null)
				dispatcherURL = "<null>";
			String cause = String.format("Invalid dispatcher URL %s passed to getDispatherPath", dispatcherURL);
			VM.log(CLASS, 3, cause, e);		
			throw new RuntimeException(cause, e);
		}
		return (dispatcherURI.getPath());
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.html.IC8UrlHelper#handleDispatcherContext(java.lang.String)
	 */
	public String handleDispatcherContext(String downloadPath) {
		String webcontentDir = CMUrlHelper2.getWebRoot(this.gatewayURL);
		boolean isGatewayless = this.dispatcherURL.equalsIgnoreCase(this.gatewayURL);
		// Only a path under the dispatcher context but outside the full dispatcher path is treated
		// as static content, and only when a separate gateway exists. With context "/p2pd" and
		// path "/p2pd/servlet/dispatch", "/p2pd/x.css" becomes "<webroot>/x.css".
		if (downloadPath.startsWith(dispatcherContext) && !isGatewayless && !downloadPath.startsWith(dispatcherPath)) {
			downloadPath = CMPathHelper.slashSafeAppend(webcontentDir, downloadPath.substring(dispatcherContext.length()));
		}
		return downloadPath;
	}

	/**
	 * This just turns the C8 dispatcher path into the C11 dispatcher path, since they're so similar.
	 * It keeps the protocol, host and port of the given dispatcher URL and
	 * replaces the path with the C11 dispatcher path.
	 * 
	 * @param origDispatcherURLString
	 */
	private String convertDispatcherUrlToC11(String origDispatcherURLString) {
		String c11File = "/bi/v1/disp";
		URL newDispatcherURI;
		URL origDispatcherURI;
		try {
			origDispatcherURI = new URL(origDispatcherURLString);
			// getPort() returns -1 when no port is given, and the URL is then built without one.
			newDispatcherURI = new URL(origDispatcherURI.getProtocol(), 
					origDispatcherURI.getHost(), 
					origDispatcherURI.getPort(), c11File);
			
		} catch (MalformedURLException e) {
			VM.log(CLASS, 2, "Invalid dispatcher URL: " + origDispatcherURLString, e);
			// Falls back to the unchanged URL, so callers still get a usable string.
			return origDispatcherURLString;
		}
		return newDispatcherURI.toString();
	}	
}
