/*
 * Wraps one incoming bus envelope as a request object. The constructor reads the form fields,
 * renaming password fields, and builds a cookie jar. After that, every parameter lookup checks
 * setStringParameter overrides first and the form fields second. The typed getters (string, int,
 * boolean, image type, location, method, body) all go through that one lookup. The path accessors
 * parse the PATH_INFO environment variable once and keep the result in pathInfo. The response and
 * downstream-header helpers take the request envelope's header, either by copying it or by handing
 * it on to a new envelope.
 */
package com.norbevia.mobile.server.core;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.location.Location;
import com.norbevia.mobile.server.bus.CookieJar;
import com.norbevia.mobile.vm.VM;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class SCRequest implements ISCRequest {
	
	/**
	 * Replacement suffix used by getFormFieldValues, so a password field must be looked up by its
	 * renamed name: a form field "userpassword" is found as "userpazzword".
	 */
	private static final String PAZZWORD = "pazzword";
	private static final String PASSWORD = "password";

	/**
	 * Each constant's number is its index into the array built by getPathInfo; that array is sized
	 * by values().length, which gives five slots, so index 4 is in range.
	 */
	public enum PathVars { 
		PATHPARAM_FORMAT(0),		// extension after the last '.'
		PATHPARAM_MIMETYPE(1),		// mime type derived from the format
		PATHPARAM_PATH(2),			// path without the extension
		PATHPARAMS_COUNT(3),
		PATHPARAMS_FULLPATH(4);		// path after the service name, including the extension

		private int type;

		PathVars(int type) {
			this.type = type;
		}

		public int getParamType() {
			return type;
		}
	};

	/**
	 * Passed as the source class to every VM.log call in this class.
	 */
	private static Class CLASS = SCRequest.class;
	
	private final BIBusEnvelope requestEnvelope;
	private final List formFieldValues;
	private final CookieJar cookies;
	/**
	 * Values stored by setStringParameter; getValue returns them ahead of any form field, and
	 * getParameters lets them replace form values of the same name; being a Hashtable, a null key
	 * or value throws NullPointerException.
	 */
	private final Hashtable overrides = new Hashtable();
	
	/**
	 * Filled on the first getPathInfo call and returned unchanged afterwards, so format, mime type
	 * and path all come from the same single parse.
	 */
	private String[] pathInfo = null;
	private SCUserSession m_session;
	private MessageContext m_context;
	
	
	public SCRequest(BIBusEnvelope requestEnvelope, IMobileDatabase database) throws CMException {
		this(null, requestEnvelope, database);
	}
	/**
	 * Form fields are read and renamed here, once, so every later lookup sees only the renamed
	 * names; the two-argument constructor passes a null context, which getMessageContext then
	 * returns.
	 */
	public SCRequest(MessageContext context, BIBusEnvelope requestEnvelope, IMobileDatabase database) throws CMException {
		this.requestEnvelope = requestEnvelope;
		formFieldValues = getFormFieldValues(requestEnvelope);
		cookies = createCookieJar(requestEnvelope, database);
		this.m_context = context;
	}
	
	/**
	 * Called from the constructor, so a subclass override runs before that subclass's own field
	 * initialisers.
	 */
	protected CookieJar createCookieJar( BIBusEnvelope requestEnvelope, IMobileDatabase database ) throws CMException {
		return new CookieJar(requestEnvelope, database);
	}
	
	@Override
	public SCUserSession getSession() {
		return m_session;
	}
	
	@Override
	public void setSession(SCUserSession session) {
		this.m_session = session;
	}
	
	/**
	 * Renames the pairs the envelope returns and hands back that same list; for example
	 * "newpassword" becomes "newpazzword", and a name that is exactly "password" becomes
	 * "pazzword".
	 */
	protected List getFormFieldValues(BIBusEnvelope requestEnvelope) {
		//
		// Fields whose names end in "password" are renamed to end in "pazzword".
		//
		List<NameValuePair> fieldValues = requestEnvelope.getFormFieldValues();
		for (NameValuePair nvp : fieldValues) {
			String name = nvp.getName();
			if(name.endsWith(PASSWORD)) {
				// Cuts the eight-character suffix off the end and appends the replacement of the
				// same length.
				nvp.setName(name.substring(0, name.length() - PASSWORD.length()) + PAZZWORD);
			}
		}
		return fieldValues;
	}
	
	@Override
	public CookieJar getCookies() {
		return cookies;
	}
	
	@Override
	public Hashtable<String, String> getCookiesHash() throws CMException {
		return getCookies().getHash();
	}
	
	/**
	 * Returns the same jar as getCookies.
	 */
	@Override
	public CookieJar getCookiesHandler() {
		return cookies;
	}
	
	@Override
	public BIBusEnvelope getRequestEnvelope() {
		return requestEnvelope;
	}
	
	@Override
	public Element createDownstreamRequestHeader() throws CMException {
		// Works on a fresh copy, so detaching the header below does not touch the request
		// envelope's own header; detach frees the element to be added to another document.
		BIBusEnvelope env = createRequestCopy();
		Element e = env.getBIBusHeader();
		e.detach();
		return e;
	}
	
	@Override
	public BIBusEnvelope createRequestCopy() throws CMException {
		//
		// create a copy of the message; only the header is carried across
		//
		BIBusEnvelope env = new BIBusEnvelope();
		// Only a deep copy of the header is carried into the new envelope; the body and the form
		// fields are not.
		Element header = requestEnvelope.getBIBusHeader().createCopy();
		env.setBIBusHeader(header);
		return env;
	}
	
	@Override
	public BIBusEnvelope createResponse(boolean needToClearCAMCookie) throws CMException {
		BIBusEnvelope ret = new BIBusEnvelope();
		// The header goes to the new envelope first, and then the cookie jar writes into that same
		// envelope, with the flag passed through to it.
		requestEnvelope.moveHeaderTo(ret);
		cookies.updateResponse(ret, needToClearCAMCookie);
		return ret;
	}
	
	/**
	 * Search order is: override, then the first form field whose name matches exactly
	 * (case-sensitive), then null; later form fields with the same name are never reached here.
	 */
	private String getValue(String name) {
		String override =(String) overrides.get(name);
		if (override!=null) {
			return override;
		}
		
		Iterator it = formFieldValues.iterator();
		while (it.hasNext()) {
			NameValuePair nvp = (NameValuePair)it.next();
			if (nvp.getName().equals(name)) {
				return nvp.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Extracts the env variables from the request envelope
	 */
	@Override
	public Hashtable getEnvironmentVars() {
		// Builds a new table on every call; an item missing its name or value child is skipped,
		// and when two items share a name the later one wins.
		Hashtable vars = new Hashtable();
		
		Element environmentVars = requestEnvelope.getEnvironmentVars();
		List itemList = environmentVars.elements();
		Iterator itemIterator = itemList.iterator();
		while (itemIterator.hasNext()) {
			Element itemElement = (Element)itemIterator.next();
			Element nameElement = itemElement.element("name");
			Element valueElement = itemElement.element("value");
			if ((nameElement != null) && (valueElement != null)) {
				vars.put(nameElement.getText(), valueElement.getText());
			}
		}
		return vars;
	}
	
	@Override
	public Hashtable getParameters() {
		// Form fields go in first and overrides second, so an override wins; among duplicate form
		// names the last one wins here, unlike getValue, which returns the first.
		Hashtable params = new Hashtable();

		Iterator it = formFieldValues.iterator();
		while (it.hasNext()) {
			NameValuePair nvp = (NameValuePair)it.next();
			params.put(nvp.getName(), nvp.getValue());
		}

        Iterator it1 = overrides.entrySet().iterator();
		while (it1.hasNext()) {
			Map.Entry e = (Map.Entry)it1.next();
			params.put(e.getKey(), e.getValue());
		}

		return params;
	}
	
	
	@Override
	public String getStringParameter(String[] parameters, String def) {
		// Tries the names in order and treats an empty value as absent: with names {"a","b"}, a=""
		// and b="x", the result is "x".
		for (int i=0; i<parameters.length; i++) {
			String value = getValue(parameters[i]);
			if ((value!=null)&&(value.length()>0)) {
				return value;
			}
		}
		return def;
	}
	
	@Override
	public int getIntParameter(String[] parameters, int def) {
		// An unparseable value, including an empty string, is logged and skipped, and the next
		// name is tried; def comes back only when no name yields a valid integer.
		for (int i=0; i<parameters.length; i++) {
			String value = getValue(parameters[i]);
			if (value!=null) {
				try {
					int valueAsInt = Integer.parseInt(value);
					return valueAsInt;
				}
				catch (NumberFormatException ex) {
					VM.log(CLASS, 2, "invalid integer for parameter '"+parameters[i]+"': " + value, ex);
				}
			}
		}
		return def;
	}
	
	@Override
	public int getIntParameter(String parameter, int def) {
			String value = getValue(parameter);
			if (value!=null) {
				try {
					int valueAsInt = Integer.parseInt(value);
					return valueAsInt;
				}
				catch (NumberFormatException ex) {
					VM.log(CLASS, 2, "invalid integer for parameter '"+parameter+"': " + value, ex);
					return def;
				}
			}
			return def;
	}
	
	@Override
	public boolean getBooleanParameter(String[] parameters, boolean def) {
		// Only exact matches of the two constants count; any other value is logged and the next
		// name is tried.
		for (int i=0; i<parameters.length; i++) {
			String value = getValue(parameters[i]);
			if (value!=null) {
				if (value.equals(CMUrlConstants.VALUE_BOOLEAN_TRUE)) {
					return true;
				}
				else if (value.equals(CMUrlConstants.VALUE_BOOLEAN_FALSE)) {
					return false;
				}
				else {
					VM.log(CLASS, 2, "invalid boolean for parameter '"+parameters[i]+"': " + value);
				}
			}
		}
		return def;
	}
	
	
	@Override
	public int getImageTypeParameter(String[] parameters, int def) {
		// Only the first non-empty value is checked: PNG gives 1, JPEG gives 2, and anything else
		// returns def without trying later names.
		String value = getStringParameter(parameters, null);
		if (value==null) {
			return def;
		}
		if (value.equals(CMUrlConstants.VALUE_IMAGE_TYPE_PNG)) {
			return 1;
		}
		else if (value.equals(CMUrlConstants.VALUE_IMAGE_TYPE_JPEG)) {
			return 2;
		}
		return def;
	}
	
	@Override
	public Location getLocation() {
		
		// Latitude, longitude and accuracy are all required; a missing component returns null, and
		// a non-numeric one is logged (s still holds the bad text) and also returns null.
		String s = getStringParameter(CMUrlConstants.PARAM_LOCATION_LATITUDE, null);
		if (s!=null) {
			try {
				double lat = Double.parseDouble(s);
				s = getStringParameter(CMUrlConstants.PARAM_LOCATION_LONGITUDE, null);
				if (s==null) {
					return null;
				}
				double lon = Double.parseDouble(s);
				s = getStringParameter(CMUrlConstants.PARAM_LOCATION_ACCURACY, null);
				if (s==null) {
					return null;
				}
				double acc = Double.parseDouble(s);
			
				Location l = new Location(lat, lon, acc);
				VM.log(CLASS, 0, "location " + l);
				return l;
			}
			catch (NumberFormatException nfe) {
				VM.log(CLASS, 2, "invalid location component from device: '"+s+"'");
				return null;
			}
		}
		return null;
	}
	
	@Override
	public void setStringParameter(String key, String value) {
		overrides.put(key, value);
	}
	
	
	@Override
	public String getMethod() {
		// An explicit method parameter takes priority over REQUEST_METHOD; for example, with no
		// parameter and REQUEST_METHOD "POST" the result is "post", and with neither set it is
		// "get".
		String method = getStringParameter(CMUrlConstants.PARAM_METHOD, 
							(String)(getEnvironmentVars().get("REQUEST_METHOD")));
		if (method==null) {
			method = "get";
		}
		else {
			method = method.toLowerCase();
		}
		return method;
	}
	
	@Override
	public String getBody( ) throws UnsupportedEncodingException {
		String body = getStringParameter(CMUrlConstants.PARAM_CONTENT_BODY, null); 
		if ( body != null ){
			// URLDecoder also turns '+' into a space, and it throws IllegalArgumentException on a
			// malformed %-escape.
			body = URLDecoder.decode( body, "UTF-8" );
		}
		return body;
	}
	
	@Override
	public String getFormat() {
		String[] pathInfo = getPathInfo();
		// Null when the path has no extension or ends in a dot.
		return pathInfo[PathVars.PATHPARAM_FORMAT.getParamType()]; 
	}
	
	@Override
	public String getMimeType() {
		String[] pathInfo = getPathInfo();
		return pathInfo[PathVars.PATHPARAM_MIMETYPE.getParamType()];      
	}
	
	@Override
	public String getPath() {
		String[] pathInfo =	getPathInfo();
		return pathInfo[PathVars.PATHPARAM_PATH.getParamType()];
	}
	
	@Override
	public String[] getPathInfo() 
	{		
	    // Example: "/mobileService/reports/list.json" loses its 14-character prefix to give
	    // "/reports/list.json", which yields format "json", the mime type looked up for "json",
	    // path "/reports/list" and full path "/reports/list.json".
	    if (pathInfo == null)
	    {
		    // Path info is an array indexed by PathVars:
		    //  [0] - format, the extension after the last '.'
		    //	[1] - mime-type for the format, like 'text/html'
		    //  [2] - path without the extension
		    //  [4] - full path after the service name
		    pathInfo = new String[PathVars.values().length];
		    
		    Hashtable env = getEnvironmentVars();   

		    String envPathInfo = (String)env.get("PATH_INFO");
		    int serviceNameLength = 0;

		    
			// The longer prefix must be tested first, because "/mobileService" also matches the
			// start of "/mobileService.absolute"; a path with neither prefix is kept whole.
			if(envPathInfo.startsWith("/mobileService.absolute")) {
				serviceNameLength = "/mobileService.absolute".length();
		    }
			else if (envPathInfo.startsWith("/mobileService")) {
				serviceNameLength = "/mobileService".length();
			}
		    envPathInfo = envPathInfo.substring(serviceNameLength);
		    
	
		    int i = envPathInfo.lastIndexOf(".");
		    
		    // A path with no dot, or with a trailing dot such as "/a.", gets no format and the
		    // binary content type; a format the lookup rejects falls back to binary as well.
		    if (i==-1 || i==(envPathInfo.length()-1)) {
		        pathInfo[PathVars.PATHPARAM_FORMAT.getParamType()] = null;
		        pathInfo[PathVars.PATHPARAM_MIMETYPE.getParamType()] = CMUrlConstants.CONTENT_TYPE_BINARY;
		    }
		    else {
		        pathInfo[PathVars.PATHPARAM_FORMAT.getParamType()] = envPathInfo.substring(i+1);
		        try {
		            pathInfo[PathVars.PATHPARAM_MIMETYPE.getParamType()] = CMUrlConstants.getMimeTypeFromFormat(pathInfo[PathVars.PATHPARAM_FORMAT.getParamType()]);
		        }
		        catch (IllegalArgumentException iae) {
		            pathInfo[PathVars.PATHPARAM_MIMETYPE.getParamType()] = CMUrlConstants.CONTENT_TYPE_BINARY;
		        }
		    }

		    // The path cuts at the last dot even when that dot is trailing, so "/a." gives path
		    // "/a".
		    if (i!=-1) {
	            pathInfo[PathVars.PATHPARAM_PATH.getParamType()] = envPathInfo.substring(0, i);
	        }
		    else{
		        pathInfo[PathVars.PATHPARAM_PATH.getParamType()] = envPathInfo;
		    }
		
		    pathInfo[PathVars.PATHPARAMS_FULLPATH.getParamType()] = envPathInfo;
		
		}
		
		return pathInfo;
	}
	
	
	@Override
	public Hashtable<String, String> extractCookies( ) {
		try {
			// Any CMException from the jar turns into an empty table instead of propagating.
			return getCookies().getHash();
		} catch (CMException e) {
			return new Hashtable<String,String>();
		}
	}

	@Override
	public MessageContext getMessageContext() {
		return m_context ;
	}
}
