/*
 * Routes mobile-service requests by taking the name of the body's first child in the mobileService
 * namespace as the command. It gets a handler for that command from C8RequestHandlerFactory, runs
 * it, and parses the handler's output into the returned Element. Any failure is turned into a SOAP
 * Fault element rather than an exception. It also holds the shared services that handlers reach
 * through the getters, plus a map of request states keyed by string and guarded by a single lock
 * object.
 */
package com.norbevia.mobile.server.c8.request;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.event.C8EventManager;
import com.norbevia.mobile.c8.request.C8RequestState;
import com.norbevia.mobile.c8.request.ElementWrapper;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.core.SyncStrategyFactory;
import com.norbevia.mobile.server.handler.SLHelper;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.VM;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.regex.Matcher;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.SAXReader;

/**
 * Dispatches c8 requests to their handlers and keeps track of request states.
 */
public class C8RequestManager {

	/** The Class of this class.*/
	private static final Class<C8RequestManager> CLASS = C8RequestManager.class;

	/**
	 * The exception caught message
	 */
	private static final String EXCEPTION_CAUGHT = "The Mobile service has caught an exception: ";
	/**
	 * Every read and write of this map is done inside a synchronized block on lock.
	 */
	private final HashMap<String, C8RequestState> requestMap;
	private final IThreadPool threadPool;
	private final IMobileDatabase database;
	private final IInputStreamFactory inFact;
	private final IC8Configuration c8Configuration;
	private final SCConfiguration configuration;
	private final IPersistenceStore tmpStore;
	private final C8EventManager c8EventManager;
	/**
	 * Assigned once in the constructor and used only as the monitor for requestMap.
	 */
	private Object lock;

	/**
	 * A body with no child in the mobileService namespace yields an empty command, which the
	 * factory rejects, so the result is false.
	 */
	public boolean canHandle(MessageContext mc) {
		String type = getRequestType(mc);
		return C8RequestHandlerFactory.canHandle(type);
	}
	
	/**
	 * For example, a body whose child is rns1:run in the mobileService namespace gives "run".
	 */
	private String getRequestType(MessageContext mc) {
		BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
		ElementWrapper body = new ElementWrapper(requestEnvelope.getBody());
		Namespace namespace = new Namespace("rns1", "http://developer.norbevia.com/schemas/mobileService/1");
		ElementWrapper commandElement = body.getChildWithNameSpace(namespace);
		
		String command;
		
		if (commandElement != null) {
			command = commandElement.getName();
		} else {
			command = "";
		}
		
		return command;
	}
	
	/**
	 * Never throws: it returns either the parsed handler output or a fault element. Header
	 * processing comes before parameter parsing and handling, so the handler already holds the
	 * tracking context when it runs.
	 */
	public Element handle(MessageContext mc, SCUserSession session, ISCRequest request, SyncStrategyFactory syncStrategyFactory) {
		try {
			IRequestHandler handler;

			BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
			ElementWrapper body = new ElementWrapper(requestEnvelope.getBody());
			Namespace namespace = new Namespace("rns1", "http://developer.norbevia.com/schemas/mobileService/1");
			ElementWrapper commandElement = body.getChildWithNameSpace(namespace);
			
			String command = getRequestType(mc);
			VM.log(CLASS, 0, "c8RequestManager: received command " + command);

			handler = C8RequestHandlerFactory.getHandler(command, this);
			
			// An unrecognised command becomes a fault with error code 1000 whose message names the
			// command.
			if (handler == null) {
				String details = "Unknown c8 request: " + command;
				return generateFaultElement(EXCEPTION_CAUGHT, new CMException(1000, details));
			}

			handler.processBibusHeader(requestEnvelope);
			handler.parseParameters(commandElement.getSourceElement());
			handler.handle(mc, session, request, syncStrategyFactory);
			VM.log(CLASS, 0, "c8RequestManager: completed command " + command);
			
			// Output that is not well-formed XML raises DocumentException, which the catch below
			// turns into a fault.
			return xmlToElement(handler.getOutput());
		} catch (Throwable e) {
			return generateFaultElement(EXCEPTION_CAUGHT, e);
		}
	}
	
