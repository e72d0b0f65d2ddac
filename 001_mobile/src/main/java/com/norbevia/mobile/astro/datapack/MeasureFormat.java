/*
 * Holds a dom4j element from a report spec and returns it either as its own XML text or converted
 * to JSON by XMLToJSONTransformer.
 */
package com.norbevia.mobile.astro.datapack;

import com.ibm.json.xml.XMLToJSONTransformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.dom4j.Element;

/**
 * Encapsulates a datapack's measure format.
 *
 */
public class MeasureFormat {
	private Element rspecDataFormatElement;
	
	public MeasureFormat(Element rspecDataFormatElement)
	{
		this.rspecDataFormatElement = rspecDataFormatElement;
	}
		
	/**
	 * @return format encoded as a JSON string.
	 */
	public String asJSON()
	{
		// getBytes uses the platform default charset.
		InputStream isXML = new ByteArrayInputStream(rspecDataFormatElement.asXML().getBytes());
		ByteArrayOutputStream osJSON = new ByteArrayOutputStream();
		
		try {
			XMLToJSONTransformer.transform(isXML, osJSON, true);
			osJSON.close();
			return osJSON.toString();
		} catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * @return format encoded as XML.
	 */
	public String asXML()
	{
		return rspecDataFormatElement.asXML();
	}
}
