/*
 * Fetches an Atom document from a CPS dispatcher and trims it for the client. The constructor
 * derives a scheme-host-port base from the dispatcher URL. getAtomEntry resolves the path against
 * that base, sends the cookie table, reads dom4j XML, and turns an error element into a
 * CMException. It passes the rest to filterElements, which prunes it in place using lookupToken
 * codes.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.request.URI;
import com.norbevia.mobile.standardedition.DOM4JUtil;
import com.norbevia.mobile.vm.VM;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class CPSService {

	private final static Class CLASS = CPSService.class;
	private final String dispatcherURL;
	private final IInputStreamFactory infact;
	private final Hashtable cookies;
	private final String serverHostPort;
	private final int TOKEN_ATOM_ENTRY = 1;
	private final int TOKEN_ATOM_ID = 2;
	private final int TOKEN_ATOM_PUBLISHED = 3;
	private final int TOKEN_ATOM_CONTENT = 4;
	private final int TOKEN_ATOM_LINK = 5;

	public CPSService(final Hashtable cookies, final String dispatcherURL,
			final IInputStreamFactory infact) throws CMException {
		this.cookies = cookies;
		this.dispatcherURL = dispatcherURL;
		final URI uri = URI.parseURI(dispatcherURL, true);
		serverHostPort = uri.getScheme()
				+ "://"
				+ uri.getHost()
				+ (uri.getPort() == 80 ? "" : (":" + uri.getPort()));
		this.infact = infact;
	}

	public Element getAtomEntry(final String atomURL) throws Exception {

		String u = null;
		// A relative URL gets a leading slash, so "feed" and "/feed" both become serverHostPort +
		// "/feed". A null or empty URL falls back to the dispatcher's own /atom path.
		if (atomURL != null && atomURL.length() != 0) {
			u = serverHostPort
					+ (atomURL.startsWith("/") ? atomURL : ("/" + atomURL));
		} else {
			u = dispatcherURL + "/atom";
		}
		VM.log(CLASS, 0, "Calling CPS with " + u);

		InputStream in = null;
		try {
			in = infact.create(u, "", cookies, null, null, null);
			Element responseEl = DOM4JUtil.read(in);
			VM.log(CLASS, 0, "Response from CPS:\n"
					+ DOM4JUtil.prettyPrint(responseEl) + "\n");
			Element errorEl = responseEl.element("error");
			if (errorEl != null) {
				String code = errorEl.elementText("code");

				// Only an error code containing InvalidCredentials maps to 1112; any other code,
				// or no code, gives 1160 with the printed error element.
				if (code != null && code.indexOf("InvalidCredentials") != -1) {
					throw new CMException(1112);
				} else {
					throw new CMException(1160,
							DOM4JUtil.prettyPrint(errorEl));
				}
			}
			responseEl = filterElements(responseEl);
			return responseEl;
		} catch (Exception e) {
			VM.log(CLASS, 2, e);
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
		}

	}

	private int lookupToken(final String node) {
		if (node == null) {
			return -1;
		}
		if (node.equals("entry")) {
			return TOKEN_ATOM_ENTRY;
		}
		if (node.equals("id")) {
			return TOKEN_ATOM_ID;
		}
		if (node.equals("published")) {
			return TOKEN_ATOM_PUBLISHED;
		}
		if (node.equals("content")) {
			return TOKEN_ATOM_CONTENT;
		}
		if (node.equals("link")) {
			return TOKEN_ATOM_LINK;
		}

		return -1;
	}

	/**
	 * Changes root in place and returns it. Children of entry elements are filtered recursively,
	 * and id, published and content are removed. A link stays only if rel is "alternate" (missing
	 * rel counts as alternate) and type is text/html. Other elements are kept.
	 */
	Element filterElements(final Element root) {
		final List elements = root.elements();
		final Iterator it = elements.iterator();
		while (it.hasNext()) {
			final Element el = (Element) it.next();
			final int token = lookupToken(el.getName());
			switch (token) {
			case TOKEN_ATOM_ENTRY:
				filterElements(el);
				break;
			case TOKEN_ATOM_ID:
			case TOKEN_ATOM_PUBLISHED:
			case TOKEN_ATOM_CONTENT:
				root.remove(el);
				break;
			case TOKEN_ATOM_LINK:
				// keep only the alternate HTML link
				final String att1 = el.attributeValue("rel", "alternate");
				final String att2 = el.attributeValue("type");
				if (!(att1.equals("alternate") && "text/html".equals(att2))) {
					root.remove(el);
				}
				break;
			default:
				break;
			}

		}
		return root;
	}

}