	/**
	 * Takes the error code from a CMException and uses 1000 for any other throwable. The message
	 * is msg followed by e.toString(), so a CMException carrying code 1169 produces errorCode
	 * 1169.
	 */
	private Element generateFaultElement(String msg, Throwable e) {
		VM.log(CLASS, 3, msg, e);
		String template = "<SOAP-ENV:Fault xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
				"<faultcode>Server</faultcode>" +
				"<faultstring>An error occurred with the mobile service.</faultstring>" +
				"<detail>" +
				"<bus:exception xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\">" +
				"<severity>error</severity>" +
				"<errorCode>#ERROR_CODE#</errorCode>" +
				"<bus:message>" +
				"<messageString>#MSG_STR#</messageString>" +
				"</bus:message>" +
				"</bus:exception>" +
				"</detail>" +
				"</SOAP-ENV:Fault>";

		String errorCode = "";
		if (e instanceof CMException) {
			CMException cme = (CMException) e;
			errorCode = Integer.toString(cme.getErrorCode());
		} else {
			errorCode = Integer.toString(1000);
		}
		String errorMessage = e.toString();
		// With a null msg, only the exception text is used.
		if (msg != null) errorMessage = msg + errorMessage;
		errorMessage = SLHelper.encodeXml(errorMessage);
		// the message may contain '$' or '\', which replaceAll would treat as group references
		template = template.replaceAll("#ERROR_CODE#", errorCode).replaceAll("#MSG_STR#", Matcher.quoteReplacement(errorMessage));
		
		// If the filled template fails to parse, the failure is logged and null is returned, so
		// handle can return null.
		try {
			return xmlToElement(template);
		} catch (UnsupportedEncodingException e1) {
			VM.log(CLASS, 3, e1);
		} catch (DocumentException e1) {
			VM.log(CLASS, 3, e1);
		}
		
		return null;
	}

	/**
	 * Reads a complete XML string as UTF-8 and returns its root; it serves both handler output and
	 * fault templates.
	 */
	private Element xmlToElement(String template) throws UnsupportedEncodingException, DocumentException {
		ByteArrayInputStream in = new ByteArrayInputStream(template.getBytes("UTF-8"));
		SAXReader reader = new SAXReader();
		
		Document doc = reader.read(in);
		Element root;
		root = doc.getRootElement();
		return root;
	}

	/**
	 * Stores the services for handlers to use, and the request map starts empty.
	 */
	public C8RequestManager(IThreadPool threadPool,
			IMobileDatabase database, IInputStreamFactory inFact,
			IC8Configuration c8Configuration, SCConfiguration configuration, IPersistenceStore tmpStore, C8EventManager c8EventManager) {
		this.threadPool = threadPool;
		this.database = database;
		this.inFact = inFact;
		this.c8Configuration = c8Configuration;
		this.configuration = configuration;
		this.tmpStore = tmpStore;
		this.lock = new Object();
		
		requestMap = new HashMap<String, C8RequestState>();
		
		this.c8EventManager = c8EventManager;
	}
	
	/**
	 * An existing state under the same key is replaced.
	 */
	public void addRequest(String key, C8RequestState state) {
		synchronized (lock) {
			requestMap.put(key, state);
		}
	}
	
	/**
	 * Removing an unknown key does nothing.
	 */
	public void removeRequest(String key) {
		synchronized (lock) {
			requestMap.remove(key);
		}	
	}
	
	/**
	 * Calls setState on the stored state and puts it back under the same key. It returns false and
	 * changes nothing when no state is registered for the key.
	 */
	public boolean updateRequest(String key, int state, Exception e) {
		C8RequestState c8state = getRequestState(key);
		if (c8state != null) {
			c8state.setState(state, e);
			synchronized (lock) {
				requestMap.put(key, c8state);
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns null when no request is registered under the key.
	 */
	public C8RequestState getRequestState(String key) {
		C8RequestState state;

		synchronized (lock) {
			state = requestMap.get(key);
		}
		
		return state;
	}

	/**
	 * These getters hand the constructor-supplied services to handlers, which reach this manager
	 * through C8RequestHandler.getManager.
	 */
	public IThreadPool getThreadPool() {
		return threadPool;
	}

	public IMobileDatabase getDatabase() {
		return database;
	}

	public IInputStreamFactory getInFact() {
		return inFact;
	}

	public IC8Configuration getC8Configuration() {
		return c8Configuration;
	}
	
	public SCConfiguration getConfiguration() {
		return configuration;
	}

	public IPersistenceStore getTmpStore() {
		return tmpStore;
	}
	
	public C8EventManager getC8EventManager() {
		return c8EventManager;
	}
}
