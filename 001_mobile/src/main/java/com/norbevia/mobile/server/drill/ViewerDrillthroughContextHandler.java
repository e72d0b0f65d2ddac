/*
 * Reads an authoredDrillRequest document from a stream and builds a ViewerDrillthroughContext from
 * it. doParse must run first. It keeps the raw XML text, reads the target and source params of the
 * root, signs the text with the MD5 hex digest of its UTF-8 bytes, and stores the resulting
 * context. getDrillContext and getXML then return what it stored.
 */
package com.norbevia.mobile.server.drill;

import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.drill.ViewerDrillthroughContext;
import com.norbevia.mobile.standardedition.IDrillthroughContextXMLHandler;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.IXMLParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.commons.codec.digest.DigestUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ViewerDrillthroughContextHandler implements IDrillthroughContextXMLHandler
{
	private final static Class CLASS = ViewerDrillthroughContextHandler.class;
	/**
	 * Raw text of the last stream read by doParse; null before the first call.
	 */
	private String xml;
	private ViewerDrillthroughContext viewerDrillContext;
	
	public String getXML()
	{
		return xml;
	}

	/**
	 * Same entity handling as the convertor's parser, except that a reader rejecting the features
	 * throws SAXException directly.
	 */
	private static Document parseXml(String text) throws DocumentException, SAXException
	{
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setEntityResolver(new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});
		return reader.read(new StringReader(text));
	}
	
	/**
	 * Reads the whole stream in 4096-byte chunks and decodes it as UTF-8. A read error returns
	 * null, which makes the following parse fail so doParse throws.
	 */
	private String streamToString(InputStream inputStream)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        byte[] buffer = new byte[4096];
	        int length = 0;
	        while ( (length = inputStream.read(buffer)) != -1) {
	            baos.write(buffer, 0, length);
	        }
	        return new String(baos.toByteArray(), "UTF-8");
		}
		catch(IOException e)
		{
			return null;
		}
	}
	
	/**
	 * Returns the text of the first direct child of root whose local name is param and whose name
	 * attribute equals sName, ignoring namespace prefixes. Returns null when root or that param is
	 * missing.
	 */
	private String getProperty(Element root, String sName) 
	{
        String sPropertyValue = null;
        if(root != null)
        {
        	Element node = (Element) root.selectSingleNode("./*[local-name()='param'][@name='" + sName + "']");
        
	        if (node != null)
	        {
	        	sPropertyValue = node.getText();
	        }
        }
        
        return sPropertyValue;
    }

	/*
	 * <authoredDrillRequest>
	 * <param name="action">default</param> 
	 * <param name="target">dittojvm:///../samples/targets/Target_TotDomCurAndPreQuarter.jpt</param>
	 * <param name="format">HTMLFragment</param>
	 * <param name="prompt">false</param>
	 * <param name="dynamicDrill">false</param>
	 * <param name="p_promptName">value</param>
	 * <param name="source">dittojvm:///../out/viewer/report1301501956199.xml%23Report/drillMember/[Gosales].[Go Regions].[Region]->:[PC].[@MEMBER].[Asia Pacific]</param>
	 * </authoredDrillRequest>
	 */
	@Override
	public void doParse(IXMLParser xmlParser, InputStream inputStream) throws SAXException, IOException
	{
		try
		{
			xml = streamToString(inputStream);
			Document doc = parseXml(xml);
			if(doc != null)
			{
				Element root = doc.getRootElement();
				
				String targetPath = getProperty(root, "target");
				String srcPath = getProperty(root, "source");
				String signature = DigestUtils.md5Hex(xml.getBytes("UTF-8"));
	
				viewerDrillContext = new ViewerDrillthroughContext(xml, srcPath, targetPath, signature);
			}
		}
		catch(Exception e)
		{
			// Every failure, including a read error, is logged and rethrown as IOException; the
			// previously stored context is kept.
			VM.log(CLASS, 3, "failed to parse drill through specification: "+e);
			throw new IOException(e);
		}
	}
	
	/**
	 * Logs the request XML and its parameter string at level 0 when a context exists. Returns null
	 * until a doParse call has succeeded.
	 */
	@Override
	public IDrillthroughContext getDrillContext() {
		if(viewerDrillContext != null)
		{
			VM.log(CLASS, 0, "[viewer drill through request:"+viewerDrillContext.getXml()+"]");
			VM.log(CLASS, 0, "[drillParams:"+viewerDrillContext.generateParmasString()+"]");
		}
		
		return viewerDrillContext;
	}
	
	
}
