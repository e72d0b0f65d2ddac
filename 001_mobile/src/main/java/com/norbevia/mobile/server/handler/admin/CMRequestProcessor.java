/*
 * Serves read-only lookups of content manager objects: get turns the request path into a search
 * path, runs it through executeQuery with any requested property names, and returns the result as
 * pretty-printed XML. The result is simplified unless fmt is raw. delete, post and put all throw
 * UnsupportedOperationException, so only reads are handled. executeQuery is static and needs the
 * request only for its downstream header.
 */
package com.norbevia.mobile.server.handler.admin;

import com.norbevia.mobile.c8.C8ContentManagerQueryCommand;
import com.norbevia.mobile.c8.ContentManagerQueryResultSimplifier;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.handler.RequestProcessor;
import com.norbevia.mobile.standardedition.DOM4JUtil;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class CMRequestProcessor extends RequestProcessor {
	
	public CMRequestProcessor(XMLRenderer r, IConfiguration configuration, 
			IMobileDatabase database, IInputStreamFactory inFact, 
			IC8Configuration c8Configuration, IPersistenceStore tmpStore) {
		super(r, configuration, database, inFact, c8Configuration, tmpStore);
	}

	public SCResponse delete(String[] path, SCUserSession session, ISCRequest request) throws Exception {
		throw new UnsupportedOperationException("You cannot delete sessions.");
	}

	/**
	 * Normalizes a request argument to a string array: null gives an empty array, a List is copied
	 * in order (its elements must be strings), and any other value must itself be a String, so
	 * "name" gives {"name"}.
	 */
	public static String[] getAsArray(Object o) {
		if (o == null) return new String[0];
		if (o instanceof List) {
			return (String[]) ((List) o).toArray(new String[((List) o).size()]);
		}
		return new String[] { (String) o };
	}
	
	public SCResponse get(String[] path, Map args, SCUserSession session, ISCRequest request) throws Exception {
		// Build the content manager search path from the segments after the first one.
		StringBuffer sb = new StringBuffer();
		// Segment 0 is skipped, so path needs at least two entries; a leading ~ segment is kept
		// without a slash, so {x, ~, a} gives "~/a" while {x, a, b} gives "/a/b".
		int i = 1;
		if (path[i].startsWith("~")) sb.append(path[i++]);
		for ( ; i < path.length; i++) {
			sb.append("/" + path[i]);
		}
		String p = sb.toString();
		
		// props may be absent (no property names are requested), a single name or a list of names.
		Element el = executeQuery(request, p, getAsArray(args.get("props")));
		String format = (String) args.get("fmt");

		if (format != null && format.equals("raw")) {
			// raw format: return the query response unchanged
		} else {
			ContentManagerQueryResultSimplifier simple = new ContentManagerQueryResultSimplifier();
			el = simple.parseToSimpleElement(el);
		}
		
		return SCResponse.fromXml(DOM4JUtil.prettyPrint(el));
	}

	static public Element executeQuery(ISCRequest request, String path, String[] props) throws CMException {
		C8ContentManagerQueryCommand cmqc = new C8ContentManagerQueryCommand(
				path);

		for (int i = 0; i < props.length; i++) {
			cmqc.addQueryPropertyName(props[i]);
		}
		// The header must be set before execute so the query runs with the header derived from
		// this request.
		cmqc.setBIBusHeader(request.createDownstreamRequestHeader());
		cmqc.execute();
		return cmqc.getQueryResponseElement();

	}

	public SCResponse post(String[] path, String body, SCUserSession session, ISCRequest request) throws Exception {
		throw new UnsupportedOperationException("You cannot delete users.");
	}

	public SCResponse put(String[] path, String body, SCUserSession session, ISCRequest request) throws Exception {
		throw new UnsupportedOperationException("You cannot delete users.");
	}

}
