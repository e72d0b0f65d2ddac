/*
 * Carries a numeric code from CMErrors together with optional string parameters, a cause, a
 * content locale and two free-form objects. Every constructor funnels into the four-argument one,
 * which builds the plain message from details, code and parameters through buildMessage before the
 * fields are set. Later, getLocalizedMessage turns the same code and parameters into user-facing
 * text through a resource manager.
 */
package com.norbevia.mobile.common;

import java.util.Locale;

public class CMException extends Exception implements MobileException {

	private static final long serialVersionUID = 5611353556249542564L;
	private int m_errorCode;
	private String[] m_params;
	private Object arg;
	private Object attachedArg;
	private Locale m_contentLocale;
	

    /*
     *  Constructors for the CMException
     */
    public CMException( int errorCode, Object arg ) {
    	// The argument object is stored only after the chained constructor has run, so it never
    	// appears in the built message.
    	this( errorCode, null, null, null );
    	this.arg = arg;
    }

	public CMException(int errorCode) {
		this( errorCode, null, null, null );
	}

	public CMException(int errorCode, String[] params) {
		this( errorCode, params, null, null );
	}

	/**
	 * A String as the second argument selects this constructor over the Object one, so the text
	 * becomes message details rather than the argument. A bare null second argument matches
	 * several overloads and does not compile.
	 */
	public CMException(int errorCode, String details) {
		this( errorCode, null, details, null );
	}
	
	public CMException(int errorCode, String details, Locale locale) {
		this( errorCode, null, details, null, locale);
	}

	public CMException(int errorCode, String[] params, String details) {
		this( errorCode, params, details, null );
	}

	public CMException(int errorCode, Throwable ex) {
		this( errorCode, null, null, ex );
	}

	public CMException(int errorCode, String[] params, Throwable ex) {
		this( errorCode, params, null, ex );
	}

	public CMException(int errorCode, String details, Throwable t) {
		this( errorCode, null, details, t );
	}

	public CMException(int errorCode, String[] params, String details, Throwable t) {
		// The details text goes into the message but is kept in no field, so getLocalizedMessage
		// cannot show it.
		super(buildMessage(errorCode, params, details), t );
		m_errorCode = errorCode;
		m_params = params;
	}
	
	public CMException(int errorCode, String[] params, String details, Throwable t, Locale locale) {
	    this(errorCode, params, details, t);
	    m_contentLocale = locale;
	}
	
	public Locale getContentLocale() {
		return m_contentLocale;
	}

	@Override
	public int getErrorCode() {
		return m_errorCode;
	}

	@Override
	public String[] getErrorParams() {
		return m_params;
	}

    @Override
    public final Object getArgument() {
        return arg;
    }

    public final void setAttachedArgument( Object obj ) {
        attachedArg = obj;
    }
    public final Object getAttachedArgument() {
        return attachedArg;
    }
    
    
	/**
	 * Get the localized message for this CMException.
	 * Does not short-circuit if no resource manager.
	 */
	public String getLocalizedMessage( IResourceManager resourceManager ) {
		String message = resourceManager.formatString( Integer.toString(m_errorCode), m_params );
		if (message == null || message.length() == 0) {
			// This is the fallback when no string is keyed by the code: the code's decimal text
			// becomes the single parameter of the unknown-code message.
			message = resourceManager.formatString( CMIDs.UNKNOWN_ERROR_CODE, Integer.toString(m_errorCode) );
		}
		return message;
	}

    /*
     *  Build message on construction
     */
	static protected String buildMessage(int errorCode, String[] params, String details) {
		// Example: details "Timeout", code 1161 and params {"a","b"} give "Timeout (code 1161
		// params 'a', 'b')". Null details leave a leading space, and an empty params array still
		// appends " params ''".
		StringBuffer sb = new StringBuffer();
		if (details != null) {
			sb.append(details);
		}
        sb.append( " (code " );
        sb.append( errorCode );
		if (params != null) {
            sb.append( " params '" );
            String prefix = "";
			for (int i = 0; i < params.length; i++) {
                sb.append( prefix );
                sb.append( params[i] );
                prefix = "', '";
            }
            sb.append( "'" );
		}
		sb.append(")");
		return sb.toString();
	}

}
