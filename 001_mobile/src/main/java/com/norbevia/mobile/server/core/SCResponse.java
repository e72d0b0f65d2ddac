/*
 * Holds one outgoing reply: a content type, an HTTP status, optional headers and message-context
 * properties, and either finished bytes or a list of XML fragments rendered later. The static
 * factories set these fields directly. fromXml and xml2json start a fragment list that
 * addXmlElement can extend, while the path, file, bytes, redirect, HTML, text and exception
 * factories fill responseBytes at once. getResponseBytes renders the fragments on its first call
 * and caches the result, so fragments added after that call are not included. For text/xml it
 * wraps them in a response element carrying the status; for application/json it merges each
 * fragment's JSON members into one object.
 */
package com.norbevia.mobile.server.core;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CompressionHelper;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.common.MobileException;
import com.norbevia.mobile.server.handler.SLHelper;
import com.norbevia.mobile.standardedition.DOM4JUtil;
import com.norbevia.mobile.vm.VM;
import com.ibm.json.java.JSONObject;
import com.ibm.json.xml.XMLToJSONTransformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.xml.sax.SAXException;

public class SCResponse {
	
	/**
	 * Written only when fragments are rendered as text/xml; fromException output does not start
	 * with it.
	 */
	private static final String XML_PREAMBLE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" ;

	private static Class CLASS = SCResponse.class;
	
	/**
	 * Default for direct construction; each factory overwrites it.
	 */
	private String contentType = "text/xml";
	/**
	 * Status attribute of the wrapping response element: "success" from the one-argument fromXml.
	 */
	private String xmlStatus = null;
	/**
	 * Non-null only for responses built by fromXml or xml2json; while it is null, addXmlElement
	 * refuses.
	 */
	private ArrayList<String> xmlElements = null;
	/**
	 * Stays 200 for every factory except fromRedirect, which sets 301.
	 */
	private int httpStatus = 200;
	private boolean clearCAMPassport = false;
	/**
	 * Once set, getResponseBytes returns it unchanged and never renders fragments.
	 */
	private byte[] responseBytes = null;
	/**
	 * Created on the first addHeader; getHeaders returns null if no header was ever added.
	 */
	private Map<String,String> headers = null;
    private boolean m_allowResponseCaching = false;
    private boolean m_forceJSONAsText = false;
    private HashMap<String,String> messageContextPropertiesToSet;

	public String getContentType() {
		return contentType;
	}

    public static void main( String args[] ) {
        String xmlEl = "{s2: {inbox:true}}" ;

        try {
            JSONObject json = JSONObject.parse(xmlEl);
            String result = json.toString();
            System.out.println(result);
            result = result.substring(1, result.length()-1);

        }catch( IOException e ) {
            e.printStackTrace();
        }
    }

