/*
 * Rewrites an HTML prompt page while TagSoup parses it. Each start tag is written back out with
 * its link, script, img, iframe or form URL rewritten to a path relative to the web root or to a
 * gateway placeholder. Text is buffered in charactersBuffer until the next start or end tag, then
 * written XML-encoded or, inside script, with its web-root and gateway literals rewritten. After a
 * head tag opens, meta tags from reportMeta are injected. Output goes to out, which discards
 * everything until setOutStreamWriter supplies a real writer, so call that before doParse. doParse
 * must run before any callback, because it creates the buffer.
 */
package com.norbevia.mobile.server.html;

import com.norbevia.mobile.common.CMPathHelper;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.common.CMUrlHelper2;
import com.norbevia.mobile.html.C8UrlHelper;
import com.norbevia.mobile.html.IC8UrlHelper;
import com.norbevia.mobile.server.tabs.TabInfoHandler;
import com.norbevia.mobile.server.util.IResourceHandler;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.ccil.cowan.tagsoup.AutoDetector;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler, driven by TagSoup, that rewrites the resource URLs of a
 * prompt page so that they point relative to the web root.
 */
public class HTMLPromptPageHandler extends DefaultHandler implements IResourceHandler{
	private static final Class<HTMLPromptPageHandler> CLASS = HTMLPromptPageHandler.class;
	/**
	 * Public, static and not final, so any change applies to every instance; it is the relative
	 * prefix written in place of the web content directory.
	 */
	public static String REL_PATH_TO_WEBROOT = "..";

	// element tokens returned by lookupToken
	private static final int LINK_TOKEN = 1;
	private static final int SCRIPT_TOKEN = 2;
	private static final int IMG_TOKEN = 3;
	private static final int IFRAME_TOKEN = 4;
	private static final int INPUT_TOKEN = 5;
	private static final int FORM_TOKEN = 6;

	/**
	 * Token of the most recently started element, reset to 0 by each end tag; startElement reads
	 * it before overwriting it to decide how to flush buffered text.
	 */
	private int currentToken;
	private OutputStreamWriter out;
	private final String gatewayURL;
	private final String webcontentDir;
	private final String dispatcherContext;
        private final IC8UrlHelper urlHelper;
	private final Map<String, String> reportMeta;
	/**
	 * Text collected by characters between tags; created by doParse and emptied whenever it is
	 * flushed or dropped.
	 */
	private StringBuilder charactersBuffer;
	private final boolean isWebApp;;
	

	/**
	 * 
	 * @param gatewayURL
	 * @param dispatcherURL
	 * @param reportMeta    map of key-value pairs for inserting in metadata
	 * @param isWebApp      indicates whether the resources are being requested from a Web Application
	 */
	public HTMLPromptPageHandler(String gatewayURL, String dispatcherURL, Map<String, String> reportMeta, boolean isWebApp) {
        this.gatewayURL = gatewayURL;
	// Web root derived from the gateway URL; paths starting with it are later turned into
	// REL_PATH_TO_WEBROOT-relative ones.
	this.webcontentDir = CMUrlHelper2.getWebRoot(gatewayURL);
	this.urlHelper = new C8UrlHelper(gatewayURL, dispatcherURL);
	this.dispatcherContext = urlHelper.getDispatcherContext();
	this.reportMeta = reportMeta;
	this.isWebApp = isWebApp;
	try {
		// Default sink is a UTF-8 writer over NullOutputStream, so output is discarded until
		// setOutStreamWriter replaces it.
		this.out = new OutputStreamWriter(new BufferedOutputStream(new NullOutputStream()), "UTF-8");
	} catch (UnsupportedEncodingException e) {
		VM.log(CLASS, 3,
				"caught unsupported enocding exception: " + e.getMessage());
	}
	}

	/**
	 * Rewrites the URL held in the attribute at the given index.
	 */
	private String processToken(int token, Attributes attrs, int possibleUrl){
		String originalPath = attrs.getValue(possibleUrl);
		
    // A reference ending in the mobile interface script is redirected to a fixed relative copy
    // before normal resolution.
    if (originalPath.endsWith("mobileService/mobile_interface.js")){
      originalPath = "../m/js/mobile_interface.js";
    }

    // The same path is passed as both the original and the download path.
    String newLink = processResource(originalPath, originalPath, token,false);
    
		return newLink;
	}

