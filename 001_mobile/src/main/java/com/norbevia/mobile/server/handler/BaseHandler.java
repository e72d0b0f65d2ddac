/*
 * Shared support for request handlers: a static converter that turns a handler's result into an
 * SCResponse in the requested format, and helpers that write small render-related XML fragments
 * with StAX. addInProgToResponse returns one or two XML strings depending on whether the render
 * has finished. The String[] branch of buildResponse turns that array into one response, using the
 * first string as the body and adding the rest as extra elements.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.common.TempStoreHelper;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow.RenderField;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.html.HTMLTokenizer;
import com.norbevia.mobile.standardedition.DOM4JUtil;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.util.base64;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

/**
 * Base class for handlers. Does stuff like standardizing output XML
 * The handlers themselves generate custom XML documents for processing.
 */
public abstract class BaseHandler implements IHandler {

	/**
	 * Standardizes XML output.
	 */
	public static SCResponse buildResponse(Object result, String format) throws CMException {
		// Dispatch is by the runtime type of result: SCResponse, dom4j Element, String, String[]
		// or HashMap. A null result or any other type gives null, so callers must handle a null
		// response.
		if (result != null) {
			if (result instanceof SCResponse) {

				// Already an SCResponse, simply return it.
				SCResponse resp = (SCResponse) result;

				try {
					// An existing response is converted only when JSON is requested and its
					// content type contains "xml" past its first character, as in "text/xml".
					// Every other case returns it unchanged.
					if (format == null) {
						return resp;
					} else if (format.equals("xml") && resp.getContentType().indexOf("xml") > 0) {
						return resp;
					} else if (format.equals("json") && resp.getContentType().indexOf("xml") > 0) {
						// Convert XML response to JSON
						return SCResponse.xml2json(new String(resp.getResponseBytes(), "UTF-8"), true);
					} else {
						return resp;
					}
				} catch (UnsupportedEncodingException uee) {
					throw new RuntimeException(uee.getMessage(), uee);
				}
			}
			if (result instanceof Element) {

				Element respEl = (Element) result;

				// A null format, or one other than xml, json or html, falls through to compact XML
				// below.
				if (format != null) {
					try {
						if (format.equals("xml")) {
							return SCResponse.fromXml(DOM4JUtil.compactPrint(respEl));
						} else if (format.equals("json")) {
							return SCResponse.xml2json(respEl);
						} else if (format.equals("html")) {
							return SCResponse.fromHtml(DOM4JUtil.prettyPrintAsXHTML(respEl));
						}
					} catch (IOException io) {
						throw new RuntimeException(io.getMessage(), io);
					}

				}
				// don't screw up XML output by XHTML output
				return SCResponse.fromXml(DOM4JUtil.compactPrint(respEl));
			}
			// Strings are treated as XML text. The xml and null-format paths reformat it with
			// compactPrint, while html passes it on as given.
			if (result instanceof String) {
				if (format != null) {
					if (format.equals("xml")) {
						return SCResponse.fromXml(DOM4JUtil.compactPrint((String) result));
					} else if (format.equals("json")) {
						return SCResponse.xml2json((String) result, true);
					} else if (format.equals("html")) {
						return SCResponse.fromHtml((String) result);
					}
				}
				// don't screw up XML output by XHTML output
				return SCResponse.fromXml(DOM4JUtil.compactPrint((String) result));
			}

			if (result instanceof String[]) {
				String[] responseParts = (String[])result;
				// The array needs at least one part. Part zero sets the body and the format, and
				// each later part is handed to addXmlElement as it is.
				String firstPart = responseParts[0];
				SCResponse response = null;
				if ("xml".equals(format) || (null == format)) {
					response =  SCResponse.fromXml(DOM4JUtil.compactPrint(firstPart));
				} else  if ("json".equals(format)) {
					response =  SCResponse.xml2json(firstPart, true);
				} else if ("html".equals(format)) {
					response =  SCResponse.fromHtml(firstPart);
				} else {
					response =  SCResponse.fromXml(DOM4JUtil.compactPrint(firstPart));
				}
				// Any other format falls through to compact XML, so the loop always has a response.
				for (int iPart = 1; iPart < responseParts.length; iPart++) {
					response.addXmlElement(responseParts[iPart]);
				}
				return response;
			}
			// Only a HashMap matches, not other Map types. Each entry becomes a message-context
			// property on an otherwise empty response, and keys and values are taken to be
			// strings.
			if (result instanceof HashMap<?, ?>) {
				SCResponse response = new SCResponse();
				Map<String, String> propMap = (Map<String, String>) result;
				for (Entry<String, String> entry : propMap.entrySet()) {
					response.setMessageContextProperty(entry.getKey(), entry.getValue());
				}
				return response;
			}
		}
		return null;
	}

