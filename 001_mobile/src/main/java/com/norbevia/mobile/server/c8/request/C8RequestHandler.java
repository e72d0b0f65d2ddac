/*
 * Serves as the base for c8 request handlers, each of which collects its reply as UTF-8 bytes in
 * an in-memory stream. getOutput decodes those bytes, and getOutputAsElement parses them into a
 * dom4j root element. processBibusHeader copies the tracking requestContext and
 * conversationContext from the request envelope's header, and the setters can replace them.
 * C8RequestManager drives each handler by calling processBibusHeader, then parseParameters, then
 * handle, and then reads getOutput.
 */
package com.norbevia.mobile.server.c8.request;

import com.norbevia.mobile.c8.request.ElementWrapper;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public abstract class C8RequestHandler implements IRequestHandler {

	/** The Class of this class.*/
	private static final Class<C8RequestHandler> CLASS = C8RequestHandler.class;
	/**
	 * The constructor creates this as a ByteArrayOutputStream, and getOutput casts it back to that
	 * type, so any replacement must keep that type.
	 */
	protected OutputStream outStream;
	private final C8RequestManager manager;
	/**
	 * Stays null until processBibusHeader finds a tracking element or setConversationContext is
	 * called.
	 */
	private ElementWrapper conversationContext = null;
	private String requestContext = null;
	
	C8RequestHandler(C8RequestManager manager) {
		this.manager = manager;
		this.outStream = new ByteArrayOutputStream();
	}
	
	public C8RequestManager getManager() {
		return manager;
	}

	/**
	 * Fills the ID and status into a fixed template and parses the result, with affinityStrength
	 * always 0. For example, ID "abc" and status "open" give a root with bus:id "abc" and
	 * bus:status "open". Both failure paths log the cause and throw CMException 1169.
	 */
	protected org.dom4j.Element buildConverstaionContext(String ID, String status) throws CMException {
		String template = "<bus:conversationContext xsi:type=\"bus:conversationContext\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\">" +
				"<bus:id xsi:type=\"xs:string\">#ID#</bus:id>" +
				"<bus:status xsi:type=\"xs:string\">#STATUS#</bus:status>" +
				"<bus:affinityStrength xsi:type=\"xs:int\">0</bus:affinityStrength>" +
				"</bus:conversationContext>";
		
		template = template.replaceAll("#ID#", ID).replaceAll("#STATUS#", status);

		try {
			// Encodes the filled template as UTF-8 bytes so SAXReader can read it as a document.
			ByteArrayInputStream in = new ByteArrayInputStream(template.getBytes("UTF-8"));
			SAXReader reader = new SAXReader();
			
			Document doc = reader.read(in);
			Element root;
				root = doc.getRootElement();
				return root;
			
		} catch (UnsupportedEncodingException e) {
			VM.log(CLASS, 3, e);
			throw new CMException(1169, e.toString());
		} catch (DocumentException e) {
			VM.log(CLASS, 3, e);
			throw new CMException(1169, e.toString());
		}
	}
	
	/**
	 * Decodes every byte written so far, so repeated calls each return the full accumulated text.
	 */
	public String getOutput() throws CMException {
		ByteArrayOutputStream out = (ByteArrayOutputStream) outStream;
		try {
			return out.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			VM.log(CLASS, 3, e);
			throw new CMException(1169, e.toString());
		}
	}
	
	/**
	 * Re-encodes the output and parses it, so output that is empty or not one well-formed XML
	 * document ends in CMException 1169.
	 */
	public org.dom4j.Element getOutputAsElement() throws CMException {
		ByteArrayInputStream in;
		try {
			in = new ByteArrayInputStream(getOutput().getBytes("UTF-8"));
			SAXReader reader = new SAXReader();
	
			Document doc = reader.read(in);
			return doc.getRootElement();
		} catch (UnsupportedEncodingException e) {
			VM.log(CLASS, 3, e);
			throw new CMException(1169, e.toString());
		} catch (DocumentException e) {
			VM.log(CLASS, 3, e);
			throw new CMException(1169, e.toString());
		}
	}
	
	public abstract void parseParameters(Element svc) throws CMException;

	/**
	 * If the header has no tracking child, requestContext and conversationContext keep their
	 * previous values.
	 */
	public void processBibusHeader(BIBusEnvelope bibusEnvelope) throws CMException {
		Element bibusHeader = bibusEnvelope.getBIBusHeader();
		ElementWrapper busHeader = new ElementWrapper(bibusHeader);
		
		ElementWrapper element = busHeader.getChildWithName("tracking");
		if (element != null) {
			requestContext = element.getChildValueWithName("requestContext");
			conversationContext = element.getChildWithName("conversationContext");
		}		
	}
	
	public ElementWrapper getConversationContext() {
		return conversationContext;
	}

	public void setConversationContext(ElementWrapper conversationContext) {
		this.conversationContext = conversationContext;
	}

	public String getRequestContext() {
		return requestContext;
	}

	public void setRequestContext(String requestContext) {
		this.requestContext = requestContext;
	}

}