	/**
	 * Resolves a resource path against the gateway or the web content directory.
	 * 
	 * @param originalPath
	 * @param downloadPath
	 * @param resourceType
	 * @param retainOriginalPath
	 * @return the resolved path
	 */
	public String processResource(String originalPath,String downloadPath, int resourceType,boolean retainOriginalPath) {
		// Backslashes become forward slashes so backslash-separated paths match the prefix tests
		// below.
		originalPath = originalPath.replace("\\", "/");
		downloadPath = downloadPath.replace("\\", "/");
                // Set by removeUpLevels when the path began with an up-level, which forces it
                // under the web content directory below even if it starts with a slash.
                boolean[] upLevelAtStart = {false};
                downloadPath = urlHelper.handleDispatcherContext(downloadPath);
		
		// squash out any up-levels following rest of processing in order to
		// facilitate keeping track of out-of-root resources 
		downloadPath = C8UrlHelper.removeUpLevels(downloadPath,upLevelAtStart);
		String dispatcherPath = urlHelper.getDispatcherPath();
		
		// Three cases: a path under the dispatcher path is re-based onto the gateway URL, with its
		// web content URL part swapped for the web content directory; a relative path, or one that
		// had a leading up-level, is joined to the web content directory (with webcontentDir /web,
		// images/a.png gives /web/images/a.png); anything else, such as http or https URLs and
		// root-relative paths, is returned as is.
		if (downloadPath.startsWith(dispatcherPath)) {
                        String webContentURL = urlHelper.getGatewayWebContentURL();
                        String shortenedGatewayURL = gatewayURL.replace(webContentURL, webcontentDir + "/");
			downloadPath = CMPathHelper.slashSafeAppend(shortenedGatewayURL, downloadPath.substring(dispatcherPath.length()));
		} else if (!downloadPath.startsWith("http") && (!downloadPath.startsWith("/") || upLevelAtStart[0])) { 
			downloadPath = CMPathHelper.slashSafeAppend(webcontentDir, downloadPath); 
		}
		return downloadPath;
	}