	/**
	 * Generates a stub render element for a report that has just been submitted.
	 */
	protected String generateRenderResponse(IRenderRow renderRow) throws XMLStreamException {
		// No XML declaration is written, so the result is a bare render element that can be
		// embedded in another document. For render id 42, img is
		// /mobileService/renders/42/pages/1/thumb.png.
		StringWriter stringWriter = new StringWriter();
		XMLStreamWriter responseWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(stringWriter);
		responseWriter.writeStartElement("render");
		responseWriter.writeAttribute("status", Integer.toString(renderRow.getIntField(RenderField.STATUS)));
		responseWriter.writeAttribute("renderTime", "" + CMStringHelper2.formatDateTime(renderRow.getRenderTime()));
		responseWriter.writeAttribute("id", "" + Integer.toString(renderRow.getIntField(RenderField.RENDERID)));
		responseWriter.writeAttribute("img", "/mobileService/renders/" + renderRow.getIntField(RenderField.RENDERID) + "/pages/1/thumb.png");
		responseWriter.writeEndElement();
		responseWriter.flush();
		responseWriter.close();
		return stringWriter.toString();
	}

	/**
	 * Returns null if either argument is null, and the path unchanged if it lacks the prefix. For
	 * example, prefix "/content" and path "/content/sales" give "/sales"; an empty prefix always
	 * matches and leaves the path as it is.
	 */
	protected String removePathPrefix(String prefix, String path) {
		if (path == null || prefix == null) {
			return null;
		}
		if (path.startsWith(prefix)) {
			return path.substring(prefix.length());
		}
		return path;
	}

	/**
	 * Appends an in-progress element to the response while the render is not complete.
	 */
	protected String[] addInProgToResponse(IRenderRow renderRow, String xml, String waitfor) throws XMLStreamException {
		// The local node's encoded guid is used both in the continue and cancel URLs and inside
		// the tracking value.
		String guid = NodeID.getSelf().getGuid();
		String pp64guid = base64.encode(2, guid.getBytes());
		// For render 42 the value reads "5;42;<encoded guid>;1;working". It is built before the
		// completion check, so it is computed even for a finished render.
		final String ppsTrackingVal = "5;" + renderRow.getIntField(RenderField.RENDERID) + ";" + pp64guid + ";1;working";
		String inprog = null;
	    // A finished render yields a one-element array and an unfinished one a two-element array,
	    // whose second entry buildResponse adds as an extra element.
	    if(RenderWatcher.isRenderComplete(renderRow.getIntField(RenderField.RENDERID), 0)){
	    	return new String[]{xml};
	    }else{
	    	inprog = generateRenderInProgress(renderRow.getIntField(RenderField.RENDERID), pp64guid, ppsTrackingVal, waitfor);
	    	String[] responseList = {xml, inprog};
	    	return responseList;
	    }
	}

	/**
	 * Return the XML for a render URL indicating that rendering is in progress.
	 */
	protected String generateRenderInProgress(int renderID, String pp64guid, String ppsTrackingVal, String waitfor) throws XMLStreamException {
		StringWriter stringWriter = new StringWriter();
		XMLStreamWriter responseWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(stringWriter);
		// The writer calls must stay balanced. renderInProgress wraps status and two link
		// elements: the continue link holds pps_tracking and mob_waitfor, and the cancel link
		// holds only pps_tracking. Both links share /mobileService/<guid>/renderinprogress/<id>,
		// and the cancel link appends /cancel.
		responseWriter.writeStartElement("renderInProgress");
		responseWriter.writeStartElement("status");
		responseWriter.writeCharacters("inProgress");
		responseWriter.writeEndElement();
		responseWriter.writeStartElement("link");
		responseWriter.writeAttribute("rel", "continue");
		responseWriter.writeAttribute("href", "/mobileService/" + pp64guid + "/renderinprogress/" + renderID);
		responseWriter.writeStartElement("pps_tracking");
		responseWriter.writeCharacters(ppsTrackingVal);
		responseWriter.writeEndElement();
		responseWriter.writeStartElement("mob_waitfor");
		responseWriter.writeCharacters(waitfor);
		responseWriter.writeEndElement();
		responseWriter.writeEndElement();
		responseWriter.writeStartElement("link");
		responseWriter.writeAttribute("rel", "cancel");
		responseWriter.writeAttribute("href", "/mobileService/" + pp64guid + "/renderinprogress/" + renderID + "/cancel");
		responseWriter.writeStartElement("pps_tracking");
		responseWriter.writeCharacters(ppsTrackingVal);
		responseWriter.writeEndElement();
		responseWriter.writeEndElement();
		responseWriter.writeEndElement();
		responseWriter.flush();
		responseWriter.close();
		return stringWriter.toString();
	}

	/**
	 * Reads the prompt page kept in the temp store under an id derived from the render id. For
	 * web-app sessions, tokens in the page are replaced with values built from the gateway and
	 * dispatcher URLs.
	 */
	protected String obtainPromptPage(int renderID, IPersistenceStore tmpStore, boolean isWebApp, String gatewayUrl, String dispatcherUrl) throws IOException {
		String promptPageTempID = ReportCompiler.generatePromptPageTempID(renderID);
		String promptPage = TempStoreHelper.readString(tmpStore, promptPageTempID, true);
		if (isWebApp) {
			Map<String,String> replacementPairs = HTMLTokenizer.getPageTokenReplacements(gatewayUrl, dispatcherUrl);
			promptPage = CMStringHelper2.replaceAll(promptPage, replacementPairs);
		}
		return promptPage;
	}

}
