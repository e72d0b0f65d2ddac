/*
 * A Document variant for HTML output that creates its elements and styles through the element
 * factory and uses a simple element stack.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.GenericElementStack;
import com.norbevia.mobile.generator.IDocument;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenericElement;
import com.norbevia.mobile.generator.IGenericStyle;
import com.norbevia.mobile.generator.NullElement;
import com.norbevia.mobile.generator.SimpleElementStack;
import com.norbevia.mobile.prompts.Prompt;

/**
 * Class HtmlDocument
 *
 */ 
public class HtmlDocument extends Document
{
	/**
	 * @param containerDoc
	 * @param reportCompiler
	 */
	public HtmlDocument(IDocument containerDoc, ReportCompiler reportCompiler)
	{
		super("html", containerDoc, reportCompiler);
	}

	public IElement createElement(int eleType, IGenericElement parentElement) 
	{
		// parentElement must be an IElement, or the cast throws ClassCastException.
		return getElementFactory().create(eleType, (IElement)parentElement);
	}
	
	public GenericElementStack createGenericElementStack() 
	{
		return new SimpleElementStack();
	}

	protected IElement createPageElementImpl()
	{
		// Each call creates a new page element with the null element as its parent and registers
		// it with the document before returning it.
		final IElement pageElement = createElement(14, NullElement.instance());
		addPageElement(pageElement);
		return pageElement;
	}
	
	 /**
	  * Looks only at direct children and returns the first non-null prompt; with no children or no
	  * prompt it returns null.
	  */
	 public Prompt findPromptBox(IGenericElement currentElement) {
		 IElement current = (IElement)currentElement;
		 IElement[] children = current.getChildren();
		 Prompt promptBox=null;
		 if (children != null){
			 for (IElement child : children)
			 {
				 promptBox = child.getPrompt();
				 if (promptBox!=null)
					 break;
			 }
		 }
		 return promptBox;
	 }
		
	public IGenericStyle createStyle() 
	{
		return getElementFactory().createStyle();
	}
}
