/*
 * Feeds RemoteExceptionSimplifier.process the printed stack trace of an exception and checks the
 * simplified text. printed captures the full trace that printStackTrace writes. A SOAP fault built
 * with Axis must yield its fault string, then on a new line the message string of its detail; any
 * other trace keeps only its first line.
 */
package com.norbevia.mobile.standardedition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RemoteExceptionSimplifierTest {

	private static String printed(Exception e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		return trace.toString();
	}

	@Test
	public void soapFaultBecomesFaultStringAndDetailMessages() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		String ns = "http://developer.norbevia.com/schemas/bibus/3/";
		Element exception = doc.createElementNS(ns, "bus:exception");
		Element message = doc.createElementNS(ns, "bus:message");
		Element messageString = doc.createElementNS(ns, "bus:messageString");
		messageString.appendChild(doc.createTextNode("CM-REQ-4159 object <x> not found"));
		message.appendChild(messageString);
		exception.appendChild(message);
		// The fault string holds &, and the message string < and >, so the expected text shows
		// they come back as plain characters, not XML entities.
		AxisFault fault = new AxisFault("SOAP-ENV:Server", "RSV-SRV-0042 run failed & stopped", null, null);
		// The detail is the bus exception element in the namespace above, with the text nested as
		// exception, message, messageString.
		fault.setFaultDetail(new Element[] { exception });

		assertEquals("RSV-SRV-0042 run failed & stopped\nCM-REQ-4159 object <x> not found",
				new RemoteExceptionSimplifier().process(printed(fault)));
	}

	@Test
	public void otherTracesKeepOnlyTheFirstLine() {
		// The first line of a plain RemoteException's trace is its class name and message; the
		// stack frames below it are dropped.
		assertEquals("java.rmi.RemoteException: connection refused",
				new RemoteExceptionSimplifier().process(printed(new RemoteException("connection refused"))));
	}
}
