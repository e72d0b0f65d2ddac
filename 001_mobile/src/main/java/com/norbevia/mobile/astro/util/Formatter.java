package com.norbevia.mobile.astro.util;

import java.io.IOException;

import org.dom4j.Node;

/**
 * Serializes the parsed xml data to its XML text
 *
 */
public class Formatter {
	
	public static String format(Node node) throws IOException {
	    // Only the text is produced; the IOException is declared but not thrown here.
	    return node.asXML();
	}
}
