/*
 * Fills a given TreePromptNode from SAX events: each options element adds one child built from the
 * text of its useValue and displayValue elements, and the close of treePromptNode marks the node a
 * leaf when no child was added. When the parser supplies no local name, the qualified name is used
 * with its prefix cut off.
 */
package com.norbevia.mobile.prompts;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for the treePromptNode element
 *
 */
public class TreePromptNodeHandler
	extends BaseHandler
{
	/**
	 * Tag in the XML
	 */
	public static final String ELEMENT = "treePromptNode";
	
	private TreePromptNode treeNode;
	private String optionKey;
	private String optionValue;
	private int namespaceNameLength = -1;

	
	/**
	 * Create the treePromptNode
	 */
	public TreePromptNodeHandler(TreePromptNode tree)
	{
		treeNode = tree;
	}

	private String stripNamespace(String name)
	{
		int i = name.indexOf(':');
		if (i == -1)
			return name;
		// The prefix length is fixed by the first prefixed name seen, so for 'ns:useValue' it
		// becomes 3 and every later prefixed name is cut at 3 characters.
		if (namespaceNameLength == -1)
			namespaceNameLength = i+1;
		return name.substring(namespaceNameLength);
	}

	public void startElement(String uri, String localName, String name, Attributes attributes)
		throws SAXException
	{
		if (localName == null || localName.length() == 0)
			localName = stripNamespace(name);				
		System.out.println("Localname: " +localName);
		System.out.println("Name: " +name);
		
		// Text capture is switched on only for useValue and displayValue, whose text endElement
		// reads back.
		if (localName.equals("treePromptNode"))
			captureText(false);
		else if (localName.equals("useValue") || localName.equals("displayValue"))
			captureText(true);
		else
			captureText(false);
	}

	public void endElement(String uri, String localName, String name)
		throws SAXException
	{
		if (localName == null || localName.length() == 0)
			localName = stripNamespace(name);

		if (localName.equals("treePromptNode"))
		{
			if ( !treeNode.hasChildren() )
				treeNode.setLeaf();
		}
		else if (localName.equals("useValue"))
		{
			optionKey = getText();
		}
		else if (localName.equals("displayValue"))
		{
			optionValue = getText();
		}
		else if (localName.equals("options"))
		{
			System.out.println("adding: "+optionKey+" : "+optionValue );
			treeNode.add( optionKey, optionValue );
			// Reset so that a following options element does not inherit the previous pair.
			optionKey = null;
			optionValue = null;
		}
	}
}
