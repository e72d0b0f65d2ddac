package com.norbevia.mobile.astro.util;

import com.norbevia.mobile.astro.util.exception.AstroServerParserException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom4j.Dom4jXPath;

/**
 * Just plain convenience XPath utility methods, including XPath caching
 * 
 * 
 */
public class Dom4jUtil {

	/**
	 * Keyed by the XPath string only, so the 'astro' binding comes from whichever root compiled it
	 * first.
	 */
	private Map<String, XPath> xpaths = new HashMap<String, XPath>();

	private static Dom4jUtil instance;

	private Dom4jUtil() {
	}

	public static Dom4jUtil getInstance() {
		// Creation is locked so concurrent first callers share one instance; later reads of the
		// set field skip the lock.
		synchronized (Dom4jUtil.class) {
			if (instance == null) {
				instance = new Dom4jUtil();
			}
		}
		return instance;
	}

	/**
	 * Finds all the nodes using the supplied xPath string; NOTE: binds the
	 * 'astro' prefix to the root element's namespace
	 * 
	 * @param xPath
	 * @param root
	 * @return
	 */
	public List<Node> getNodes(String xPath, Node root) {
		try {
			XPath xpath = this.getXPath(xPath, root);
			return xpath.selectNodes(root);
		} catch (JaxenException je) {
			throw new AstroServerParserException(je);
		}
	}

	/**
	 * Finds single node with the supplied XPath string; NOTE: binds the
	 * 'astro' prefix to the root element's namespace
	 * 
	 * @param xPath
	 * @param root
	 * @return
	 */
	public Node getNode(String xPath, Node root) {
		try {
			XPath xpath = this.getXPath(xPath, root);
			return (Node) xpath.selectSingleNode(root);
		} catch (JaxenException je) {
			throw new AstroServerParserException(je);
		}
	}

	/**
	 * Creates or gets a cached version of xpath from the supplied XPath string
	 * and root node; NOTE: binds the 'astro' prefix to the root element's
	 * namespace
	 * 
	 * @param xPath
	 * @param root
	 * @return
	 */
	private XPath getXPath(String xPath, Node root) {
		try {
			XPath xpath = null;
			// Guards the HashMap, which is not thread safe; compile and insert happen under one
			// lock.
			synchronized (this.xpaths) {
				xpath = this.xpaths.get(xPath);
				if (xpath == null) {
					Map<String, String> namespaceMap = new HashMap<String, String>();
					Element rootElement = null;
					// A root that is neither Element nor Document leaves rootElement null and
					// throws NullPointerException below.
					if (root instanceof Element) {
						rootElement = (Element) root;
					} else if (root instanceof Document) {
						rootElement = ((Document)root).getRootElement();
					}
					// The namespace of the first root seen is bound; a later document with a
					// different namespace reuses the stale binding.
					String ns = rootElement.getNamespace().getStringValue();
					namespaceMap.put("astro", ns);
					xpath = new Dom4jXPath(xPath);
					xpath.setNamespaceContext(new SimpleNamespaceContext(
							namespaceMap));
					this.xpaths.put(xPath, xpath);
				}
			}
			return xpath;
		} catch (JaxenException je) {
			throw new AstroServerParserException(je);
		}
	}

}
