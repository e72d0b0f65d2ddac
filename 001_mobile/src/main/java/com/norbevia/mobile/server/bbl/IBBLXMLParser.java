/*
 * Declares parsing XML from an IBBLData buffer into IBBLXMLHandler callbacks.
 */
package com.norbevia.mobile.server.bbl;

public interface IBBLXMLParser
{

    void parse(IBBLData xmlData, IBBLXMLHandler xmlHandler) throws Exception;

}
