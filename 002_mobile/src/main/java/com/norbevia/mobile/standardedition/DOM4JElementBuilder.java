package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.xml.IXMLParser;
import com.norbevia.mobile.xml.XMLResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.xml.sax.SAXException;

public class DOM4JElementBuilder extends XMLResponseHandler
{
	private Element el;

	public Element getElement()
	{
		return el;
	}
	
	public DOM4JElementBuilder()
	{
	}

	public void doParse(IXMLParser xmlParser, InputStream inputStream) throws SAXException, IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buff = new byte[8192];
		int count = 0;
		while ((count = inputStream.read(buff)) > 0)
			baos.write(buff, 0, count);
		
		super.doParse(xmlParser, new ByteArrayInputStream(baos.toByteArray()));
		
		try
		{
			Element resp = DOM4JUtil.read(new ByteArrayInputStream(baos.toByteArray()));
			if(resp.getName().equals("response"))
			{
				Attribute status = resp.attribute("status");
				if(status.getText().equals("success"))
				{
					List els = resp.elements();
					if(els.size() != 1)
						el = resp;
					else
						el = (Element)els.get(0);
				}
			}
			else
				el = resp;
		}
		catch(DocumentException de)
		{
			throw new IOException(de.toString()); // DocumentException is not an IOException
		}
	}
}