	/**
	 * Returns null when there are no cached bytes and the content type is neither text/xml nor
	 * application/json, or when no fragment list exists.
	 */
	public byte[] getResponseBytes() throws CMException {
		if (responseBytes!=null) {
			return responseBytes;
		}
		if (xmlElements!=null) {
			if (contentType.equals("text/xml")) {
				try {
				//
				// create the byte array
				//
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				OutputStreamWriter out = new OutputStreamWriter(baos, "UTF-8");
				out.write(XML_PREAMBLE);
				out.write(SLHelper.openTag("response", "status", xmlStatus));
				// Null fragments are skipped; the rest are written in the order they were added.
				for (int i=0; i<xmlElements.size(); i++) {
					if (xmlElements.get(i)!=null) {
						out.write(xmlElements.get(i));
					}
				}
				out.write(SLHelper.closeTag("response"));
				out.flush();
				
				responseBytes = baos.toByteArray();
				}
				catch (UnsupportedEncodingException ex) {
					throw new CMException(1160, ex);
				}
				catch (IOException ex) {
					throw new CMException(1160, ex);
				}
			} else if (contentType.equals( "application/json" )) {
				try {
					//
					// create the byte array
					//
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					OutputStreamWriter out = new OutputStreamWriter(baos, "UTF-8");
					out.write("{");
					boolean first = true;
					for (int i=0; i<xmlElements.size(); i++) {
						if (xmlElements.get(i)!=null) {
							String xmlEl = xmlElements.get(i);
							String result;
							// A fragment not starting with "<xml" is wrapped in a synthetic <xml>
							// root, so that several sibling elements parse as one document; the
							// transformer output then loses its first seven characters and its
							// last one.
							if (!xmlEl.startsWith("<xml")) {
								xmlEl = "<xml>" + xmlEl + "</xml>" ;
								result = XMLToJSONTransformer.transform( new ByteArrayInputStream(xmlEl.getBytes("UTF-8")) );
								result = result.substring(7, result.length()-1);
							}
							else{
								result = XMLToJSONTransformer.transform( new ByteArrayInputStream(xmlEl.getBytes("UTF-8")) );
							}

							// Drops the first and last characters of the converted text, leaving
							// only its members, so each fragment can be spliced into the single
							// object opened and closed around this loop.
							result = result.substring(1, result.length()-1);
							// Empty results are skipped, and first decides whether a comma is
							// needed: fragments giving members a and b produce {a,b}.
							if ( result.length() > 0 ){
								if (!first){
									out.write(",");
								}
								out.write(result);
								first = false;
							}
						}
					}
					out.write("}");
					out.flush();

					responseBytes = baos.toByteArray();
				}
				catch (SAXException ex) {
					throw new CMException(1160, ex);
				}
				catch (UnsupportedEncodingException ex) {
					throw new CMException(1160, ex);
				}
				catch (IOException ex) {
					throw new CMException(1160, ex);
				}

			}
		}
		return responseBytes;
	}
	
	public void setClearCAMPassport(boolean clearCAMPassport) {
		this.clearCAMPassport = clearCAMPassport;
	}
	
