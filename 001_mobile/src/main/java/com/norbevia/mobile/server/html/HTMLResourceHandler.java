/*
 * Rewrites an HTML page for offline mobile use while a TagSoup SAX parse streams it back out
 * through a writer. For each link, script, image or iframe URL, the handler downloads or inspects
 * the resource through the download manager and stores its hash in the database. It then writes
 * the element with a replacement URL. Inline styles, style blocks and CSS files go to a CSS
 * handler, which calls back into resourceEncountered for each url() it finds. Script text has its
 * server paths replaced by placeholder tokens, and any tab info in it is reported to a
 * TabInfoHandler. Element text is buffered between SAX events and flushed at the next start or end
 * tag. External resource rows are collected while parsing and inserted in one batch after the
 * parse ends.
 */
package com.norbevia.mobile.server.html;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMPathHelper;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.common.CMUrlHelper2;
import com.norbevia.mobile.common.CompressionHelper;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.compiler.ImageTranscoder;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.ResourceRow;
import com.norbevia.mobile.html.C8UrlHelper;
import com.norbevia.mobile.html.IResourceDownloadManager;
import com.norbevia.mobile.html.IResourceDownloadManager.ResourceEntry;
import com.norbevia.mobile.html.ResourceInfo;
import com.norbevia.mobile.server.css.CssHandler;
import com.norbevia.mobile.server.css.ICssHandler;
import com.norbevia.mobile.server.tabs.TabInfoHandler;
import com.norbevia.mobile.server.util.IResourceHandler;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.ccil.cowan.tagsoup.AutoDetector;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Acts both as the SAX content handler for the page and as the IResourceHandler that the CSS
 * handler calls back with this instance.
 */
