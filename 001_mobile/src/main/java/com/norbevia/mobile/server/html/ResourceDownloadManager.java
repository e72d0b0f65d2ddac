/*
 * Maps resource URLs found in rendered HTML to local names and fetches their content.
 * fixDownloadPath optionally rewrites a path through the URL helper built from the gateway
 * configuration, and isStatic decides whether the URL lies under the web content root.
 * inspectResource and downloadResource then pass that flag to getNewPath. Static URLs become the
 * webcontent placeholder plus the part of the URL after the gateway alias, and all others get a
 * name from the resource name generator.
 */
package com.norbevia.mobile.server.html;

import com.norbevia.mobile.c8.C8UrlInformation;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.IHTTPListener;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.compiler.ImageTranscoder;
import com.norbevia.mobile.html.C8UrlHelper;
import com.norbevia.mobile.html.IC8UrlHelper;
import com.norbevia.mobile.html.IResourceDownloadManager;
import com.norbevia.mobile.server.handler.RenderHandler;
import com.norbevia.mobile.vm.VM;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

public class ResourceDownloadManager implements IResourceDownloadManager {
	private static final Class CLASS = ResourceDownloadManager.class;
	private final ImageTranscoder imageTranscoder;
	private final IC8UrlHelper urlHelper;
	/**
	 * When false, fixDownloadPath returns paths unchanged instead of passing them to the URL
	 * helper.
	 */
	private final boolean fixUrl;
    private IInputStreamFactory m_inFact;
    /**
     * Supplies the web content root and script folder that isStatic tests URLs against.
     */
    private C8UrlInformation c8UrlInformation;
    private IResourceNameGenerator mResNameGenerator;
	
	public ResourceDownloadManager(IInputStreamFactory inFact,
								   ImageTranscoder imageTranscoder,
								   IC8Configuration cfg,
                                   boolean fixUrl,
                                   IResourceNameGenerator resNameGenerator) {
        m_inFact = inFact;
        this.imageTranscoder = imageTranscoder;
		this.urlHelper = new C8UrlHelper(cfg.getC8GatewayUrl(), cfg.getC8DispatcherUrl(), cfg.getMobileEnableC11RegularReportsFlag());
		this.fixUrl = fixUrl;
		c8UrlInformation = cfg.getC8UrlInformation();
		mResNameGenerator = resNameGenerator;
	}

    @Override
    public IC8UrlHelper getUrlHelper() {
        return urlHelper;
    }

    @Override
    public boolean isStatic(String url) {
		// Any URL with a query string is treated as dynamic content, even one under the web
		// content root.
		if (url.indexOf("?") != -1) {
			return false;
		}
        // cid references are considered to be non-static
        if (url.startsWith("cid:")) {
            return false;
        }

        if (url.startsWith(c8UrlInformation.getWebContentURL())) {	// fully qualified URL pointing to webcontent
            String s = url.substring(c8UrlInformation.getWebContentURL().length());
            return !s.startsWith(c8UrlInformation.getScriptFolderName());
		}
		
		return false;
	}
	
    @Override
    public String fixDownloadPath(String originalPath, boolean upLevelAtStart) {
		String url;
		// The second argument is passed through to the helper; it is ignored when no rewriting is
		// done.
		if (fixUrl) {
			url = urlHelper.handleUrl(originalPath, upLevelAtStart);
		}
		else {
			url = originalPath;
		}
        return url;
    }
    
    @Override
    public ResourceEntry inspectResource(String originalPath, String downloadPath,
    									 boolean isStatic, Hashtable cookies,
    									 IHTTPListener listener) {
        m_inFact.fetchHeaders(downloadPath, cookies, listener);
        String newURL = getNewPath(originalPath, downloadPath, isStatic);
        // The entry carries a null stream, because only headers were requested and no content is
        // read here.
        return new ResourceEntry(null, originalPath, new String[] {newURL}, downloadPath);
    }

