/*
 * Turns an XML error document into a short message and a detailed message for display. XPath pulls
 * the text of every messageString element under a message element. The first text becomes the
 * short message, and all of them joined by newlines become the detailed one. If no such text is
 * found or the document cannot be parsed, both messages stay equal to the raw input.
 */
package com.norbevia.mobile.standardedition;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ViewerErrorSimplifier
{
  private String shortMessage;
  private String detailedMessage;

  public ViewerErrorSimplifier(String xml)
  {
    // Both start as the raw text, so a null input leaves both null and skips parsing.
    shortMessage = xml;
    detailedMessage = xml;
    
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(false);

    // Never resolve external entities or DTDs from the error document.
    try
    {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (ParserConfigurationException unsupported)
    {
    }

    DocumentBuilder builder = null;
    Document doc =  null;
    
	try
	{
	  builder = factory.newDocumentBuilder();
	}
	catch (ParserConfigurationException pce)
	{
	}
	
    try
    {
      if (builder != null && xml != null)
      {
	    // The string is encoded with the platform default charset before parsing.
	    doc = builder.parse(new ByteArrayInputStream(xml.getBytes()));
	    
        if (doc != null)
        {
          XPathFactory xpathFactory = XPathFactory.newInstance();
          XPath xpath = xpathFactory.newXPath();
  
          Object evaluateResult = xpath.evaluate("//message/messageString/text()", doc, XPathConstants.NODESET);
          NodeList nodes = (NodeList)evaluateResult;
          
          if (nodes != null && nodes.getLength() > 0)
          {
        	String nodeValue = nodes.item(0).getNodeValue();
            
        	// A null first value keeps the raw text for both messages.
        	if (nodeValue != null)
            {
              shortMessage = nodeValue;
              detailedMessage = nodeValue;
              
              // Example: texts "Timeout" and "Retry later" give short "Timeout" and detailed
              // "Timeout\nRetry later".
              for (int i = 1; i < nodes.getLength(); i++)
              {
            	detailedMessage += "\n" + nodes.item(i).getNodeValue();
              }
            }
          }
        }
      }
    }
    catch (SAXException | IOException | XPathExpressionException e)
    {
	  // Keep the raw text if the error document cannot be read.
    }
  }
  
  public String getShortMessage()
  {
	return shortMessage;
  }
 
  public String getDetailedMessage()
  {
    return detailedMessage;
  }
}