public class HTMLResourceHandler
    extends DefaultHandler
    implements IResourceHandler
{
    private static final Class<HTMLResourceHandler> CLASS = HTMLResourceHandler.class;

    /**
     * Written as the src value of an iframe start tag when frames are processed, in place of the
     * iframe's real address.
     */
    public static final String IFRAME_PLACE_HOLDER = "####MobileIFrameData####";

    public static final String OPEN_TAG = "<";
    public static final String CLOSE_TAG = ">";
    public static final String OPEN_ETAG = "</";
    public static final String CLOSE_ETAG = "/>";

    public static final String HTML_LINK   = "link";
    public static final String HTML_SCRIPT = "script";
    public static final String HTML_IMAGE  = "img";
    public static final String HTML_IFRAME = "iframe";
    public static final String HTML_INPUT  = "input";
    public static final String HTML_FORM   = "form";
    public static final String HTML_BREAK_LINE   = "br";
    public static final String HTML_STYLE = "style";
    public static final String HTML_HTML = "html";
    public static final String HTML_HEAD = "head";
    public static final String HTML_BODY = "body";
    public static final String HTML_TABLE = "table";
    
    /**
     * Codes returned by lookupToken for the current element. They also serve as the resource type
     * passed to processResource and stored in ResourceInfo.
     */
    public static final int TOKEN_NONE    = 0;
    public static final int TOKEN_LINK    = 1;
    public static final int TOKEN_SCRIPT  = 2;
    public static final int TOKEN_IMAGE   = 3;
    public static final int TOKEN_IFRAME  = 4;
    public static final int TOKEN_INPUT  =  5;
    public static final int TOKEN_FORM  =   6;
    public static final int TOKEN_STYLE = 7;
    public static final int TOKEN_HTML = 8;
    public static final int TOKEN_HEAD = 9;
    public static final int TOKEN_BODY = 10;
    public static final int TOKEN_TABLE = 11;
    
    /**
     * Text markers searched for by getTabInfo to find and cut out the tab JSON inside script
     * content.
     */
    public static final String SET_TAB_INFO_METHOD = ".setTabInfo(";
    public static final String END_OF_SET_TAB_INFO_SCRIPT = ");";
    public static final String JSONTABS_VAR = "gJSONTabs";
    public static final String TABS_FIELD = "tabs";
    public static final String CURRENTTABID_FIELD = "currentTabId";

    /**
     * Compared against the MD5 of the compressed content in insertResourceToDB. On a match, the
     * hash is taken from the download URL instead.
     */
    public static final String ZERO_HASH = "3b0f2d77e15beb3b85e8ef752d6a3bd3";

    // Processed resources keyed by their original path
    private HashMap<String, ResourceInfo> resources =
        new HashMap<String, ResourceInfo>();

    /**
     * Supplies the URL helper, the static-resource test, path fixing, and the inspect and download
     * calls used by processResource.
     */
    private IResourceDownloadManager dlManager;

    private ICssHandler cssHandler;

    /**
     * Receives all rewritten markup. It discards output until setOutStreamWriter replaces it.
     */
    private OutputStreamWriter out;

    private Hashtable<String, String> cookies = null;
    private final int renderID;

    private final IMobileDatabase database;

    /**
     * Rows for static or uncompressed resources, collected during the parse and inserted together
     * by addExternalResources.
     */
    private List<ResourceRow> m_externalResources;
    /**
     * Both prefixes are placed into the script rewriting patterns in processScriptContent and
     * stripped from skin folder paths.
     */
    private final String webcontentDir;
    private final String dispatcherContext;
    /**
     * Gets one entry per original path of every iframe resource that insertResourceToDB records.
     */
    private List<ResourceEntry> iFrameResources;

    public List<ResourceEntry> getiFrameResources()
    {
        return iFrameResources;
    }
    
    /**
     * Set from the element name at each start and end tag, and reset to TOKEN_NONE after each end
     * tag. startElement uses the earlier value to decide how to flush buffered text.
     */
    private int currentToken;
    
    private OutputModifier m_outputModifier;  // Used to insert stuff after HTML elements.
    private boolean m_isView; // Used to track if the report is a viewer or run report.
    private boolean m_processFrames;  // Should the iframes be processed for this report?
    private String gatewayURL;
    private String dispatcherURL;

    /**
     * Swallows every write, so the default writer built in the constructor produces no output.
     */
    protected class NullOutputStream
    extends OutputStream
    {
        public void write(byte[] b) throws IOException
        {
            return;
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            return;
        }

        public void write(int b) throws IOException
        {
            return;
        }
    }

    /**
     * Collects text that SAX may deliver over several characters calls. It is created in doParse,
     * so parsing must go through doParse.
     */
    private StringBuilder charactersBuffer;
    private TabInfoHandler tabInfoHandler;
    
    public void setSavedOutputHost(ISavedOutputHost soHost)
    {
        return;
    }

    /**
     * Builds its own download manager, using the package name as the prefix for generated resource
     * names.
     */
    public HTMLResourceHandler(
        IInputStreamFactory inFact,
        IC8Configuration cfg,
        String packageName,
        Hashtable<String, String> cookies,
        IMobileDatabase database,
        int renderId,
        ImageTranscoder imageTranscoder,
        OutputModifier outputModifier)
    {
        this(cfg, cookies, database, renderId, outputModifier, createResDownloadManager(inFact, cfg, packageName, imageTranscoder));
    }

    public HTMLResourceHandler(
        IInputStreamFactory inFact,
        IC8Configuration cfg,
        String packageName,
        Hashtable<String, String> cookies,
        IMobileDatabase database,
        int renderId,
        ImageTranscoder imageTranscoder)
    {
    	this(cfg, cookies, database, renderId, null, createResDownloadManager(inFact, cfg, packageName, imageTranscoder));
    }

    /**
     * Takes the download manager ready-made. The web root comes from the gateway URL and the
     * dispatcher context from the manager's URL helper. Frame processing is enabled, but it only
     * takes effect once a view input is seen.
     */
    public HTMLResourceHandler(
        IC8Configuration cfg,
        Hashtable<String, String> cookies,
        IMobileDatabase database,
        int renderId,
        OutputModifier outputModifier,
        IResourceDownloadManager resDownloadManager)
    {
        dlManager = resDownloadManager;

        webcontentDir = CMUrlHelper2.getWebRoot(cfg.getC8GatewayUrl());
        dispatcherContext = dlManager.getUrlHelper().getDispatcherContext();

        try
        {
            // A UTF-8 writer over a discarding stream, so parsing without a real writer does not
            // fail on a null output.
            out =
                new java.io.OutputStreamWriter(
                    new java.io.BufferedOutputStream(
                        new NullOutputStream()),
                        "UTF-8");
        }
        catch (UnsupportedEncodingException exc)
        {
            VM.log(CLASS, 3,
                "caught unsupported encoding exception: " + exc.getMessage());
        }
        cssHandler = new CssHandler();
        this.database = database;
        this.renderID = renderId;
        this.cookies = cookies;

        m_externalResources = new ArrayList<ResourceRow>();
        m_outputModifier = outputModifier;
        iFrameResources = new ArrayList<ResourceEntry>();

        m_isView = false;
        m_processFrames = true;  // Process frames when constructed, we'll check to see if it is a viewer later, and change it, if needed.
        gatewayURL = cfg.getC8GatewayUrl();
        dispatcherURL = cfg.getC8DispatcherUrl();
    }

    /**
     * Pairs a hash-based name generator with a ResourceDownloadManager. The true flag is passed as
     * given.
     */
    private static IResourceDownloadManager createResDownloadManager(
        IInputStreamFactory inFact,
        IC8Configuration cfg,
        String prefix,
        ImageTranscoder imageTranscoder)
    {
        IResourceNameGenerator resNameGenator =
            new HashResourceNameGenerator(prefix);
        IResourceDownloadManager resDownloadManager =
            new ResourceDownloadManager(
                inFact,
                imageTranscoder,
                cfg,
                true,
                resNameGenator);
        return resDownloadManager;
    }
    
    /**
     * Combined with the view flag in shouldProcessFrame, so turning this off keeps iframes as
     * ordinary tags even on a view page.
     */
    public void setProcessIFramesForViews(boolean process)
    {
    	m_processFrames = process;
    }

    /**
     * Does nothing when the list is empty, which avoids a database call for pages with no static
     * resources.
     */
    public void addExternalResources() throws CMException
    {
        if (m_externalResources.size() > 0)
        {
            database.insertExternalResources(m_externalResources);
        }
    }

    /**
     * Replaces the default CssHandler used for style attributes, style blocks and downloaded CSS
     * files.
     */
    public void setCssHandler(ICssHandler cssHandler)
    {
        this.cssHandler = cssHandler;
    }

    /**
     * Must be set before doParse for the rewritten page to go anywhere but the discarding stream.
     */
    public void setOutStreamWriter(OutputStreamWriter out)
    {
        this.out = out;
    }

    /**
     * Matching ignores case because the name is lowercased first. Names other than the eight
     * listed, including html, body, table and br, give TOKEN_NONE.
     */
    private int lookupToken(String s)
    {
        s = s.toLowerCase();
        if (s.compareTo(HTML_LINK) == 0)
        {
            return TOKEN_LINK;
        }
        else if (s.compareTo(HTML_SCRIPT) == 0)
        {
            return TOKEN_SCRIPT;
        }
        else if (s.compareTo(HTML_IFRAME) == 0)
        {
            return TOKEN_IFRAME;
        }
        else if (s.compareTo(HTML_INPUT) == 0)
        {
            return TOKEN_INPUT;
        }
        else if (s.compareTo(HTML_FORM) == 0)
        {
            return TOKEN_FORM;
        }
        else if (s.compareTo(HTML_IMAGE) == 0)
        {
            return TOKEN_IMAGE;
        }
        else if (s.compareTo(HTML_STYLE) == 0)
        {
            return TOKEN_STYLE;
        }
        else if (s.compareTo(HTML_HEAD) == 0)
        {
        	return TOKEN_HEAD;
        }

        return TOKEN_NONE;
    }

    /**
     * An unparseable value counts as absolute, so the non-view iframe branch leaves such a src
     * untouched.
     */
    private boolean isAbsoluteUrl(String url)
    {
        try
        {
            URI u = new URI(url);
            return u.isAbsolute();
        }
        catch (URISyntaxException u)
        {
            return true;
        }
    }
    
    /**
     * Resets the text buffer and stores the tab handler, which may be null. It then runs the
     * parser with this object receiving events, and afterwards inserts the collected external
     * resources. SAX and IO errors pass through, while any other failure is logged and rethrown as
     * a RuntimeException.
     */
    public void doParse(InputStream inputStream, TabInfoHandler selectedTabHandler) throws SAXException, IOException
    {
        try
        {
            Parser parser = new Parser();
            this.charactersBuffer = new StringBuilder();
            this.tabInfoHandler = selectedTabHandler;

            // Forces the input to be read as UTF-8 and ignores any declared charset. It falls back
            // to the platform default only if UTF-8 cannot be opened.
            parser.setProperty("http://www.ccil.org/~cowan/tagsoup/properties/auto-detector",
                    new AutoDetector()
                    {
                public Reader autoDetectingReader(InputStream i) 
                {
                    try
                    {
                        return new InputStreamReader(i, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        return new InputStreamReader(i);
                    }
                }
                    });
            // Must happen before parse so that startElement, characters and endElement on this
            // object receive the events.
            parser.setContentHandler(this);

            parser.parse(new InputSource(inputStream));
	    // Runs only after a successful parse, so a failed parse inserts no external rows.
	    addExternalResources();
        }
        catch (SAXException sax)
        {
            throw sax;
        }
        catch (IOException io)
        {
            throw io;
        }
        catch (Throwable ex)
        {
            // Wraps unexpected failures, such as runtime errors from the download or database
            // code, so callers see a single unchecked type.
            VM.log(CLASS, 3, "parser failure", ex);
            throw new RuntimeException(ex.toString(), ex);
        }
    }

    /**
     * Flushes pending text, then computes replacement values for the tag's URL, action and style
     * attributes. It writes either the start tag or an iframe placeholder tag, and finally appends
     * any text the output modifier returns for this tag name.
     */
    public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXParseException
    {
    	// previousToken holds the last tag seen. It is TOKEN_NONE after any end tag, because
    	// endElement resets it.
    	int previousToken = currentToken;
        currentToken = lookupToken(qName);
        String attName = null;
        
        // Replacement attribute values keyed by attribute name.
        // Attributes without an entry keep their original value.
        Map<String, String> modifiedAttrs = new HashMap<String, String>();
                        
        // If there is a block of characters waiting to be written out...
        // and we are at a new token... forward it on. 
        // We don't process the block of text in between <iframe> and </iframe>.
        
        if (this.charactersBuffer.length() > 0 && previousToken != TOKEN_IFRAME)
        {
            // The buffer is cleared before rewriting so that no text is written twice.
            String characters = this.charactersBuffer.toString();
            this.charactersBuffer.setLength(0);
            
            // Text that directly follows a script start tag, and comes before a nested tag, still
            // gets the script rewriting.
            if (previousToken == TOKEN_SCRIPT) 
            {
            	characters = processScriptContent(characters);        	
            }
            
            if (characters != null)
            {
                writeValue(characters);
            }
        }

        switch (currentToken)
        {
            // A link without href, and likewise a script or image without src, passes through
            // unchanged, because no replacement is registered.
            case TOKEN_LINK :
            {
                attName = "href";
                int index = attrs.getIndex(attName);
                if (index != -1)
                {
                    String attValue = processToken(TOKEN_LINK, attrs, index);
                    modifiedAttrs.put(attName, attValue);
                }
                break;
            }
            case TOKEN_SCRIPT :
            {
                attName = "src";
                int index = attrs.getIndex(attName);
                if (index != -1)
                {
                    String attValue = processToken(TOKEN_SCRIPT, attrs, index);
                    modifiedAttrs.put(attName, attValue);
                }
                break;
            }
            case TOKEN_IMAGE :
            {
                attName = "src";
                int index = attrs.getIndex(attName);
                if (index != -1)
                {
                    String attValue = processToken(TOKEN_IMAGE, attrs, index);
                    modifiedAttrs.put(attName, attValue);
                }
                break;
            }
            case TOKEN_IFRAME :
            {
                attName = "src";
                int index = attrs.getIndex(attName);
                if (index != -1)
                {
                    // On a view page the frame target is downloaded like other resources.
                    // Otherwise only a relative src is rewritten to a full URL with host tokens.
                    if (shouldProcessFrame())
                    {
                        String attValue = processToken(TOKEN_IFRAME, attrs, index);
                        modifiedAttrs.put(attName, attValue);
                    }
                    else
                    {
                        String srcPath = attrs.getValue(index);
                        // Builds the URL the same way processResource does, but performs no
                        // download and stores nothing.
                        if (!isAbsoluteUrl(srcPath)) 
                        {
                            boolean[] upLevelAtStart = new boolean[] { false };
                            srcPath = normalizePath(srcPath, upLevelAtStart);
                            String attValue = dlManager.getUrlHelper().handleUrl(srcPath, upLevelAtStart[0]);
                            // HTML Tokenization to allow hosted stuff to work
                            Map<String, String> replacementPairs =
                                HTMLTokenizer.getPageTokenReplacements(gatewayURL, dispatcherURL);
                            // Puts the page tokens for the gateway and dispatcher into the URL so
                            // that the frame still resolves where the page is hosted.
                            attValue = CMStringHelper2.replaceAll(attValue, replacementPairs);
                            modifiedAttrs.put(attName, attValue);
                        }
                    }
                }
                break;
            }
            // The view flag only turns on when such an input is reached, so iframes that appear
            // earlier in the page are treated as non-view frames.
            case TOKEN_INPUT :
            {
                // Check if the report is a viewer or not, we want to know for later.
                checkForView(attrs);
                break;
            }
            case TOKEN_FORM :
            {
            	attName = "action";
                String actionValue = attrs.getValue(attName);
                if (actionValue != null) {
                    // Any form action, whatever its value, becomes the relative gateway
                    // placeholder token. A form without an action keeps none.
                    String attValue = "%COG_BI_REL_GATEWAYPATH%";
                    modifiedAttrs.put(attName, attValue);
                }
            	break;
            }
      }
        
        // Process the known in-line style attributes                                
        processInLineStyleAttributes(attrs, modifiedAttrs);

        // On a view page the iframe goes out through saveIframeElement with the placeholder src,
        // and endElement later skips its end tag. Every other element is written through
        // writeStartTag with the replacements.
        if (shouldProcessFrame() && currentToken == TOKEN_IFRAME)
        {
            String id = getIFrameId(attrs);
            saveIframeElement(sName, attrs, attName, IFRAME_PLACE_HOLDER, id);
        }
        else
        {
            writeStartTag(sName, attrs, modifiedAttrs);
        }

        // The injection is written straight after the start tag, so it becomes the element's first
        // content.
        if( m_outputModifier != null ) {
            String injection = m_outputModifier.tagEncountered(qName);
            if( injection != null ) {
                writeValue(injection);
            }
        }
      }

	/**
	 * Uses an empty base URL because the block belongs to the page itself. Null text or unchanged
	 * content returns the input as is.
	 */
	private String processInternalStyleSheet(String styleValue)
	{
		String modifiedStyle = styleValue;
		if (styleValue != null) {
	        // There is no base URL in this scenario.
			String baseURL = ""; 
			ICssHandler.Result result = cssHandler.processInternalStyleSheet(this, baseURL, styleValue);
			if (result.isContentChanged())
			{			    
			     modifiedStyle = result.getNewContent();				    
			}
		}
		return modifiedStyle;
	}

	/**
	 * Adds a replacement only when the CSS handler reports changed content. A null result is
	 * tolerated here.
	 */
	private void processInLineStyleAttributes(Attributes attrs, Map<String, String> modifiedAttrs)
	{
		String attName = "style";
        String styleValue = attrs.getValue(attName);
        if (styleValue != null) {
            // There is no base URL in this scenario.
            String baseURL = ""; 
            ICssHandler.Result result = cssHandler.processInlineStyle(this, baseURL, styleValue);
            if (result != null && result.isContentChanged())
            {   
                modifiedAttrs.put(attName, result.getNewContent());
            }
        }
	}

    /**
     * Sets the view flag only for an input named ui.action whose value is view, both compared
     * without regard to case. The flag is never cleared afterwards.
     */
    private void checkForView(Attributes atts) {
        int nameIdx = atts.getIndex("name");
        if (nameIdx != -1) {

            String name = atts.getValue(nameIdx);

            if ("ui.action".equalsIgnoreCase(name)) {

                int valueIdx = atts.getIndex("value");

                if (valueIdx != -1)
                {
                    String action = atts.getValue(valueIdx);

                    if ("view".equalsIgnoreCase(action)) {
                        m_isView = true;
                    }
                }
            }
        }
    }
    
    // If this is a "View" then we'll look for Iframes to tokenize otherwise we won't.
    public boolean shouldProcessFrame() {
        // Both conditions must hold: a view input has been seen and frame processing has not been
        // switched off.
        return m_isView && m_processFrames;
    }
    
    /**
     * Fixes slashes and spaces first, then maps the dispatcher context to a path relative to the
     * web content, and finally strips up-levels above the root. upLevelAtStart is an out parameter
     * that records whether one was removed from the start, for handleUrl and fixDownloadPath.
     */
    private String normalizePath(String downloadPath, boolean[] upLevelAtStart)
    {
        // Correct the characters in the name
        downloadPath = correctChars(downloadPath);

        // Switch from dispatcher context to a relative url based on location in the filesystem
        downloadPath = dlManager.getUrlHelper().handleDispatcherContext(downloadPath);

        // Handle various ".." constructs that point to the container root.  We want to strip out
        // extra up-levels which would take us above the container root as such below the root. Special note : 
        // in these cases, we add the up-level back in so that the file can be stored in
        // a directory with the same depth relative to the html page in tempdir
        downloadPath = C8UrlHelper.removeUpLevels(downloadPath, upLevelAtStart);
        return downloadPath;
     }
    
    /**
     * Normalizes the path, then either inspects or downloads a static resource (using a shared
     * cache) or downloads a non-static one. On failure it returns the first original path;
     * otherwise it stores the resource through insertResourceToDB and returns the first new URL.
     * When retainOriginalPath is true, the original paths are kept as the new URLs.
     */
    public String processResource(
        String[] originalPath,
        String downloadPath,
        int resourceType,
        boolean retainOriginalPath)
    {
        // Rewrites the caller's array in place, so the ResourceInfo keys and any fallback return
        // value use the corrected form.
        for (int i = 0; i < originalPath.length; i++)
        {
            originalPath[i] = correctChars(originalPath[i]);
        }
        boolean[] upLevelAtStart = new boolean[] { false };
        downloadPath = normalizePath(downloadPath, upLevelAtStart);
        
        // Compute the full path (including host url) using the 'downloadPath'.  If the new url is 'static', we
        // will use the full path when checking for the existence of the resource with this 'new' url. 
        String fullPath = dlManager.getUrlHelper().handleUrl(downloadPath, upLevelAtStart[0]);            

        ResourceEntry resEntry = null;
        HTMLResourceListener listener = new HTMLResourceListener();

        String warningMsg = "";
        // The static test uses the full URL including host, while the download calls and the cache
        // use the normalized and fixed paths.
        boolean isStatic = dlManager.isStatic(fullPath);
        boolean isCSS = isCSS(downloadPath);

        // Adjust the download path for the download manager.
        String fixedDownloadPath = dlManager.fixDownloadPath(downloadPath, upLevelAtStart[0]);

        if (isStatic)
        {

            // Listed skin images and cursors are neither fetched nor stored. The caller still gets
            // a normalized URL back.
            if (isFilteredResource(downloadPath))
            {
                // Return the normalized url
                return downloadPath;
            }
            // first check if this resource is already in the cache
            resEntry = staticResourceCache.getResourceEntry(fixedDownloadPath);

            // On a cache hit the listener is never handed to the download manager, so later checks
            // see the status and last-modified of a fresh listener.
            if (resEntry == null)
            {
                // Static CSS has to be downloaded in full, because its contents are scanned for
                // nested url() references. Other static files are only inspected.
                if (!isCSS)
                {
                    // Inspect the resource to determine if it is still available        
                    resEntry =
                        dlManager.inspectResource(downloadPath, fixedDownloadPath, isStatic, cookies, listener);
                }
                else
                {
                    // Download the css file                                    
                    resEntry =
                        dlManager.downloadResource(downloadPath, fixedDownloadPath, isStatic, cookies, listener, resourceType);
                }   
                // Only a 200 answer with an entry gets cached, together with its last-modified
                // value, so failures are tried again on the next render.
                if (listener.getHttpStatus() == HttpURLConnection.HTTP_OK)
                {
                    if (resEntry != null)
                    {
                        // This resource is 'static' and is worth caching
                        resEntry =
                            staticResourceCache.set(fixedDownloadPath, resEntry, listener.getLastModified());
                    }
                }
                else
                {
                    warningMsg += ("Failed with status: " + listener.getHttpStatus() + " while inspecting static resource: " + downloadPath);                  
                }
            }           
        }
        else
        {
            // Download the resource
            resEntry = dlManager.downloadResource(downloadPath, fixedDownloadPath, isStatic, cookies, listener, resourceType);
            // For non-static resources a non-200 status alone makes the method return the original
            // path below.
            if (listener.getHttpStatus() != HttpURLConnection.HTTP_OK) 
            {
                warningMsg += ("Failed with status: " + listener.getHttpStatus() + " while downloading resource: " + downloadPath);
            }
        }

        // Example: a non-static image answering 404 logs a warning and keeps its original src. A
        // static resource is only dropped here when no entry exists at all.
        if ((listener.getHttpStatus() != HttpURLConnection.HTTP_OK && !isStatic) || resEntry == null)
        {                   
            // Log warning message and return the original URI
            if (warningMsg.isEmpty() == false)
            {
                VM.log(CLASS, 0, warningMsg);                
            }
            return originalPath[0];
        }
        else if (listener.getHttpStatus() != HttpURLConnection.HTTP_OK && isStatic)
        {
            // A static entry that survives a failed status is still recorded. The warning names
            // the render and any exception message.
            if (warningMsg.isEmpty() == false)
            {
                VM.log(CLASS, 0, 
                        warningMsg 
                        + " for render:" + renderID 
                        + (listener.getExceptionMsg() == null ? "" : " msg:" + listener.getExceptionMsg()));
            }
        }
        
        // Makes the new URL list equal the original paths, so the page keeps its own references.
        if (retainOriginalPath)
        {
            resEntry.setNewURL(originalPath);
        }
            
        // Returns the raw bytes only when the content was read for hashing. In all other cases the
        // result is null.
        byte[] bytes =
            insertResourceToDB(
                resourceType,
                originalPath,
                resEntry,
                listener.getLastModified(),
                isStatic);
                    
        // Only CSS fetched with a 200 status in this call is scanned. A cached static CSS file is
        // not scanned again.
        if (isCSS && listener.getHttpStatus() == HttpURLConnection.HTTP_OK)
        {
            processCSS(resEntry.getDownloadURL(), bytes);
        }

        // Only the first entry's URL is returned, even when several original paths were given.
        return resEntry.getNewURL()[0];
    }

    /**
     * Matches fixed file endings plus any skin name made of letters for the two selection images.
     * A null path is never filtered.
     */
    protected static boolean isFilteredResource(String downloadPath)
    {
        if (downloadPath != null)
        {
            if (
                // filter out the following custom cursor files
                downloadPath.endsWith("viewer/images/actin_drill_down.cur")
                ||
                downloadPath.endsWith("viewer/images/action_drill_up.cur")
                ||
                // filter out the various skin versions of selection_primary.png and selection_secondary.png
                downloadPath.matches(".*/skins/[a-zA-Z]+/common/images/selection_primary.png")
                ||
                downloadPath.matches(".*/skins/[a-zA-Z]+/common/images/selection_secondary.png")
                ||
                // filter out prompting/reportskin/prompting/images/spacer.png
                downloadPath.endsWith("prompting/reportskin/prompting/images/spacer.png")
                ||
                // filter out reportstyles/images/button_bg.gif
                downloadPath.endsWith("reportstyles/images/button_bg.gif")
                )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the attribute value as both the original path and the download path, and does not keep
     * the original URL.
     */
    private String processToken(int resourceType, Attributes attrs, int index)
    {
        String originalPath = attrs.getValue(index);

        // Redirects this one script to a fixed relative path before it is processed.
        if(originalPath.endsWith("mobileService/mobile_interface.js")) {
            originalPath = "../m/js/mobile_interface.js";
        }

        String newURL = processResource(
            new String[] { originalPath },
            originalPath, resourceType, false);

        return newURL;        
    }

    /**
     * Decodes the bytes with the platform default charset. A CSS path with no bytes is logged, and
     * other types are ignored.
     */
    private void processCSS(String originalPath, byte[] bytes)
    {
        if (bytes != null)
        {
            String cssContent = new String(bytes);
            cssHandler.procssCSSFile(this, originalPath, cssContent);
        } 
        else if (isCSS (originalPath))
        {
            VM.log(CLASS, 0, "Unable to process .css file at path: " + originalPath);
        }            
    }

    /**
     * Chooses a hash for the resource, then records each original path in the resource map. Each
     * path then goes to the iframe list, the external rows, or the database table. CMException is
     * logged, not thrown. The return value is the uncompressed content, or null when the content
     * was not read.
     */
    private byte[] insertResourceToDB(
        int resourceType,
        String[] originalPath,
        ResourceEntry resEntry,
        String lastModified,
        boolean isStatic)
    {
        byte[] bytes = null;
        try
        {
            String hash = null;
            byte[] compressedBytes = null;
            InputStream rIn = null;
            
            // If the resource is static convert the resource to md5 hash string + last modified timestamp.
            if ((resourceType == TOKEN_IFRAME) || (isStatic && !isCSS(resEntry.getNewURL()[0]))
                || resEntry.getInputStream() == null)
            {
                // construct md5 hash key using the ResourceDownloader downloadPath and last modified timestamp                         
                if (lastModified != null)
                {
                    // Iframes, static non-CSS files and entries without a stream are hashed by URL
                    // plus last-modified. A changed date therefore gives a new hash without the
                    // content being read.
                    hash = DigestUtils.md5Hex(resEntry.getDownloadURL() + lastModified);
                }
                else
                {
                    // Without a last-modified value, the class-load timestamp is used, so the hash
                    // stays the same within one JVM run.
                    hash = DigestUtils.md5Hex(resEntry.getDownloadURL() + timeStamp);
                }
            }
            else
            {
                // Compute the hash based on the compressed content
                rIn = resEntry.getInputStream();
                // Static CSS reaches this branch too, because its content must be returned for
                // url() scanning.
                bytes = resEntry.toByteArray(rIn);

                if (bytes != null)
                {
                    // Hashing the compressed bytes ties the hash to the exact data stored in the
                    // database.
                    compressedBytes = CompressionHelper.compress(bytes);

                    hash = DigestUtils.md5Hex(compressedBytes);

                    if (hash.equals(ZERO_HASH))
                    {
                        if (lastModified != null)
                        {
                            hash = DigestUtils.md5Hex(resEntry.getDownloadURL() + lastModified);
                        }
                        else
                        {
                            hash = DigestUtils.md5Hex(resEntry.getDownloadURL() + timeStamp);                                
                        }
                    }                     
                }
            }
            
            // A null hash arises when reading the content returned no bytes. In that case the
            // resource is only logged.
            if (hash != null && hash.length() > 0)
            {

                // Index i pairs each original path with the new URL at the same position. Later
                // entries with the same key replace earlier ones in the resource map.
                for (int i = 0; i < originalPath.length; i++)
                {
                    resources.put(
                        originalPath[i],
                        new ResourceInfo(resourceType, originalPath[i], resEntry.getNewURL()[i], hash));

                    // Iframes never get an external row or a stored copy. Their entries are
                    // returned through getiFrameResources.
                    if (resourceType == TOKEN_IFRAME)
                    {
                        iFrameResources.add(resEntry);
                    }
                    else
                    {
                        // Example: a static CSS file has compressedBytes but is static, so it
                        // becomes an external row with a tokenized download URL. A non-static
                        // image stores its compressed bytes in the database.
                        if( isStatic || compressedBytes == null ) {
                            // Add this to the list of external resources 
                            // static resources are always external
                            String downloadURL = HTMLTokenizer.performUrlTokenReplacement(resEntry.getDownloadURL(), dlManager.getUrlHelper().getGatewayWebContentURL());
                            
                            //So that the hash can be output into the JSON when sending to the device.
                            m_externalResources.add(new ResourceRow(renderID,
                                    resEntry.getNewURL()[i],
                                    hash,
                                    16, 
                                    downloadURL));
                        }
                        else
                        {
                            // We'll put this in our cache database table
                            // non-static resources get inserted into the render resource table
                            database.insertResource(
                                    renderID,
                                    resEntry.getNewURL()[i],
                                    hash,
                                    compressedBytes,
                                            16,
                                    -1,
                                    -1);
                        }
                    }
                }
            }
            else
            {
                VM.log(CLASS, 2, "Failed to generate hash value for resource: " + originalPath);
            }
        }
        catch (CMException cm)
        {
            VM.log(CLASS, 3, "failed to insert resource to DB", cm);
        }
        return bytes;
    }
    
    /**
     * Checks only the path part of the URI, ignoring case, so a CSS path with a query string still
     * counts as CSS. Null and unparseable values are not CSS.
     */
    private static boolean isCSS(final String resourcePath) {
      if(resourcePath == null)
          return false;
        try {
            URI uri = new URI(resourcePath);
            String extension = CMPathHelper.getPathExt(uri.getPath());
            return extension.toLowerCase().equals(".css");
          }
          catch (URISyntaxException e) {
            return false;
          }
    }

    /**
     * Uses the local name, or the qualified name when the local name is empty, and returns the
     * first id found. The result is null when there is none.
     */
    private String getIFrameId(Attributes attrs)
    {
        String idName = "id";
        for (int i = 0; i < attrs.getLength(); i++)
        {
            String attName =
                attrs.getLocalName(i).length() == 0 ? attrs.getQName(i) : attrs.getLocalName(i);
            if (idName.equals(attName)) //find the id of the active iframe
            {
                return attrs.getValue(i);
            }
        }
        return null;
    }

    /**
     * Writes the start tag with every attribute XML-encoded and double-quoted, replacing only the
     * named attribute. When an id exists, it adds an onload call that passes that id to the page's
     * script API.
     */
    private void saveIframeElement(
        String sName,
        Attributes attrs,
        String att,
        String newAttValue, 
        String id)
    {
        try
        {
            out.write(OPEN_TAG);
            out.write(sName);
            int attrCount = attrs.getLength();
            if (attrCount > 0)
            {
                for (int i = 0; i < attrCount; i++)
                {
                    String attName =
                        attrs.getLocalName(i).length() == 0
                            ? attrs.getQName(i)
                            : attrs.getLocalName(i);

                    String attValue = attrs.getValue(i);

                    // If the iframe has no src, no attribute is replaced and the placeholder never
                    // appears.
                    if (att != null && newAttValue != null)
                    {
                        if (att.equals(attName))
                        {
                            attValue = newAttValue;
                        }
                    }
                    attName = " " + attName;
                    attValue = "=\"" + XMLHelper.encodeXml(attValue) + "\"";

                    out.write(attName);
                    out.write(attValue);
                }
            }
            
            // add an onload attribute that calls a JS API when the iframe tag content has finished loading
            if(id != null) {
            // The id is escaped for a single-quoted script string first and then XML-encoded,
            // because it sits inside both a script literal and an attribute.
            out.write((
                " onload=\"mobAPI.frameloaded('" 
                    + XMLHelper.encodeXml(escapeScriptString(id)) + "'"+ ")\""));
            }
            
            out.write(CLOSE_TAG);
        }
        catch (IOException exc)
        {
            VM.log(CLASS, 3, "failed to save output: " + exc.getMessage());
        }
    }


    private static String escapeScriptString(String value)
    {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"')
            {
                sb.append('\\').append(c);
            }
            else if (c < 0x20 || c == 0x2028 || c == 0x2029)
            {
                sb.append(String.format("\\u%04x", (int) c));
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /*
     * If this is a 'br' element, return true. 
     */
	public static boolean isBreakLineElement(String qName) {
		// The comparison is case-sensitive, so an element named BR is not treated as a line break.
		return HTML_BREAK_LINE.compareTo(qName) == 0;
	}


	/**
	 * Looks up each attribute under its local name, or its qualified name when the local name is
	 * empty. It replaces the value when modifiedAttrs has an entry, then XML-encodes it and wraps
	 * it in double quotes.
	 */
	private void writeStartTag(String sName, Attributes attrs, Map<String, String> modifiedAttrs)
	{
		try
		{
			out.write(OPEN_TAG);
			out.write(sName);
			int attrCount = attrs.getLength();
			if (attrCount > 0)
			{
				for (int i = 0; i < attrCount; i++)
				{
					String attName =
							attrs.getLocalName(i).length() == 0
							? attrs.getQName(i)
									: attrs.getLocalName(i);

							String attValue = attrs.getValue(i);
							if (modifiedAttrs != null)
							{
								String newAttValue = modifiedAttrs.get(attName);
								if (newAttValue != null)
								{
									attValue = newAttValue;
								}
							}

							attName = " " + attName;
							attValue = "=\"" + XMLHelper.encodeXml(attValue) + "\"";

							out.write(attName);
							out.write(attValue);
				}
			}
			// br is written self-closed, and endElement skips its end tag to match.
			String closeTag = isBreakLineElement(sName)  ? CLOSE_ETAG : CLOSE_TAG;
			out.write(closeTag);
		}
		catch (IOException exc)
		{
			VM.log(CLASS, 3, "failed to save output: " + exc.getMessage());
		}
	}

    /**
     * Appends only. The text is written later when the next start or end tag flushes the buffer.
     */
    public void characters(char[] buf, int offset, int len)
            throws SAXException
    {
        this.charactersBuffer.append(new String(buf, offset, len));
    }

    /**
     * Replaces server paths in script text with placeholder tokens or relative paths. Example:
     * sGateway = "<gatewayURL>" becomes sGateway = "%COG_BI_GATEWAYPATH%". After rewriting it
     * extracts any tab info. Null content passes through unchanged.
     */
    private String processScriptContent(String content) {

        String returnValue = content;
        if(returnValue != null) {
            // The configured prefixes go into the pattern as written, and group 1 keeps the
            // assignment text before the replaced value.
            String webRootMatcher = "(sWebContentRoot = |p_sWebContentURI=)\"(" + dispatcherContext + "|" + webcontentDir + ")\"";
            returnValue = CMStringHelper2.replace(returnValue, webRootMatcher, "$1\"%COG_BI_WEB_CONTENTDIR%\"");

            webRootMatcher = "(sGateway = )\"" + gatewayURL + "\"";
            returnValue = CMStringHelper2.replace(returnValue, webRootMatcher, "$1\"%COG_BI_GATEWAYPATH%\"");

            // Removes the server prefix and its slash, so skin and brand image paths become
            // relative to the web content.
            webRootMatcher = "(sSkin = \"|sBrandImages = \")(" + dispatcherContext + "|" + webcontentDir + ")/";
            returnValue = CMStringHelper2.replace(returnValue, webRootMatcher, "$1");

            // Only the first p_sSkinFolder assignment is rewritten, as replaceFirst shows.
            if (returnValue.indexOf("p_sSkinFolder=\"") > -1)                
            {
                // Work with regular expression pattern matching
                String searchText =
		       "p_sSkinFolder=\"([^\"]*)\"";
                Pattern pattern = Pattern.compile(searchText, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(returnValue);
                if (matcher.find() && matcher.groupCount() == 1)
                {
                    String path = matcher.group(1).trim();
                    // Removing up levels in the skinFolder URI only. 
                    // This is because OOTB intranet content is stored in the gateway directory
                    // however, any customer or third party content stored in the skin sub-directory is inserted 
                    // without the upLevels.
                    String newText = C8UrlHelper.removeUpLevels(path, new boolean[1]);
                    
                    // Example: if removeUpLevels yields /ctx/skins/a with dispatcherContext /ctx,
                    // the value becomes skins/a. A path with neither prefix is kept after up-level
                    // removal.
                    if (newText.startsWith(dispatcherContext + "/"))
                    {
                        newText = "p_sSkinFolder=\"" 
                                + newText.substring(dispatcherContext.length() + 1)
                                + "\""; 
                    }
                    else if (newText.startsWith(webcontentDir + "/"))
                    {                        
                        newText = "p_sSkinFolder=\"" 
                                + newText.substring(webcontentDir.length() + 1)
                                + "\""; 
                    }
                    else 
                    {
                        newText = "p_sSkinFolder=\"" 
                                + newText
                                + "\""; 
                    }
                    returnValue = matcher.replaceFirst(newText);
                }
            }

            // The call's second argument must equal the dispatcher path exactly, and the id must
            // be letters, digits or underscores, for the argument to be replaced.
            String cNorbeviaViewerMatcher = "CNorbeviaViewer(\"";
            int posCNorbeviaViewer = returnValue.indexOf(cNorbeviaViewerMatcher);
            if (posCNorbeviaViewer > -1)
            {   
               //Example:
               // var viewer = CNorbeviaViewer("viewer24j7", "/IBMNorbevia/cgi-bin/norbevia.cgi");
               // Replace "/IBMNorbevia/cgi-bin/norbevia.cgi" with gateway related token
               // Work with regular expression pattern matching
               String searchText =
                 "CNorbeviaViewer\\(\"([a-zA-Z0-9_]+)\", \""
                 + dlManager.getUrlHelper().getDispatcherPath()
                 + "\"\\)";
               Pattern pattern = Pattern.compile(searchText, Pattern.CASE_INSENSITIVE);
               Matcher matcher = pattern.matcher(returnValue);
               // Only the first viewer call whose second argument exactly equals the dispatcher
               // path is rewritten.
               if (matcher.find() && matcher.groupCount() == 1)
               {
            	   String sId = matcher.group(1).trim();
            	   String relativeGatewayPath = "%COG_BI_REL_GATEWAYPATH%";
            	   String newText = "CNorbeviaViewer(\"" + sId + "\", \""
            	                 + relativeGatewayPath
            	                 + "\")"; 
            	   returnValue = matcher.replaceFirst(newText);
               }
            }            
            // Runs on the rewritten text, so tab JSON is read after the path replacements.
            getTabInfo(returnValue, this.tabInfoHandler);
        }

        return returnValue;
    }

    /**
     * Finds .setTabInfo( in the script and takes the JSON from either the gJSONTabs variable or
     * the call's argument. It reports each tab id and the current tab to the handler. Nothing
     * happens without the marker or with a null handler, and parse failures are logged.
     */
    public static void getTabInfo(String scriptContent, TabInfoHandler tabInfoHandler)
    {
        // determine if this script contains a reference to .setTabInfo() method
        // Example:
        // var viewer = CNorbeviaViewer("viewer24j7", "/IBMNorbevia/cgi-bin/norbevia.cgi");
        // viewer .setTabInfo(gJSONTabs);
        //
        // Or alternative approach with the JSON passed directly:
        // viewer .setTabInfo({"tabs":[{"id":"tabAll", ...}],"currentTabId":"tabAll"});
        //                                  
        String jsonTabInfo = null;

        // determine if this script contains a reference to the JS tab info method
        int posTabIndent = scriptContent.indexOf(SET_TAB_INFO_METHOD);
        // For the inline form, the JSON runs from after the marker to the script's last two
        // characters. Example: x.setTabInfo({"tabs":[]}); yields {"tabs":[]}.
        if (posTabIndent >= 0)
        {
            if (tabInfoHandler != null)
            {
                // If this script has reference to a .setTabInfo method, determine which approach has been used
                // 1. Variance/newer approach with variable reference gJSONTabs
                int posGJsonTabs = posTabIndent + SET_TAB_INFO_METHOD.length();
                // Compares the text right after ".setTabInfo(" with the variable name; a script
                // that ends before JSONTABS_VAR.length() more characters simply does not match.
                if (scriptContent.startsWith(JSONTABS_VAR, posGJsonTabs))
                {
                    // Newer approach, we need to find the variable first.
                    String gJsonTabsString = "var " + JSONTABS_VAR + " = ";
                    String endOfJson = ";";
                    // The JSON runs from after "var gJSONTabs = " to the first semicolon that
                    // follows. A semicolon inside the JSON would cut it short.
                    posGJsonTabs = scriptContent.indexOf(gJsonTabsString);
                    int posEndOfJson = scriptContent.indexOf(endOfJson, posGJsonTabs);
                    // Also guards a missing declaration, because then posGJsonTabs is -1.
                    if( posGJsonTabs >= 0 && posGJsonTabs < posEndOfJson )
                    {
                        jsonTabInfo = scriptContent.substring(posGJsonTabs + gJsonTabsString.length(), posEndOfJson);
                    }
                }
                else
                {
                    // besides this older approach lies in that JSON stream is injected to the .setTabInfo method 
                    // instead of utilizing a JSON object reference gJSONTabs.                     
                    jsonTabInfo =
                            scriptContent.substring(
                                posTabIndent + SET_TAB_INFO_METHOD.length(),
                                scriptContent.length() - END_OF_SET_TAB_INFO_SCRIPT.length());
                }

                try
                {
                    // Convert the JSON tab info content into IBM native JSON objects
                    if (jsonTabInfo != null && jsonTabInfo.length() > 0)
                    {
                        // Expects an object with a tabs array whose items carry an id. A wrong
                        // shape throws, which the catch below logs.
                        JSONObject objTabInfo = (JSONObject)JSON.parse(jsonTabInfo);
                        // add all tabs to the collection of TabInfoHandler
                        JSONArray tabs = (JSONArray)objTabInfo.get(TABS_FIELD);
                        for (Object tab : tabs)
                        {
                            JSONObject tabObj = (JSONObject)tab;
                            if (tabObj != null)
                            {
                                String tabId = (String)tabObj.get("id");
                                if (tabId != null && tabId.length() > 0)
                                {
                                    // add the tab to the collection in TabInfoHandler
                                    tabInfoHandler.tabIdEncountered(tabId);
                                }
                            }
                        }
                        // set the current tab id selection in TabInfoHandler
                        String currentTabId = (String)objTabInfo.get(CURRENTTABID_FIELD);
                        // Empty or missing current tab ids are ignored, as empty tab ids are
                        // above.
                        if (currentTabId != null && currentTabId.length() > 0)
                        {
                            tabInfoHandler.selectedTabEncountered(currentTabId);
                        }
                    }
                }
                catch (Exception e1)
                {
                    // The whole script text goes into the log message.
                    VM.log(
                        CLASS,
                        2,
                        "failed to parse tab info for:" + scriptContent + " - " + e1.getMessage());
                }
            }
        }
    }
    
    /**
     * Write failures are logged, and parsing continues with the rest of the page.
     */
    private void writeValue(String value)
    {
    	try
        {
            out.write(value);
        }
        catch (IOException exc)
        {
            VM.log(CLASS, 3, "failed to save output: " + exc.getMessage());
        }
    }
                
	/**
	 * Flushes the buffered text, rewriting it for script and style elements. It writes no text for
	 * iframes, then writes the end tag unless it is a br or a view-page iframe. It leaves
	 * currentToken at TOKEN_NONE.
	 */
	public void endElement(String namespaceURI, String sName, String qName) throws SAXException
	{
		// Recomputed from the closing name, because a nested tag may have changed currentToken
		// since the start tag.
		currentToken = lookupToken(qName);
		String characters = null;
		if (this.charactersBuffer.length() > 0)
		{
			characters = this.charactersBuffer.toString();
			this.charactersBuffer.setLength(0);
		}
		
		// Script text gets path rewriting and tab extraction, and style text goes through the CSS
		// handler. Other text is written as it arrived, without XML encoding.
		switch (currentToken)
        {
			case TOKEN_SCRIPT:			
					characters = processScriptContent(characters);
				break;
			case TOKEN_STYLE:
				characters = processInternalStyleSheet(characters);
				break;
			
        }
		
        // Text inside an iframe is not written out.
        if (currentToken != TOKEN_IFRAME)
        {
            if (characters != null)
            {
                writeValue(characters);
            }
        }
        
        // A view-page iframe's start tag was written by saveIframeElement, and its end tag is left
        // out.
        if ((!shouldProcessFrame() || currentToken != TOKEN_IFRAME) && !isBreakLineElement(qName))
        {
            writeTag(sName);
        }
        
        // Makes the next startElement treat the previous token as none, so any text after this end
        // tag is flushed without script rewriting.
        currentToken = TOKEN_NONE;

	}

    /**
     * Writes the end tag using the element's simple name, matching how writeStartTag wrote the
     * opening tag.
     */
    private void writeTag(String sName)
    {
    	try
        {
            out.write(OPEN_ETAG);
            out.write(sName);
            out.write(CLOSE_TAG);
        }
        catch (IOException exc)
        {
            VM.log(CLASS, 3, "failed to save output: " + exc.getMessage());
        }
    }

    private Map<String, ResourceInfo> getResourceList()
    {
        return resources;
    }

    /**
     * Sorts the entries by original path through a TreeMap so the output order is stable, and
     * wraps each entry's own string form in a resources element.
     */
    public String resourceListToString()
    {
        Map<String, ResourceInfo> map = getResourceList();
        Map<String, ResourceInfo> treeMap = new TreeMap<String, ResourceInfo>(map);

        StringBuilder sb = new StringBuilder();
        sb.append("<resources>");

        for (String key : treeMap.keySet())
        {
            ResourceInfo resource = map.get(key);
            sb.append(resource.toString());
        }
        sb.append("</resources>");
        return sb.toString();
    }

    /**
     * Copies in 8 KB blocks until end of stream and closes neither stream. A null stream raises
     * IOException before anything is read.
     */
    public static void copyContent(InputStream is, OutputStream os)
        throws IOException
    {
        if (is == null || os == null)
        {
            throw new IOException("null input/output stream");
        }
        int count = 0;
        int n = 8 * 1024;
        byte[] buffer = new byte[n];

        while (-1 != (count = is.read(buffer)))
        {
            os.write(buffer, 0, count);
        }
    }

    /**
     * Handle a resource URL found on a page
     * @param encounteredURL the URL value found in the element
     * @param baseURL the base URL for the current resource begin processed.
     *        For external CSS files, this is the external CSS URL. For
     *        inline CSS this is the packages main HTML file URL.
     * @return the updated URL which can be used to replace encounteredURL
     */    
    public String resourceEncountered(String encounteredURL, String baseURL) 
    {
        String resolvedUrl = null;
        try
        {
            URI baseUri = new URI(baseURL);
            URI imgUri = baseUri.resolve(correctChars(encounteredURL));
            resolvedUrl = imgUri.toString();
            
        } catch (URISyntaxException use)
        {
            throw new RuntimeException(use.getMessage(), use);
        }
        
        //If this url is in the database then replace the url with the new url. Otherwise leave it as is.
        String newUrl = processResource(new String[] { encounteredURL }, resolvedUrl, TOKEN_IMAGE, false);
        // Wraps the result as a CSS url() value so that the CSS handler can put it in place of the
        // original reference.
        newUrl = fixUrl (baseURL, newUrl);        
        return newUrl;
        
    }
    
    /**
     * Returns url("...") holding the relativized base followed by newURL. The result is null when
     * cssPath is not a valid URI.
     */
    public static String fixUrl(String cssPath, String newURL)
    {
        String ds = "url(\"";
        try
        {
            URI baseUri = new URI(cssPath);
            ds += baseUri.relativize(baseUri).toString() + newURL;
            ds += "\")";
            return ds;
        }
        catch (URISyntaxException e)
        {
            return null;
        }
    }

    /**
     * Example: img\a b.png becomes img/a%20b.png. Null comes back as null.
     */
    private String correctChars(String path)
    {
        if (path == null)
        {
            return null;
        }
        path = path.replace("\\", "/");
        path = path.replace(" ", "%20");

        return path;
    }

    /**
     * Fixed when the class loads, so hashes built from it stay the same for the life of the JVM
     * but change after a restart.
     */
    static private final String timeStamp =
        String.format("%d", Calendar.getInstance().getTimeInMillis());
    
    /**
     * A single cache shared by all handler instances, keyed by fixed download path, so one
     * render's static lookups benefit the next.
     */
    private static final HTMLStaticResourceCache staticResourceCache =
        HTMLStaticResourceCache.getInstance();
}
