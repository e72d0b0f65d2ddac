/*
 * Receives XML element start and end events, text, and parse or validation error messages.
 */
package com.norbevia.mobile.server.bbl;

public interface IBBLXMLHandler
{
    void startElement(String name, IBBLAttributes attributes);

    void endElement(String name);

    void foundText(String text);

    void parseErrorOccurred(String error);

    void validationErrorOccurred(String error);
}
