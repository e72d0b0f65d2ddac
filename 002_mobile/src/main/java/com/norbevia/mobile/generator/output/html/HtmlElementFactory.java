/*
 * Maps numeric element type codes to the HTML element subclass that renders them, and supplies
 * HtmlStyle-based styles and the HTML style parser. Prompt codes 17 to 25 build a prompt model,
 * mark it required and wrap it in an HtmlPromptElement. Code 26 wraps a data source prompt without
 * marking it required. Code 8 yields null, and any code without a case becomes a plain HtmlElement
 * carrying that code.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IElementFactory;
import com.norbevia.mobile.generator.IStyle;
import com.norbevia.mobile.generator.IStyleParser;
import com.norbevia.mobile.prompts.PButton;
import com.norbevia.mobile.prompts.PDataSource;
import com.norbevia.mobile.prompts.PDateTimeBox;
import com.norbevia.mobile.prompts.PListBox;
import com.norbevia.mobile.prompts.PSearchAndSelect;
import com.norbevia.mobile.prompts.PTextBox;
import com.norbevia.mobile.prompts.PTree;
import com.norbevia.mobile.prompts.Prompt;

import java.util.Vector;

public class HtmlElementFactory implements IElementFactory {
	public HtmlElementFactory(Document document) {
		this.document		= document;
	}

	/*
	 *	IElementFactory
	 */
	public IElement create(int elementType,IElement parent) {
		switch(elementType) {
				case 14:
						return new HtmlPageElement(document,parent);
			    case 16:
			    		return (new HtmlHtmlElement(document,parent));
				case 1:
						return (new HtmlBodyElement(document,parent));
				case 15:
						return (new HtmlBlockElement(document,parent));
				case 10:
						return new HtmlTableElement(document,parent);
				case 2:
						return new HtmlCellElement(document,parent);
				case 9:
						return new HtmlRowElement(document,parent);
				case 6:
						return new HtmlImageElement(document,parent);
				case 11:
						return new HtmlTextFrameElement(document,parent);
				case 5:
						return new HtmlHeaderElement(document,parent);
				case 4:
						return new HtmlFooterElement(document,parent);
				case 3:
						return new HtmlChartElement(document,parent);
				case 13:
						return new HtmlDrillElement(document,parent);
                                case 12:
                                    return new HtmlMapElement(document,parent);
				case 8:
						// Type 8 is printed as prompt by HtmlElement.debugDumpObject, but callers
						// get no element for it here.
						return null;
			    case 17:
			    	p = new PButton();
			    	p.setRequired(true);
			    	return new HtmlPromptElement(document, parent, p);
			    case 18: 
			    	p = new PTextBox();
			    	p.setRequired(true);
			    	return new HtmlPromptElement(document, parent, p);
			    case 19:   	
			    	// The four date and time codes differ only in the mode string given to
			    	// PDateTimeBox.
			    	p = new PDateTimeBox("DATE");
			    	p.setRequired(true);
			    	return new HtmlPromptElement(document, parent, p);
			    case 20:     	
			    	p = new PDateTimeBox("TIME");
			    	p.setRequired(true);
			    	return new HtmlPromptElement(document, parent, p);
			    case 21:     	
			    	p = new PDateTimeBox("DATETIME");
			    	p.setRequired(true);
			    	return new HtmlPromptElement(document, parent, p);
			    case 22:     	
			    	p = new PDateTimeBox("INTERVAL");
			    	p.setRequired(true);
			    	return new HtmlPromptElement(document, parent, p);
			    case 23:     	
			    	p = new PListBox();
			    	p.setRequired(true);
			    	return new HtmlPromptElement(document, parent, p);	
			    case 24:          	
			    	p = new PTree();
			    	p.setRequired(true);
			    	return new HtmlPromptElement(document, parent, p);
			    case 25:
			    	p = new PSearchAndSelect();
			    	p.setRequired(true);
			    	return new HtmlPromptElement(document, parent, p);
			    case 26:
			    	return new HtmlPromptElement(document, parent, new PDataSource());
			    case 27:
			    	return (new HtmlHLinkElement(document, parent));
			    // The requested type is kept, so an unmapped code 30 shows as unknown-30 in
			    // debugDumpObject.
			    default:
				return new HtmlElement(document,elementType,parent);
		}
	}
	public IStyle createStyle() {
		return (new HtmlStyle());
	}

	/**
	 * These casts require HtmlStyle instances; other objects cause ClassCastException, and
	 * getStyles throws ArrayStoreException for a Vector holding other types.
	 */
	public IStyle getStyle(Object style) {
		return (HtmlStyle)style;
	}

	public IStyle[] getStyles(Vector styles) {
		return (IStyle[])styles.toArray( new HtmlStyle[0] );
	}

	public IStyleParser getStyleParser() {
		return HtmlStyleParser.instance();
	}

	/**
	 * Each accessor only casts to the named subclass and returns the same element, throwing
	 * ClassCastException for any other element type.
	 */
	public IElement getTextFrameElement(IElement element) {
		return (HtmlTextFrameElement)element;
	}
	
	public IElement getHtmlElement(IElement element) {
		return (HtmlHtmlElement)element;
	}
	
	public IElement getChartElement(IElement element) {
		return (HtmlChartElement)element;
	}

	/*
	 *	Private
	 */

	private final Document document;
	/**
	 * Scratch slot used inside create; it keeps the prompt most recently built between calls.
	 */
	Prompt p;
}