	/**
	 * Parses the page with TagSoup, reading the input as UTF-8.
	 */
	@Override
	public void doParse(InputStream inputStream,
			TabInfoHandler selectedTabHandler) throws SAXException, IOException {
		try {
			Parser parser = new Parser();
			charactersBuffer = new StringBuilder();
			// The auto-detector forces the page to be read as UTF-8 whatever charset it declares,
			// falling back to the platform default reader only if UTF-8 is unsupported.
			parser.setProperty("http://www.ccil.org/~cowan/tagsoup/properties/auto-detector",
					new AutoDetector() {
						public Reader autoDetectingReader(InputStream i) {
							try {
								return new InputStreamReader(i, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								return new InputStreamReader(i);
							}
						}
					});
			parser.setContentHandler(this);
			parser.parse(new InputSource(inputStream));
		} catch (SAXException sax) {
			throw sax;
		} catch (IOException io) {
			throw io;
		} catch (Throwable ex) {
			VM.log(CLASS, 3, "parser failure", ex);
			throw new RuntimeException(ex.toString(), ex);
		}
	}
	
	/**
	 * SAX handler start element.
	 */
	public void startElement(String namespaceURI, String sName, // simple name
			String qName, // qualified name
			Attributes attrs) throws SAXParseException {
		// currentToken still names the last opened element unless an end tag has reset it to 0, so
		// buffered text is attributed to that element.
		int previousToken = currentToken;
		currentToken = lookupToken(qName);
		String newURL = null;
		String attName = null;
		
		// check for buffered data to dump to output
		if(charactersBuffer.length() > 0  && previousToken != IFRAME_TOKEN){
			String characters = charactersBuffer.toString();
			charactersBuffer.setLength(0);
			// Script bodies get their literals rewritten; all other text is XML-encoded.
			if (previousToken == SCRIPT_TOKEN) {
				characters = processScriptContent(characters);
			} else {
				characters = XMLHelper.encodeXml(characters);
			}
			if(characters != null){
				writeValue(characters);
			}
		}
		
		switch (currentToken) {
		case LINK_TOKEN: {
			int index = attrs.getIndex("href");
			if (  index != -1) {
				newURL = processToken(LINK_TOKEN, attrs, index);
				attName = "href";
			}
			break;
		}
		// Script and img fall into the same category
		case SCRIPT_TOKEN:
			// Fall through
		case IMG_TOKEN: {
			int index = attrs.getIndex("src");
			if ( index != -1) {
				newURL = processToken(currentToken, attrs,
						index);
				attName = "src";
			}
			break;

		}
		case IFRAME_TOKEN: {
			int index = attrs.getIndex("src");
			if ( index != -1) {
				// The dispatcher context in the iframe src is replaced by the web content
				// directory, which the check after the switch then turns into a relative path.
				String mycognosUrl = replaceDispContextWithGatewayWebContent(attrs.getValue(index));
	    		newURL = mycognosUrl;
				attName = "src";
			}
			break;
		}
		case FORM_TOKEN: {
			String actionValue = attrs.getValue("action");
			if (actionValue != null) {
				// Only actions containing the dispatcher path are rewritten; attName is still set
				// otherwise, but with newURL null writeStartTag keeps the original value.
				if (actionValue.indexOf(urlHelper.getDispatcherPath())!=-1){
					String relativeGatewayPath;
					// In a web app the dispatcher path becomes REL_PATH_TO_WEBROOT plus the part
					// of the gateway URL after its web content URL; otherwise it becomes a
					// placeholder that HTMLTokenizer.getPageTokenReplacements maps to a value.
					if (isWebApp) {
						// Adjust path to root depending on gateway
						relativeGatewayPath = REL_PATH_TO_WEBROOT + "/" +
								gatewayURL.substring(urlHelper.getGatewayWebContentURL().length());
						newURL = actionValue.replace(urlHelper.getDispatcherPath(),relativeGatewayPath);
					}
					else {
						relativeGatewayPath = HTMLTokenizer.REL_GATEWAYPATH_TOKEN;
						newURL = actionValue.replace(urlHelper.getDispatcherPath(),relativeGatewayPath);
					}
				}
				attName = "action";
			}
			break;
		}
		default:
			break;
		}
		
		// Paths resolved under the web content directory are made relative: with webcontentDir
		// /web, /web/skins/a.css becomes ../skins/a.css.
		if(newURL != null && newURL.startsWith(webcontentDir)) {
    	    newURL = REL_PATH_TO_WEBROOT + newURL.substring(webcontentDir.length());			
		}
		
		// write the start tag and new attribute value if needed.
		writeStartTag(sName, attrs, attName, newURL);
		// check if we have stuff to output.
		String injection = tagEncountered(qName);
		if(injection != null){
			writeValue(injection);
		}
	}
	
	
	/**
	 * Returns meta tags for the head element only, and null for other tags or when reportMeta is
	 * null or empty, in which case the ViewerPrompt meta is not added either.
	 */
	public String tagEncountered(String tag) {
		if(tag.equalsIgnoreCase("head")){
			// output anything we have
			if(reportMeta == null || reportMeta.size() == 0){
				return null;
			}
			StringBuilder builder = new StringBuilder();
			Iterator<String> it = reportMeta.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				String val = reportMeta.get(key);
				// Entries with an empty key or value are skipped; the rest are HTML-escaped into
				// name and content attributes.
				if ("".equals(key+"") || "".equals(val+"")){
					continue;
				}
				builder.append("<meta name=\"" + StringEscapeUtils.escapeHtml(key) + "\" " +
				"content=\"" + StringEscapeUtils.escapeHtml(val) + "\" />");
			}
			
			builder.append("<meta name=\"ViewerPrompt\" content=\"true\" />");
			
			return builder.toString();
			
		}
		return null;
	}
	
