/*
 * Contract for the handler of one request kind: parseParameters reads the request's parameter
 * element and handle does the work against the message context, session and request. getOutput and
 * processBibusHeader deal with the response text and the bus envelope.
 */
package com.norbevia.mobile.server.c8.request;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.core.SyncStrategyFactory;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import org.dom4j.Element;

public interface IRequestHandler
{
public abstract boolean handle(MessageContext paramMessageContext, SCUserSession paramSCUserSession, ISCRequest paramISCRequest, SyncStrategyFactory syncStrategyFactory) throws CMException;

public abstract void processBibusHeader(BIBusEnvelope paramBIBusEnvelope) throws CMException;

public abstract void parseParameters(Element paramElement) throws CMException;

public abstract String getOutput() throws CMException;
}
