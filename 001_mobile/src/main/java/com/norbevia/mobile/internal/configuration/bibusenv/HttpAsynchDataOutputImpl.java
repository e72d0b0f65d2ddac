/*
 * Splits one HTTP response string at the first "<xml>" and the first "</xml>". The part between
 * them, tags included, is the state fragment, and everything after the closing tag is the HTML.
 * For "ab<xml>s</xml>cd", begin is 2 and the closing tag starts at 8, so end is 8 + 6 = 14. That
 * yields "<xml>s</xml>" and "cd".
 */
package com.norbevia.mobile.internal.configuration.bibusenv;

import com.norbevia.mobile.common.CMException;

public class HttpAsynchDataOutputImpl implements HttpAsynchDataOutput {

    private final String httpResponse;

    private final String xmlFragmentOpenElement = "<xml>";

    private final String xmlFragmentCloseElement = "</xml>";

    public HttpAsynchDataOutputImpl(String aHttpResponse) {
        this.httpResponse = aHttpResponse;
    }

    protected int getSubstringIndex(String aSubstring, String aString)
            throws Exception {
        int index = aString.indexOf(aSubstring);
        // A missing tag raises CMException code 1000 instead of returning -1. The caller never
        // receives a negative index.
        if ((-1) == index) {
            throw new CMException(1000,
                    "Unable to find substring!");
        }

        return index;
    }

    @Override
    public String getStateXmlFragment() throws Exception {
        int beginIndex = this.getSubstringIndex(xmlFragmentOpenElement,
                httpResponse);

        // Only the first closing tag counts. If it comes before "<xml>", begin exceeds end and
        // substring throws.
        int endIndex = this.getSubstringIndex(xmlFragmentCloseElement,
                httpResponse)
                + xmlFragmentCloseElement.length();

        String xmlFragment = httpResponse.substring(beginIndex, endIndex);

        return xmlFragment;
    }

    @Override
    public String getHtmlFragment() throws Exception {
        int endIndex = this.getSubstringIndex(xmlFragmentCloseElement,
                httpResponse)
                + xmlFragmentCloseElement.length();

        // Text before "<xml>" belongs to neither fragment.
        String htmlFragment = httpResponse.substring(endIndex);

        return htmlFragment;
    }
}
