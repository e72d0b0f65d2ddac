/*
 * SAX handler that walks an Atom feed and adds one record to the given AtomFeedNode for each
 * atom:entry. Element names map to integer tokens, opening tokens decide whether text is buffered,
 * and closing tokens copy the buffered text into per-entry fields. When an entry closes the fields
 * go to the node's add method and are reset, and when the feed closes a node reporting no children
 * is marked as a leaf. Text is buffered only for recognized child elements inside an entry.
 */
package com.norbevia.mobile.xml;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.model.data.AtomFeedNode;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLAtomFeedNodeHandler extends DefaultHandler
{
	
	/**
	 * Each _C value is its _O value plus one, which lookupToken relies on when it adds one for
	 * closing tags.
	 */
	public static final int TOKEN_ATOM_ENTRY_O		= 1;
	public static final int TOKEN_ATOM_ENTRY_C		= 2;
	
	public static final int TOKEN_ATOM_ID_O			= 3;
	public static final int TOKEN_ATOM_ID_C			= 4;
	
	public static final int TOKEN_ATOM_TITLE_O	 	= 5;
	public static final int TOKEN_ATOM_TITLE_C		= 6;
	
	public static final int TOKEN_ATOM_UPDATED_O 	= 7;
	public static final int TOKEN_ATOM_UPDATED_C	= 8;
	
	public static final int TOKEN_ATOM_CONTENT_TYPE_O = 9;
	public static final int TOKEN_ATOM_CONTENT_TYPE_C = 10;
	
	public static final int TOKEN_ATOM_LINK_O		= 11;
	public static final int TOKEN_ATOM_LINK_C		= 12;
	
	public static final int TOKEN_CM_SEARCHPATH_O	= 13;
	public static final int TOKEN_CM_SEARCHPATH_C	= 14;
	
	public static final int TOKEN_CM_STOREID_O		= 15;
	public static final int TOKEN_CM_STOREID_C		= 16;
	
	public static final int TOKEN_CM_OBJCLASS_O		= 17;
	public static final int TOKEN_CM_OBJCLASS_C		= 18;
	
	public static final int TOKEN_ATOM_FEED_O		= 19;
	public static final int TOKEN_ATOM_FEED_C		= 20;
	
	private AtomFeedNode atomFeedNode;
	private StringBuffer text;
	/**
	 * collectText switches buffering on in characters; entryStart is true between the opening and
	 * closing of atom:entry, so elements of the feed itself are not buffered.
	 */
	private boolean collectText;
	private boolean entryStart = false;
	
	/**
	 * Fields of the entry being read; they keep their values until clear runs when an entry
	 * closes.
	 */
	private String atomID;
	private String atomTitle;
	private Date   atomUpdated;
	private String atomContent;
	private String atomLink;
	private String cmPath;
	private String cmStoreID;
	private String cmObjectClass;
	
	public XMLAtomFeedNodeHandler(AtomFeedNode atomFeedNode)
	{
		this.atomFeedNode = atomFeedNode;
	}
	
   /**
    * Matches the qualified name exactly, prefix included. For example, closing atom:title gives 1
    * + 5 = 6, which is TOKEN_ATOM_TITLE_C; a null or unrecognized name gives -1.
    */
   public int lookupToken(String name, boolean open) {
      int iToken = 0;
      if (!open)
         iToken++;
      if (name == null)
         return -1;
      if (name.equals("atom:feed"))
         return iToken + TOKEN_ATOM_FEED_O;
      if (name.equals("atom:entry"))
         return iToken + TOKEN_ATOM_ENTRY_O;
      if (name.equals("atom:id"))
         return iToken + TOKEN_ATOM_ID_O;
      if (name.equals("atom:title"))
         return iToken + TOKEN_ATOM_TITLE_O;
      if (name.equals("atom:updated"))
         return iToken + TOKEN_ATOM_UPDATED_O;
      if (name.equals("atom:content"))
         return iToken + TOKEN_ATOM_CONTENT_TYPE_O;
      if (name.equals("atom:link"))
         return iToken + TOKEN_ATOM_LINK_O;
      if (name.equals("cm:searchPath"))
         return iToken + TOKEN_CM_SEARCHPATH_O;
      if (name.equals("cm:storeID"))
         return iToken + TOKEN_CM_STOREID_O;
      if (name.equals("cm:objectClass"))
         return iToken + TOKEN_CM_OBJCLASS_O;
      return -1;
   }
	
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
    {
    	System.out.println("Localname: "+localName);
    	System.out.println("Name: "+name);
   	    // Tokens come from the qualified name, not localName.
   	    int token = lookupToken(name, true);
        switch ( token ) {
        
           case TOKEN_ATOM_ENTRY_O:
              // Opening an entry does not call captureText, so the buffer state from before is
              // left as it was.
              entryStart = true;
              break;
           case TOKEN_ATOM_ID_O:
           case TOKEN_ATOM_TITLE_O:
           case TOKEN_ATOM_UPDATED_O:
           case TOKEN_ATOM_CONTENT_TYPE_O:
           case TOKEN_CM_SEARCHPATH_O:
           case TOKEN_CM_STOREID_O:
           case TOKEN_CM_OBJCLASS_O:
              // Outside an entry these elements still reset the buffer but keep collection off.
              if (entryStart) 
                  captureText(true);
              else
                  captureText(false);
              break;
           case TOKEN_ATOM_LINK_O:
              if (entryStart) 
                 captureText(true);
              else
                 captureText(false);
              // The link needs an attribute extract
              String type = attributes.getValue("type");
              // Only a link whose type is text/html supplies atomLink, taken from its href
              // attribute; other links leave any earlier value in place.
              if (type != null && type.equals("text/html")) {
                 atomLink = attributes.getValue("href");
              }
              break;
           default:
        	  // Any other element, including unknown ones inside a field, stops collection and
        	  // resets the buffer; e.g. in a title holding a then an unknown child then c, the
        	  // title ends with none of that text.
        	  captureText(false);
           }	
    }
	
    @Override
    public void endElement(String uri, String localName, String name) throws SAXException
    {
    	System.out.println("Localname: "+localName);
    	System.out.println("Name: "+name);
    	int token = lookupToken(name, false);
   	    switch ( token ) {
           // Closing an entry hands every collected field to the node, then clear empties them so
           // the next entry starts fresh.
           case TOKEN_ATOM_ENTRY_C:
              entryStart = false;
              // atomUpdated reaches the node as null when the entry has no updated element.
              atomFeedNode.add(atomID, atomTitle, atomUpdated, atomContent, atomLink, cmPath, cmStoreID, cmObjectClass);
              clear();
              break;           
           case TOKEN_ATOM_ID_C:
              atomID = getText();
              break;
           case TOKEN_ATOM_TITLE_C:
              // Titles go through CMUrlHelper.encodeSourcePathElement before storage, unlike the
              // other text fields.
              atomTitle = CMUrlHelper.encodeSourcePathElement(getText());
              break;
           case TOKEN_ATOM_UPDATED_C:
              // The updated text is parsed into a Date by CMStringHelper.parseDateTime.
              atomUpdated = CMStringHelper.parseDateTime(getText());
              break;
           case TOKEN_ATOM_CONTENT_TYPE_C:
              atomContent = getText();
              break;
           case TOKEN_CM_SEARCHPATH_C:
              cmPath = getText();
              break;
           case TOKEN_CM_STOREID_C:
              cmStoreID = getText();
              break;
           case TOKEN_CM_OBJCLASS_C:
              cmObjectClass = getText();
              break;
           case TOKEN_ATOM_FEED_C:
              // Runs once the whole feed has been read, after every entry has been added.
              if (!atomFeedNode.hasChildren())
                 atomFeedNode.setLeaf();        
           default: 
              break;
          }
    }
    
    private void clear()
    {
       atomID = null;
       atomTitle = null;
       atomUpdated = null;
       atomContent = null;
       atomLink = null;
       cmPath = null;
       cmStoreID = null;
       cmObjectClass = null;
    }
	
    @Override
    public final void characters(char ch[], int start, int length) throws SAXException
    {
       // SAX may split one element's text across several calls, so pieces are appended rather than
       // replacing the buffer.
       if (collectText)
          text.append(ch, start, length);
    }
    
    @Override
    public final void ignorableWhitespace(char ch[], int start, int length) throws SAXException 
    {
       if (collectText)
          text.append(ch, start, length);
    }
    
    /**
     * Each call starts a fresh buffer whatever t is, so text gathered for an earlier element is
     * dropped.
     */
    public final void captureText(boolean t) {
       collectText = t;
       text = new StringBuffer();
    }
    
    /**
     * Returns null only before the first captureText call; after that it returns the buffer
     * contents, which may be empty.
     */
    public final String getText() {
       if (text != null)
          return text.toString();
       else
          return null;
    }
}