    @Override
    public ResourceEntry downloadResource(String originalPath, String downloadPath,
                                          boolean isStatic, Hashtable cookies,
                                          IHTTPListener httpListener, int resourceType) {
        InputStream in = null;
        String newURL;
        try {
            in = imageTranscoder.getImageStream(downloadPath, null, cookies, httpListener);
            // A null stream is logged but not treated as a failure: the entry is still returned
            // with a null stream.
            if (in == null) {
                VM.log(CLASS, 0, "failed to download resource: " + downloadPath);    //$NON-NLS-1$
            }
            newURL = getNewPath(originalPath, downloadPath, isStatic);
        }
        catch (Exception e) {
            VM.log(CLASS, 3, "failed to download resource: " + e.getMessage());    //$NON-NLS-1$
            // Only an exception makes this method return null, and the stream is closed first so
            // it is not left open.
            try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e1) {				
			}
            return null;
        }
        // cid image resources without an extension get a file-like name ending in ".png"
        if (resourceType == 3 && newURL.indexOf("cid:") != -1 && newURL.indexOf(".") == -1) {
        	newURL = newURL.replace(":", "_");
        	newURL = newURL+=".png";
        }	
        return new ResourceEntry(in, originalPath, new String[] {newURL}, downloadPath);
    }

	private String getNewPath(String originalPath, String downloadUrl, boolean isStatic) {
		String newPath;
		if (isStatic) {
			String gatewayAlias = urlHelper.getGatewayAlias();
			int relativeWebContent = indexOfWebContent(gatewayAlias, downloadUrl);
			newPath = RenderHandler.WEBCONTENT_PLACEHOLDER + downloadUrl.substring(relativeWebContent);
		} else {
			// Dynamic resources are named from the original path, not from the rewritten download
			// URL.
			newPath = mResNameGenerator.generateResourceName(originalPath);
		}
		return newPath;
	}
	
	// The download url may contain the gateway alias more than once, e.g.
	// http://gatewayAlias/ggateway?SA=propEnum&SEto%5b%5d%5bgatewayAlias%5d%5b%5d%5b/webcontentFolder%5d/scriptFolderName/chart.data?....
	// use first or second occurrence of web content to match with gateway alias
	private int indexOfWebContent(String gatewayAlias, String downloadUrl) {
		int index = 0;
		String httpWithSlash = "http://";
		String httpsWithSlash = "https://";
		String url = downloadUrl.toLowerCase();		

		if (StringUtils.countMatches(downloadUrl, gatewayAlias) > 1) {
			if (url.startsWith(httpWithSlash)) {
				index = getIndex(httpWithSlash, gatewayAlias, downloadUrl);
			} else {
				index = getIndex(httpsWithSlash, gatewayAlias, downloadUrl);
			}
		} else {
			// When the alias appears at most once, its first occurrence is used.
			index = downloadUrl.indexOf(gatewayAlias) + gatewayAlias.length();
		}
			
		return index; // index from beginning of gateway alias + length of gateway alias
	 }

	private int getIndex(String protocalString, String gatewayAlias,
			String downloadUrl) {
		int index = 0;
		String temp = "";
		// This text begins at the last slash of the scheme, so it is checked against an alias that
		// begins with a slash.
		temp = downloadUrl.substring(protocalString.length() - 1); // get substring starting at the last '/' of '://'
		if (temp.startsWith(gatewayAlias)) {
			// In this case the offset is taken from the first '/' after the scheme, not from where
			// indexOf finds the alias.
			index = downloadUrl.indexOf("/", protocalString.length()); // get first occurrence of / after '://'
		} else {
			index = downloadUrl.indexOf(gatewayAlias);
		}
		// The returned offset is just past the alias, which is where getNewPath starts the part it
		// keeps.
		return index + gatewayAlias.length();
	}
    
    /**
     * Copies in 8192-byte chunks until read returns -1, and neither flushes nor closes either
     * stream, so the caller still owns both.
     */
    public static void copyContent(InputStream is, OutputStream os) throws IOException {
    	if ((is == null) || (os == null)) {
    		throw new IOException("null input/output stream");
    	}
        int count = 0;
        byte[] buffer = new byte[8192];
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
    }
}