	private void writeStartTag(String sName, Attributes attrs, String att, String newAttValue){
		try {
			out.write("<");
			out.write(sName);
    		
			int attrCount = attrs.getLength();
			if (attrCount > 0) {
				for (int i = 0; i < attrCount; i++) {
					// Falls back to the qualified name when the parser gives no local name.
					String attName = attrs.getLocalName(i).length() == 0 ? attrs
							.getQName(i) : attrs.getLocalName(i);

					String attValue = attrs.getValue(i);
					// Only the attribute named att is replaced, and only when a new value exists;
					// every value, replaced or not, is XML-encoded.
					if(att != null && newAttValue != null && att.equals(attName)){
						attValue = newAttValue;
					}
					attName = " " + attName;
					
					attValue = "=\"" + XMLHelper.encodeXml(attValue) + "\"";
					out.write(attName);
					out.write(attValue);
				}
			}
			String closeTag = ">";

			// Elements accepted by isBreakLineElement are self-closed here, and endElement then
			// writes no closing tag for them.
			if (HTMLResourceHandler.isBreakLineElement(sName)) {
				closeTag = "/>";
			} 
			out.write(closeTag);
		} catch (IOException e) {
			VM.log(CLASS, 3, "failed to save output: " + e.getMessage());
		}
	}

	
	public void characters (char ch[], int start, int length)
	throws org.xml.sax.SAXException {
		// Text may arrive in several chunks, so it is accumulated until the next tag.
		charactersBuffer.append(new String(ch, start, length));
	}
	
	private void writeValue(String value){
		try {
			out.write(value);
		} catch (IOException e) {
			VM.log(CLASS, 3, "failed to save output: " + e.getMessage());
		}
	}
	
	public void endElement (String namespaceURI, String sName, // simple name
			String qName) // qualified name
	throws SAXException {
		// The end tag's own token decides how the buffered text is treated.
		currentToken = lookupToken(qName);
		String characters = null;
		if (charactersBuffer.length() > 0) {
			characters = charactersBuffer.toString();
			charactersBuffer.setLength(0);
		}

		switch (currentToken) {
		case SCRIPT_TOKEN: {
			characters = processScriptContent(characters);
			break;
		}
		default:
			characters = XMLHelper.encodeXml(characters);
			break;
		}

		// Text directly inside an iframe is dropped.
		if(currentToken != IFRAME_TOKEN && characters != null){
			writeValue(characters);
		}

		if (!HTMLResourceHandler.isBreakLineElement(qName)) {
			writeTag(sName);
		}
		// Reset so text after this end tag is not treated as belonging to the closed element.
		currentToken = 0;
	}
	
	

	private void writeTag(String sName){
		try {
			out.write("</");
			out.write(sName);
			out.write(">");
		} catch (IOException e) {
			VM.log(CLASS, 3, "failed to save output: " + e.getMessage());
		}
		
	}
	
