package com.norbevia.mobile.common;

import com.norbevia.mobile.xml.IXMLParser;

/**
 * ICMXMLParserFactory
 * 
 * interface for factory class
 * 
 */
public interface ICMXMLParserFactory
{
	public IXMLParser create() throws CMException;
}
