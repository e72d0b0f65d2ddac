/*
 * Splits a server response into a state XML fragment and HTML.
 */
package com.norbevia.mobile.internal.configuration.bibusenv;

public interface HttpAsynchDataOutput {
    String getStateXmlFragment() throws Exception;

    String getHtmlFragment() throws Exception;
}
