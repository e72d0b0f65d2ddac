/*
 * Maps integer element type codes to the concrete Vm element classes for one document, which every
 * created element receives. It also supplies new VmStyle objects, the shared VmStyleParser, and
 * casts from the generic interfaces to the Vm types. Type 8 yields null, type 17 builds a prompt
 * element around a new PButton, and any code not listed falls back to a plain VmElement that
 * carries that code.
 */
package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IElementFactory;
import com.norbevia.mobile.generator.IStyle;
import com.norbevia.mobile.generator.IStyleParser;
import com.norbevia.mobile.prompts.PButton;

import java.util.Vector;

public class VmElementFactory implements IElementFactory
{

    /**
     * Fixed at construction and handed to each element this factory creates.
     */
    private final Document document;

    public VmElementFactory(Document document)
    {
        this.document = document;
    }

    public IElement create(int type, IElement parent)
    {
        switch (type)
        {
            case 1:
                return new VmBodyElement(document, parent);

            case 2:
                return new VmCellElement(document, parent);

            case 3:
                return new VmChartElement(document, parent);

            case 4:
                return new VmFooterElement(document, parent);

            case 5:
                return new VmHeaderElement(document, parent);

            case 6:
                return new VmImageElement(document, parent);

            case 8:
                // Returns null rather than an element, so a caller creating type 8 must handle a
                // null result.
                return null;

            case 9:
                return new VmRowElement(document, parent);

            case 10:
                return new VmTableElement(document, parent);

            case 11:
                return new VmTextFrameElement(document, parent);

            case 12:
                return new VmMapElement(document, parent);

            case 13:
                return new VmDrillElement(document, parent);

            case 14:
                return new VmPageElement(document, parent);

            case 27:
                return new VmHLinkElement(document, parent);

            case 15:
                return new VmBlockElement(document, parent);
                
            case 16:
                return new VmHtmlElement(document, parent);
                
            case 17:
                // Each prompt element gets its own new PButton.
                return new VmPromptElement(document, parent, new PButton());
            default:
                // Unlisted codes still produce an element. For example, type 7 gives a plain
                // VmElement with type 7 and none of the subclass generation.
                return new VmElement(document, type, parent);
        }
    }

    public IStyle createStyle()
    {
        return new VmStyle();
    }

    public IStyle getStyle(Object styleObj)
    {
        // A cast only. An object that is not a VmStyle throws ClassCastException, and null is
        // returned as null.
        return (VmStyle) styleObj;
    }

    public IStyle[] getStyles(Vector vect)
    {
        // Every vector entry must be a VmStyle; any other entry makes toArray throw
        // ArrayStoreException.
        return (VmStyle[]) vect.toArray(new VmStyle[0]);
    }

    public IStyleParser getStyleParser()
    {
        return VmStyleParser.instance();
    }

    public IElement getTextFrameElement(IElement element)
    {
        // These three methods only cast. A wrong element class throws ClassCastException, and null
        // passes through unchanged.
        return (VmTextFrameElement) element;
    }

    public IElement getHtmlElement(IElement element)
    {
        return (VmHtmlElement) element;
    }

	public IElement getChartElement(IElement element) {
		return (VmChartElement) element;
	}


}
