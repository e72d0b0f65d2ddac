/*
 * Serves read-only requests about user sessions. A one-segment path lists every session whose
 * passport the shared cache reports. A second segment of ~ describes the caller's own session plus
 * the namespace search paths found by a content manager query on ~~. Other paths, and all delete,
 * post and put calls, throw UnsupportedOperationException.
 */
package com.norbevia.mobile.server.handler.admin;

import com.norbevia.mobile.c8.C8CMClass;
import com.norbevia.mobile.c8.C8ContentManagerQueryCommand;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.core.SCUserSessionCache;
import com.norbevia.mobile.server.handler.RequestProcessor;
import com.norbevia.mobile.standardedition.DOM4JUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class SessionRequestProcessor extends RequestProcessor {

	/**
	 * Source of passports and sessions for the listing; supplied at construction and only read
	 * here.
	 */
	private SCUserSessionCache cache;
	
	public SessionRequestProcessor(SCUserSessionCache cache, XMLRenderer r, IConfiguration configuration, 
			IMobileDatabase database, IInputStreamFactory inFact, 
			IC8Configuration c8Configuration, IPersistenceStore tmpStore) {
		super(r, configuration, database, inFact, c8Configuration, tmpStore);
		this.cache = cache;
	}

	public SCResponse delete(String[] path, SCUserSession session, ISCRequest request) throws Exception {
		throw new UnsupportedOperationException("You cannot delete sessions.");
	}

	public SCResponse get(String[] path, Map args, SCUserSession session, ISCRequest request) throws Exception {
		if (path.length == 1) {
			String[] pp = cache.listPassports();
			List l = new ArrayList();
			for (int i = 0; i < pp.length; i++) {
				// A listed passport whose lookup returns null is skipped, so the rendered list can
				// be shorter than the passport array.
				SCUserSession us = cache.getSession(pp[i]);
				if (us != null) l.add(us);
			}
			Element el = this.getRenderer().renderSessions(l);
			return SCResponse.fromXml(DOM4JUtil.prettyPrint(el));
		} else if (path.length >= 2 && path[1].equals("~")) {
			// The ~ form renders the session passed in rather than one from the cache, then
			// appends one namespace element per search path.
			Element el = this.getRenderer().renderSession(session);
			String[] ns = getNamespacesForSession(session, request);
			for (int i = 0; i < ns.length; i++) {
				el.add(this.getRenderer().renderNamespace(ns[i]));
			}
			return SCResponse.fromXml(DOM4JUtil.prettyPrint(el));
		}
		// Reached for paths of two or more segments whose second is not ~, for example {s, abc}.
		throw new UnsupportedOperationException("Invalid resource path: " + String.join("/", path));
	}
	
	static public String[] getNamespacesForSession(SCUserSession session, ISCRequest request) throws CMException {
		// Queries the ~~ object for only the identity property; results of any class other than
		// cm:session are ignored below.
		C8ContentManagerQueryCommand cmqc = new C8ContentManagerQueryCommand("~~");
		cmqc.addQueryPropertyName("identity");
		cmqc.setBIBusHeader(request.createDownstreamRequestHeader());
		cmqc.execute();
		List resultList = cmqc.getResultList();
		List ns = new ArrayList();
		
		for (Iterator it2 = resultList.iterator(); it2.hasNext(); ) {
			C8CMClass cmClass = (C8CMClass) it2.next();
			String type = cmClass.getCMClassName();
			if (type.equals("cm:session")) {
				Element el = cmClass.getItemElement();
				// The expression starts with //, so it matches namespace items anywhere in the
				// document holding the session element, not only beneath it; each searchPath value
				// text becomes one entry, in document order.
				List n = el.selectNodes("//item[@xsi:type=\"cm:namespace\"]/searchPath/value");
				for (Iterator itn = n.iterator(); itn.hasNext(); ) {
					Element nel = (Element) itn.next();
					ns.add(nel.getText());
				}
			}
		}
		return (String[]) ns.toArray(new String[ns.size()]);
	}

	public SCResponse post(String[] path, String body, SCUserSession session, ISCRequest request) throws Exception {
		throw new UnsupportedOperationException("You cannot delete users.");
	}

	public SCResponse put(String[] path, String body, SCUserSession session, ISCRequest request) throws Exception {
		throw new UnsupportedOperationException("You cannot delete users.");
	}

}
