/*
 * Builds an About model from the server's about response by registering element-to-state
 * transitions and filling fields as each element closes. The constructor maps about from state 1,
 * product, vendor and version under about, and the five version parts under version. The About
 * object is created when about opens, each child's text is stored when that child ends, and
 * getAboutInformation returns the result after parsing, or null if no about element started.
 */
package com.norbevia.mobile.xml;

import com.norbevia.mobile.model.data.About;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

/**
 * Parse the server response for the "about" method
 */
public class XMLAboutHandler extends XMLResponseHandler
{
    /**
     * Each transition names an element, the state it must appear in and the state it enters;
     * major, minor, minor2, minor3 and build are registered only under STATE_ABOUT_VERSION, not
     * directly under about.
     */
    public XMLAboutHandler()
    {
        super();
                
        // <about>
        addStateTransition("about", 1, STATE_ABOUT);
        
        // <product>
        addStateTransition("product", STATE_ABOUT, STATE_ABOUT_PRODUCT);

        // <vendor>
        addStateTransition("vendor", STATE_ABOUT, STATE_ABOUT_VENDOR);
      
        // <version>
        addStateTransition("version", STATE_ABOUT, STATE_ABOUT_VERSION);
       
        // <major>
        addStateTransition("major", STATE_ABOUT_VERSION, STATE_ABOUT_VERSION_MAJOR);
        
        // <minor>
        addStateTransition("minor", STATE_ABOUT_VERSION, STATE_ABOUT_VERSION_MINOR);
        
        // <minor2>
        addStateTransition("minor2", STATE_ABOUT_VERSION, STATE_ABOUT_VERSION_MINOR2);
        
        // <minor3>
        addStateTransition("minor3", STATE_ABOUT_VERSION, STATE_ABOUT_VERSION_MINOR3);
        
        // <build>
        addStateTransition("build", STATE_ABOUT_VERSION, STATE_ABOUT_VERSION_BUILD);
    }
    
    /**
     * Method to retrieve about Information
     * @return about information model
     */
    public About getAboutInformation()
    {
    	// Null until an about element has started; any child element that never appeared leaves
    	// its field as the About object initialized it.
    	return m_currentItem;
    }
    
    @Override
    public void onStateHandlerStartState(int state, Attributes attrs) throws SAXParseException
    {
        // The base handler runs first, then this class reacts to the state.
        super.onStateHandlerStartState(state, attrs);
        
        switch (state)
        {
        case STATE_ABOUT:
            // A new About is made each time about opens, so a second about element would replace
            // the first one and its values.
            m_currentItem = new About();
            break;
        }
    }
    
    @Override
    public void onStateHandlerEndState(int state, String characters) throws SAXParseException
    {
        super.onStateHandlerEndState(state, characters);
        
        switch (state)
        {
        case STATE_ABOUT_PRODUCT:
            // Values are stored as the raw element text with no parsing or trimming, so a major of
            // 10 is kept as the string 10, not a number.
            if (m_currentItem != null)
                m_currentItem.product = characters;
            break;
            
        case STATE_ABOUT_VENDOR:
            if (m_currentItem != null)
                m_currentItem.vendor = characters;
            break;
            
        case STATE_ABOUT_VERSION_MAJOR:
            if (m_currentItem != null)
                m_currentItem.versionMajor = characters;
            break;
            
        case STATE_ABOUT_VERSION_MINOR:
            if (m_currentItem != null)
                m_currentItem.versionMinor = characters;
            break;
            
        case STATE_ABOUT_VERSION_MINOR2:
            if (m_currentItem != null)
                m_currentItem.versionMinor2 = characters;
            break;
            
        case STATE_ABOUT_VERSION_MINOR3:
            if (m_currentItem != null)
                m_currentItem.versionMinor3 = characters;
            break;
            
        case STATE_ABOUT_VERSION_BUILD:
            if (m_currentItem != null)
                m_currentItem.versionBuild = characters;
            break;
        }
    }
    
    /**
     * Values 8 through 16 identify this handler's states; they are the numbers passed to
     * addStateTransition and matched in the two switch statements.
     */
    private final static int STATE_ABOUT                   = 8;
    
    private final static int STATE_ABOUT_PRODUCT           = 9;
    private final static int STATE_ABOUT_VENDOR            = 10;
    private final static int STATE_ABOUT_VERSION           = 11;
    
    private final static int STATE_ABOUT_VERSION_MAJOR     = 12;
    private final static int STATE_ABOUT_VERSION_MINOR     = 13;
    private final static int STATE_ABOUT_VERSION_MINOR2    = 14;
    private final static int STATE_ABOUT_VERSION_MINOR3    = 15;
    private final static int STATE_ABOUT_VERSION_BUILD     = 16;
    
    /**
     * Holds the About under construction and, after parsing, the result returned by
     * getAboutInformation.
     */
    private About	m_currentItem = null;
}
