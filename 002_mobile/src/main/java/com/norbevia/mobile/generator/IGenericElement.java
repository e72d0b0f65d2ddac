package com.norbevia.mobile.generator;

import com.norbevia.mobile.drill.DrillContext;
import com.norbevia.mobile.drill.DrillTargetInfo;
import com.norbevia.mobile.prompts.Prompt;

import java.util.Vector;

/**
 * A representation of an UI element.
 */
public interface IGenericElement {
	
    String getID();
    void setID( String id );
    
    /**
     * Obtain a prompt element housing the prompt specific information.
     * A null return value means we are not using a prompt element.
     *
     * @see com.norbevia.mobile.prompts.Prompt
     * 
     * @return A prompt element.
     */
	Prompt getPrompt();
    
	/**
	 * Set the value for the element in the document.  It is up to
	 * the specific document and element types to handle this.
	 * 
	 * @param value
	 */
    void setValue(String value);
    
    /**
     * Sets the URL for an image or hyperlink.
     *  
     * @param url For an image element the url will be the location of the image.
     * For a hyperlink element it will be the hyper link.
     */
    void setUrl(String url);

    /**
     * Sets a hint that this image element can be used as a hot spot map for 
     * drill throughs.   
     * 
     * @param name The name of the hot spot map, linked with the target drill
     * information.
     */
    void setMap(String name);

    /**
     * Add a hint to the element to use this drill context 
     * for drilling.
     * 
     * @param drillContext
     */
    void addDrillContext(DrillContext drillContext);

    /**
     * Request a specific image size.
     * 
     * @param width
     */
    void setWidth(int width);
    
    /**
     * Request a specific image size.
     * 
     * @param height
     */
    void setHeight(int height);

    void addDrillInfo(DrillTargetInfo drillInfo);
    
    /**
     * Set the column span of the element.  Element types 
     * that don't use this should treat the method as a noop.
     * 
     * @param colspan how many columns the element spans.
     */
    void setColspan(Integer colspan);

    /**
     * Set the row span of the element.  Element types 
     * that don't use this should treat the method as a noop.
     * 
     * @param rowspan how many rows the element spans.
     */
    void setRowspan(Integer rowspan);

    /**
     * Set whether this cell is a title. 
     * 
     * Table cells and rows use this concept to figure out how to lay out elements.
     */
    void setIsTitle(boolean isTitle);

    /**
     * Fixes the relative location of an element in the document.
     * 
     * @param parentPath The node ID of its parent element.
     * @param index The position of this element within its parent.
     * @throws StackOverflowError If this element is its own ancestor 
     */
    void resetNodePath(String parentPath, int index) throws StackOverflowError;

    /**
     * Marks the element as a layout element.
     * If this is true for an image based element it should not be displayed.
     */
    void setIsLayout(boolean isLayout);

    /**
     * Removes the elements marked hidden:true from the document.
     */
    void removeHidden();
    
    /**
     * Adds the given style name, so it will be applied to this element. 
     * 
     * (This functionality relates to CSS styles.)
     * 
     * @param styleName A style name.
     */
	void addStyle(String styleName);
    
	/**
	 * In Element these setters only act when a drill up/down context exists, which is not the case
	 * for copies made with the copy constructor.
	 */
	void setCanDrillUp(boolean canDrillUp);
    void setCanDrillDown(boolean canDrillDown);
    void setDrillUpDownContext(String target);
    void setDrillUpDownWidget(int page);

    /**
     * Adds an area (image area data) to the element.  Specific image formats translate to this.
     * 
     * @param area
     */
    void addArea(Area area);
    /**
     * In Element this returns null, so addArea on a plain Element throws NullPointerException;
     * only element types that return a list accept areas.
     */
    Vector getAreas();
    /**
     * Adding a child sets its parent and computes its node path from its position among the
     * parent's children.
     */
    void addChild(IGenericElement childElm);
}
