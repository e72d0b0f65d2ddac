package com.norbevia.mobile.astro.util.exception;

import javax.xml.parsers.ParserConfigurationException;

import org.jaxen.JaxenException;

/**
 * Wraps XPath and parser-configuration failures as an unchecked exception. Only the cause's
 * localized message is kept, not the cause itself, so the original stack trace is lost.
 */
public class AstroServerParserException extends RuntimeException
{
     
    private static final long serialVersionUID = -5432207205378446448L;
    private String localizedMessage;

	public AstroServerParserException(JaxenException e) {
		super(e.getLocalizedMessage());
		this.localizedMessage = e.getLocalizedMessage();
	}
	public AstroServerParserException(ParserConfigurationException e) {
		super(e.getLocalizedMessage());
		this.localizedMessage = e.getLocalizedMessage();
	}
	/**
	 * The misspelled name does not override getLocalizedMessage; the standard message accessors
	 * return the message passed to the superclass constructor.
	 */
	public String getocalizedMessage()
	{
		return this.localizedMessage;
	}

}
