/*
 * Contract for building the HTMLResourceHandler used for a render: callers pass streams,
 * configuration, package name, cookies, database, render ID, image transcoder and output modifier,
 * and implementations return a handler built from them.
 */
package com.norbevia.mobile.server.runner.processor;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.compiler.ImageTranscoder;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.html.HTMLResourceHandler;
import com.norbevia.mobile.server.html.OutputModifier;

import java.util.Hashtable;

public interface IResourceHandlerFactory {
	public HTMLResourceHandler createHTMLResourceHandler(IInputStreamFactory inFact,
			IC8Configuration c8Configuration, String packageName, Hashtable<String, String> cookies, IMobileDatabase database,
			int renderID, ImageTranscoder imageTranscoder, OutputModifier outputModifier);
}