	public boolean getClearCAMPassport() {
		return clearCAMPassport;
	}
	
	
	public void addHeader(String header, String value) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		// A second value for the same header name replaces the first.
		headers.put(header, value);
	}
	
	public Map<String, String> getHeaders() {
		return headers;
	}
	
	public boolean canAddXmlElements() {
		// A fromBytes response with type text/xml still answers false, because it has no fragment
		// list.
		return (contentType.equals("text/xml") || contentType.equals("application/json")  )
			     && (xmlElements!=null);
	}
	
	public void addXmlElement(String xml) throws CMException {
		if (!canAddXmlElements()) {
			throw new CMException(1160, "can't add elements");
		}
		xmlElements.add(xml);
	}
	
	public final int getHttpStatus() {
		return httpStatus;
	}

    public void setMessageContextProperty( String name, String value ) {
        if( messageContextPropertiesToSet == null ) {
            messageContextPropertiesToSet = new HashMap<String,String>();
        }
        // Created lazily, and a repeated name replaces the earlier value; the getter returns null
        // when nothing was set, otherwise the map's live entry set.
        messageContextPropertiesToSet.put( name, value );
    }

    public Set<Map.Entry<String, String>> getMessageContextProperties() {
        return messageContextPropertiesToSet == null ? null : messageContextPropertiesToSet.entrySet();
    }
	/*********************** STATIC FACTORY METHODS ***************************/
	
	//
	// The path is already fully qualified.  Just open it and read it
	//
	public static SCResponse fromPath(String path, String mimeType, IPersistenceStore tmpStore) throws CMException {
		// Reads the whole stream into memory in 32 KB chunks; a missing entry or a read error
		// becomes CMException, while a failure on close is only logged.
		InputStream inStream = null;
		SCResponse response = new SCResponse();
		response.contentType = mimeType;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buff = new byte[32768];
			inStream = tmpStore.get(path);
			if (inStream==null) {
				throw new CMException(1134, path);
			}
			int count;
			while ((count=inStream.read(buff))>0) {
				baos.write(buff, 0, count);
			}
			response.responseBytes = baos.toByteArray();
		}
		catch (IOException ex) {
			String details = "failed to read file: " + ex.toString();
			VM.log(CLASS, 3, details);
			throw new CMException(1134, details);
		}
		finally {
			if (inStream!=null) {
				try {
					inStream.close();
				}
				catch (IOException ioe) {
					String details = "problem closing path: " + path;
					VM.log(CLASS, 3, details);
				}
			}
		}
		return response;
	}
	
	public static SCResponse fromRedirect(String url, String mimeType) throws CMException {
		// Content type defaults to text/html; the body is the URL in the platform default charset,
		// sent with status 301 and a Location header.
		SCResponse resp = new SCResponse();
		if(mimeType == null){
			resp.contentType = "text/html";
		}
		else resp.contentType = mimeType;
		resp.responseBytes = url.getBytes();
		resp.httpStatus = 301;
		resp.addHeader("Location", url);
		return resp;
	}
	
	public static SCResponse fromXml(String xml) throws CMException {
		// Uses "success" as the status attribute.
		return fromXml("success", xml);
	}
	
	public static SCResponse fromXml(String status, String xml) {
		SCResponse response = new SCResponse();
		response.contentType = "text/xml";
		response.xmlStatus = status;
		// Starts a mutable list holding this one fragment, which addXmlElement can extend until
		// the bytes are first rendered.
		response.xmlElements = new ArrayList<String>();
		response.xmlElements.add(xml);
		
		return response;
	}

	public static SCResponse xml2json(String xml, boolean stripNamespaces) throws CMException {
		try {
			SCResponse resp ;
			// A parse failure is logged with the XML and rethrown, then, like any other exception,
			// wrapped in CMException below; only the content type changes here, so the JSON
			// conversion itself happens in getResponseBytes.
			if (stripNamespaces) {
				// DOM4J filtering for namespace attributes
				try {
					Element el = DOM4JUtil.read( xml );
					resp = fromXml( DOM4JUtil.compactPrint( el, true ) );
				} catch ( DocumentException de ) {
					VM.log(CLASS, 3, "Error parsing xml: " + xml );
					throw de ;
				}
			}
			else {
				resp = fromXml(xml);
			}
			resp.contentType = "application/json";
			return resp ;
		} catch ( Exception je ) {
			throw new CMException(1160, je);
		}
	}

	/**
	 * like above but takes DOM4J Element as input and filters namespace attributes (see DOM4JUtil.compactPrint)
	 * @param node the element to convert
	 * @throws CMException
	 */
	public static SCResponse xml2json(Element node) throws CMException {
		try {
			// Same as the namespace-stripping branch above, but skips parsing because the element
			// is already a tree.
			SCResponse resp = fromXml( DOM4JUtil.compactPrint( node, true ) );
			resp.contentType = "application/json";
			return resp ;
		} catch ( Exception je ) {
			throw new CMException(1160, je);
		}
	}

	public static SCResponse fromFile(File file, String mimeType) throws CMException {
		FileInputStream inStream = null;
		try {
			// Allocates a buffer the size of the file and fills it with a single read call before
			// handing it to fromBytes; a failure on close is only logged.
			byte[] buff = new byte[(int)file.length()];
			inStream = new FileInputStream(file);
			inStream.read(buff);
			return fromBytes(buff, mimeType);
		}
		catch (IOException ex) {
			String details = "failed to read file: " + ex.toString();
			VM.log(CLASS, 3, details);
			throw new CMException(1134, details);
		}
		finally {
			if (inStream!=null) {
				try {
					inStream.close();
				}
				catch (IOException ioe) {
					String details = "problem closing file: " + file.getName();
					VM.log(CLASS, 3, details);
				}
			}
		}
	}
	
	public static SCResponse fromBytes(byte[] buff, String mimeType) throws CMException {
		// Stores the caller's array itself, so later changes to that array show up in the
		// response.
		SCResponse resp = new SCResponse();
		resp.contentType = mimeType;
		resp.responseBytes = buff;
		return resp;
	}
	
	
	/**
	 * Never throws: it builds a failure document with code, params, message and details, leaves
	 * the HTTP status at 200, and, if writing fails, returns a text/xml response whose bytes are
	 * null.
	 */
	public static SCResponse fromException(Exception exception) {
		SCResponse response = new SCResponse();
		try {
			response.contentType = "text/xml";
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStreamWriter out = new OutputStreamWriter(baos, "UTF8");
			
			out.write(SLHelper.openTag("response", "status", "failure"));
			
			out.write(SLHelper.openTag("error"));
			
			String[] errorParams = null;
			
			int code;
			// Only a MobileException supplies its own code and params; any other exception gets
			// code 1000 and no params.
			if (exception instanceof MobileException) {
				MobileException cme = (MobileException)exception;
				code = cme.getErrorCode();
				errorParams = cme.getErrorParams();
			}
			else {
				code = 1000;
			}
			
			out.write(SLHelper.openTag("code"));
			out.write(Integer.toString(code));
			out.write(SLHelper.closeTag("code"));
			
			// Each param is XML-encoded into its own element, in array order.
			if ((errorParams!=null)&&(errorParams.length>0)) {
				for (int i=0; i<errorParams.length; i++) {
					out.write(SLHelper.openTag("param"));
					out.write(SLHelper.encodeXml(errorParams[i]));
					out.write(SLHelper.closeTag("param"));
				}
			}
			
			out.write(SLHelper.openTag("message"));
			// The message is XML-encoded, while the full toString goes into the CDATA block below
			// unencoded.
			out.write(SLHelper.encodeXml(exception.getMessage()));
			out.write(SLHelper.closeTag("message"));
			
			out.write(SLHelper.openTag("details"));
			out.write("<![CDATA["); // we don't want to encode this, so use a CDATA block
			out.write(exception.toString());
			out.write("]]>");
			out.write(SLHelper.closeTag("details"));
			
			out.write(SLHelper.closeTag("error"));
			
			out.write(SLHelper.closeTag("response"));

			out.flush();
			
			response.responseBytes = baos.toByteArray();
		}
		catch (UnsupportedEncodingException ex) {
			VM.log(CLASS, 3, "failed to create failure response: " + ex.toString());
		}
		catch (IOException ex) {
			VM.log(CLASS, 3, "failed to create failure response: " + ex.toString());
		}
		return response;
	}

	public static SCResponse fromHtml(byte[] result) throws CMException {
		SCResponse response = new SCResponse();
		response.contentType = "text/html";
		// Stores the given array as is, with no copy and no charset conversion.
		response.responseBytes = result;
		return response;
	}

	public static SCResponse fromHtml(String result) throws CMException {
		SCResponse response = new SCResponse();
		response.contentType = "text/html";
		try {
			// The string form encodes as UTF-8; an encoding failure becomes CMException.
			response.responseBytes = result.getBytes("UTF-8");
		} catch (UnsupportedEncodingException use) {
			throw new CMException(1135, use);
		}
		return response;
	}

	public static byte[] compress(String s) throws IOException {
		// Encodes the string as UTF-8 and passes the bytes to CompressionHelper.compress.
		return CompressionHelper.compress(s.getBytes("UTF-8"));
	}

	public static SCResponse fromText(String result) throws CMException {
		try {
			SCResponse response = new SCResponse();
			// The content type is set to exactly the string "plain/text"; the body is the text
			// encoded as UTF-8.
			response.contentType = "plain/text";
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStreamWriter out = new OutputStreamWriter(baos, "UTF8");

			out.write( result);
			out.flush();

			response.responseBytes = baos.toByteArray();

			return response;

		} catch (UnsupportedEncodingException ex) {
			throw new CMException(1160, ex);
		}
		catch (IOException ex) {
			throw new CMException(1160, ex);
		}
	}

    /**
     * Stored for whoever sends the response; getResponseBytes does not read it.
     */
    public void setAllowResponseCaching(boolean allowResponseCaching){
        m_allowResponseCaching = allowResponseCaching;
    }

    public boolean isAllowResponseCaching(){
        return m_allowResponseCaching;
    }

    public boolean isForceJSONAsText() {
        return m_forceJSONAsText;
    }

    /**
     * Stored only; the JSON rendering in getResponseBytes does not consult it.
     */
    public void setForceJSONAsText( boolean force ) {
        m_forceJSONAsText = force;
    }
}
