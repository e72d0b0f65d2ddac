/*
 * Collects PortalItem records from a browse response, one per item element, through
 * element-to-state transitions registered in the constructor. An item is created when item opens,
 * its label, itemType, cmPath, sourcePath and three permission flags are filled as those children
 * close, and on item close it is appended to m_items unless it lacks a label or its type code is
 * 50. getPortalItems copies the kept items into a new array in the order they were kept.
 */
package com.norbevia.mobile.xml;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.model.data.PortalItem;
import com.norbevia.mobile.vm.VM;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

public class XMLBrowsePortalHandler extends XMLResponseHandler
{
    /**
     * item is registered from state 1, and every child element only under STATE_ITEM.
     */
    public XMLBrowsePortalHandler()
    {
        super();
        
        // <item>
        addStateTransition("item", 1, STATE_ITEM);
        
        // <label>
        addStateTransition("label", STATE_ITEM, STATE_LABEL);

        // <itemType>
        addStateTransition("itemType", STATE_ITEM, STATE_ITEMTYPE);
        
        // <cmPath>
        addStateTransition("cmPath", STATE_ITEM, STATE_CMPATH);
        
        // <sourcePath>
        addStateTransition("sourcePath", STATE_ITEM, STATE_SOURCEPATH);
        
        // <canRead>
        addStateTransition("canRead", STATE_ITEM, STATE_ACCESSPERMISSION_READ);
        
        // <canExecute>
        addStateTransition("canExecute", STATE_ITEM, STATE_ACCESSPERMISSION_EXECUTE);
        
        // <canTraverse>
        addStateTransition("canTraverse", STATE_ITEM, STATE_ACCESSPERMISSION_TRAVERSE);
        
        // members
        m_items = new Vector();
        m_currentItem = null;
    }
    
    /**
     * Retrieve cached portal items
     * @return portal items
     */
    public PortalItem[] getPortalItems()
    {
        // A fresh array is built on each call; with no items kept it is empty, not null.
        int count = m_items == null ? 0 : m_items.size();
        PortalItem[] list = new PortalItem[count];
        for (int i = 0 ; i < count ; ++i)
                list[i] = (PortalItem)m_items.elementAt(i);
        return list;
    }
    
    @Override
    public void onStateHandlerStartState(int state, Attributes attrs) throws SAXParseException
    {
        super.onStateHandlerStartState(state, attrs);
        
        switch (state)
        {
        case STATE_ITEM:
            // Each opening item replaces m_currentItem, so values from a previous item never carry
            // over.
            m_currentItem = new PortalItem();
            break;
        }
    }
    
    @Override
    public void onStateHandlerEndState(int state, String characters) throws SAXParseException
    {
        super.onStateHandlerEndState(state, characters);
        
        switch (state)
        {
        case STATE_ITEM:
            // After an item is kept or dropped m_currentItem is null, so child states that end
            // before the next item opens change nothing.
            if (m_currentItem != null)
            {
            	// skip items that don't have a label
            	if (m_currentItem.label == null || m_currentItem.label.equals(""))
            	{
            		VM.log(CLASS, 2, "skipped item without a label");
            		m_currentItem = null;
            	}
            	// skip items with an unknown item type
            	else if (m_currentItem.itemType == 50)
            	{
            		VM.log(CLASS, 2, "skipped unknown item type");
            		m_currentItem = null;
            	}
            	
                // Both skip branches set m_currentItem to null, and this check uses that to tell a
                // kept item from a dropped one.
                if (m_currentItem != null)
                {
                	m_items.addElement(m_currentItem);
                	m_currentItem = null;
                }
			}
            break;
            
        case STATE_LABEL:
            if (m_currentItem != null)
                m_currentItem.label = characters;
            break;
            
        case STATE_ITEMTYPE:
            if (m_currentItem != null)
                m_currentItem.itemType = XMLHelper.crackItemType(characters);
            break;
            
        case STATE_CMPATH:
            if (m_currentItem != null)
            	m_currentItem.cmPath = characters;
            break;
            
        case STATE_SOURCEPATH:
            if (m_currentItem != null)
            	m_currentItem.sourcePath = characters;
            break;
            
        case STATE_ACCESSPERMISSION_READ:
            // Permission text is turned into booleans by CMStringHelper.parseBoolean.
            if (m_currentItem != null)
            	m_currentItem.canRead = CMStringHelper.parseBoolean(characters);
            break;
            
        case STATE_ACCESSPERMISSION_EXECUTE:
            if (m_currentItem != null)
            	m_currentItem.canExecute = CMStringHelper.parseBoolean(characters);
            break;
            
        case STATE_ACCESSPERMISSION_TRAVERSE:
            if (m_currentItem != null)
            	m_currentItem.canTraverse = CMStringHelper.parseBoolean(characters);
            break;
        }
    }
    
    private static Class   CLASS = XMLBrowsePortalHandler.class;
    
    /**
     * Values 8 to 15 name this handler's states as used in the constructor and both switch
     * statements.
     */
    private final static int STATE_ITEM                   = 8;
    
    private final static int STATE_LABEL                  = 9;
    private final static int STATE_ITEMTYPE               = 10;
    private final static int STATE_CMPATH                 = 11;
    private final static int STATE_SOURCEPATH             = 12;
    private final static int STATE_ACCESSPERMISSION_READ     = 13;
    private final static int STATE_ACCESSPERMISSION_EXECUTE  = 14;
    private final static int STATE_ACCESSPERMISSION_TRAVERSE = 15;
    
    /**
     * m_items keeps accepted items for the whole parse; m_currentItem is the item being filled and
     * is null between items.
     */
    private Vector         m_items;
    private PortalItem     m_currentItem;
}
