/*
 * Declares what the server core reads from an incoming request: its user session, cookies, BI bus
 * envelope and message context, environment variables and parameters, and the method, body,
 * format, MIME type and path. Typed parameter getters take candidate keys plus a default value,
 * and setStringParameter writes a parameter by name.
 */
package com.norbevia.mobile.server.core;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.location.Location;
import com.norbevia.mobile.server.bus.CookieJar;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.dom4j.Element;

public interface ISCRequest {

	public SCUserSession getSession();
	
	public void setSession(SCUserSession userSession);
	
	public CookieJar getCookies();

	/**
	 * Unlike getCookies, this variant returns a plain name-to-value table and is declared to throw
	 * CMException.
	 */
	public Hashtable<String, String> getCookiesHash() throws CMException;
	
	public CookieJar getCookiesHandler();
	
	public BIBusEnvelope getRequestEnvelope();

	public Element createDownstreamRequestHeader() throws CMException;

	public BIBusEnvelope createRequestCopy() throws CMException;

	public BIBusEnvelope createResponse(boolean mirrorRequest) throws CMException;

	public Hashtable getEnvironmentVars();
	
	public Hashtable getParameters();

	public String getStringParameter(String keys[], String defaultValue);

	public int getIntParameter(String keys[], int defaultValue);

	public int getIntParameter(String key, int defaultValue);

	public boolean getBooleanParameter(String keys[], boolean defaultValue);

	public int getImageTypeParameter(String keys[], int defaultValue);

	public Location getLocation();


	public void setStringParameter(String paramName, String paramValue);

	/**
	 * Interface methods are implicitly public and abstract, so the abstract modifier here and on
	 * the methods below changes nothing.
	 */
	public abstract String getMethod();

	public abstract String getBody() throws UnsupportedEncodingException;
	
	public abstract String getFormat();
	
	public abstract String getMimeType();
	
	public abstract String getPath();
	
	public abstract String[] getPathInfo();
	
	public abstract Hashtable extractCookies();
	
	public MessageContext getMessageContext();

}
