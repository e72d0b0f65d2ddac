/*
 * Document-level operations that element-building code calls: creating elements and pages,
 * tracking widget and page counters, registering drill elements and drill targets, and managing
 * named styles. Several setters take the element as an argument, so value, row-span, area-label
 * and prompt-hint changes go through the document rather than the element.
 */
package com.norbevia.mobile.generator;

import com.norbevia.mobile.drill.DrillTargetInfo;
import com.norbevia.mobile.prompts.Prompt;

import java.util.Hashtable;

/**
 * The data and methods common to xml specific and vm (parsed) documents.
 * 
 */
public interface IDocument {
	
	void ensureDocuments(int documentIndex);
    IGenericElement createElement(int type, IGenericElement parent);
    IReport getReport();
    int getPageIndex();
    void addDrillElement(IGenericElement elm);
    void addDrillTarget(DrillTargetInfo info);
    int getCurrentWidget();
    void setIsMUNUsed(boolean isMUNUsed);
    int getPageCount();
    IGenericElement getPageElement(int pageNum);
    boolean getHasNextPage();
    boolean isBuxReport();
    void pushWidget();
    int getRootPageIndex();
    void incrementWidgetPage();
    void setHasNextPage();
    void popWidget();
    IGenericElement createPageElement();
    void setUnsupportedDrillFlag(boolean bUnsupported );
    /**
     * Takes the caller's Hashtable and returns nothing; compareDrillthroughModelPath accepts a
     * table of the same kind alongside a single path.
     */
    void getDrillTargetCMPaths(Hashtable paths);
    boolean isMemberUniqueNameUsed();
    boolean compareDrillthroughModelPath(String cmPath, Hashtable cmPaths);
    int getCurrentWidgetPage();        
    void setHtmlElementValue(IGenericElement htmlElm, String textNodeValue);
    void setTextFrameElementValue( IGenericElement textFrameElm, String textNodeValue );
    void setRowSpan( int rowspan, IGenericElement cellElm, int width );
    void updateAreaLabel(IGenericElement imgElm, Area area, String tail);
	void setPromptActionHintCanBack( IGenericElement elm, boolean value );
	void setPromptActionHintCanNext( IGenericElement elm, boolean value );
	void setPromptActionHintCanFinish( IGenericElement elm, boolean value );	
	com.norbevia.mobile.prompts.Prompt findPromptBox(IGenericElement elm);
	void addNamedStyle(IGenericStyle style);
	IGenericStyle createStyle();
	/**
	 * Returns the GenericElementStack implementation paired with this document type.
	 */
	GenericElementStack createGenericElementStack();
}
