/*
 * Sends a logoff request as an empty logoff element in the body, and treats the call as failed,
 * with CMException 1162, when the response body has no logoffResponse element.
 */
package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.CMException;

import org.dom4j.Element;
import org.dom4j.QName;

public class C8ContentManagerLogoffCommand extends C8ContentManagerCommand
{
	protected static final QName BUS_LOGOFF = new QName("logoff",
			BUS_NAMESPACE);
	private static final QName BUS_LOGOFFRESPONSE = new QName(
			"logoffResponse", BUS_NAMESPACE);
	
	@Override
	protected void executeImpl(Element bodyElement) throws CMException
	{
		bodyElement.addElement(BUS_LOGOFF);
	}

	@Override
	protected void handleResponseImpl(Element bodyElement) throws CMException
	{
	    Element logoffResponse = bodyElement.element(BUS_LOGOFFRESPONSE);
	    
		if(logoffResponse == null)
			throw new CMException(1162, "Logoff Failed");
	}
}
