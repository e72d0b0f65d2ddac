/*
 * Each create call hands out a new SEXmlParser, so callers never share one parser instance.
 */
package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.ICMXMLParserFactory;
import com.norbevia.mobile.xml.IXMLParser;

public class SEXMLParserFactory implements ICMXMLParserFactory
{
    public IXMLParser create() throws CMException
    {
        return new SEXmlParser();
    }
}