	/**
	 * Rewrites web-root, gateway and skin literals in script text; null passes through unchanged.
	 */
	private String processScriptContent(String content) {
		String returnValue = content;
				
		// first make sure that there is some content
		if (returnValue != null) {
			
			// look for these constants and replace everything with a 
			// relative path to the web root
			// sWebContentRoot = / p_sWebContentURI =
			String webRootMatcher = "(sWebContentRoot = |p_sWebContentURI=)\"(" + dispatcherContext + "|" + webcontentDir+ ")\"" ;
			// Values equal to the dispatcher context or web content directory become
			// REL_PATH_TO_WEBROOT, while $1 keeps the matched assignment prefix.
			returnValue = CMStringHelper2.replace(returnValue, webRootMatcher, "$1\"" + REL_PATH_TO_WEBROOT + "\"");
			
			// look for
			// "sGateway = "
			webRootMatcher = "(sGateway = )\"" + gatewayURL + "\"" ;
			// The gateway literal becomes a relative path in a web app, otherwise the
			// GATEWAYPATH_TOKEN placeholder.
			if (isWebApp) {
				returnValue = CMStringHelper2.replace(returnValue, webRootMatcher, "$1\"" + REL_PATH_TO_WEBROOT + "/" + gatewayURL.substring(urlHelper.getGatewayWebContentURL().length()) + "\"");
			}
			else {
				returnValue = CMStringHelper2.replace(returnValue, webRootMatcher, "$1\"" + HTMLTokenizer.GATEWAYPATH_TOKEN + "\"");
			}


			// sSkin = 
			// sBrandImages = \"(dispatcherContext|webcontentDir)/
			// p_sSkinFolder=\"(dispatcherContext|webcontentDir)/
			// (also matches - src =\"(dispatcherContext|webcontentDir)/
			webRootMatcher = "(sSkin = |sBrandImages = |p_sSkinFolder=|src =)\"(" + dispatcherContext + "|" + webcontentDir+ ")/";
			// Only the leading root of these paths is swapped and the rest kept: with
			// webcontentDir /web, sSkin = "/web/skins becomes sSkin = "../skins.
			returnValue = CMStringHelper2.replace(returnValue, webRootMatcher, "$1\"" + REL_PATH_TO_WEBROOT + "/");
			
			// replace the dispatcher path given as the second argument to CNorbeviaViewer()
			// CNorbeviaViewer( "ceb", "/ibmcognos/isapi" ));

			if (returnValue != null) {
				String cNorbeviaViewerMatcher = "CNorbeviaViewer(\"";
				int posCNorbeviaViewer = returnValue.indexOf(cNorbeviaViewerMatcher);
				// The indexOf test is a cheap check before the case-insensitive pattern is
				// compiled.
				if (posCNorbeviaViewer > -1) {
					// Only the first CNorbeviaViewer call whose second argument is the dispatcher
					// path is rewritten; the first argument must be letters or underscores.
					String searchText = "CNorbeviaViewer\\(\"([a-zA-Z_]+)\", \"" + urlHelper.getDispatcherPath() + "\"\\)";
					Pattern pattern = Pattern.compile(searchText,(Pattern.CASE_INSENSITIVE));
					Matcher matcher = pattern.matcher(returnValue);
					if (matcher.find() && matcher.groupCount() == 1) {
						String sId = matcher.group(1).trim();
						String relativeGatewayPath;
						if (isWebApp) {
							relativeGatewayPath = REL_PATH_TO_WEBROOT + "/" +
									gatewayURL.substring(urlHelper.getGatewayWebContentURL().length());
						}
						else {
							relativeGatewayPath = HTMLTokenizer.REL_GATEWAYPATH_TOKEN;
						}
						String newText = "CNorbeviaViewer(\"" + sId + "\", \"" + relativeGatewayPath + "\")";
						// replaceFirst leaves any later matching calls unchanged.
						returnValue = matcher.replaceFirst(newText);
					}
				}
			}
		
			
		}
		return returnValue;
	}

	private String replaceDispContextWithGatewayWebContent(String returnValue) {
		int posWebcontentDir = returnValue.indexOf(urlHelper.getDispatcherContext());
		if (posWebcontentDir > -1) {		
			// The dispatcher context and any slashes after it become webcontentDir plus one slash,
			// so with /web, context//x.html becomes /web/x.html.
			returnValue = CMStringHelper2.replace(returnValue, "(" + urlHelper.getDispatcherContext() + "[/]*)", webcontentDir + "/");
		}
		return returnValue;
	}
	
	

	/**
	 * get element enumerated value
	 */
	private int lookupToken(String s) {
		// Matching is case-insensitive; unrecognized names give 0, which no switch case handles.
		s = s.toLowerCase();

		if (s.compareTo("link") == 0)
			return LINK_TOKEN;
		if (s.compareTo("script") == 0)
			return SCRIPT_TOKEN;
		if (s.compareTo("iframe") == 0)
			return IFRAME_TOKEN;
		if (s.compareTo("input") == 0)
			return INPUT_TOKEN;
		if (s.compareTo("form") == 0)
			return FORM_TOKEN;
		if (s.compareTo("img") == 0)
			return IMG_TOKEN;

		return 0;
	}
	
	public String resourceEncountered(String encountedURL,String baseURL){
		return null;
	}
	
	public void setOutStreamWriter(OutputStreamWriter out){
		this.out = out;
	}

	
	 /**
	  * Swallows every byte written; it is the default target of out.
	  */
	 protected class NullOutputStream extends OutputStream {
	        @Override
		public void write(byte[] b) throws IOException {
	        }
	        
	        @Override
		public void write(byte[] b, int off, int len) throws IOException {
	        }
	        
	        @Override
		public void write(int b) throws IOException {
	        }
	        
	    }
}
