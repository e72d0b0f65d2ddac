/*
 * Renders a page as a div carrying the "page" CSS class. Prompt hints become attributes inside the
 * opening tag, and the children's HTML goes between the opening and closing tags.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;
import com.norbevia.mobile.generator.IPromptActionHints;

import java.io.PrintStream;

public class HtmlPageElement extends HtmlElement
{

	public HtmlPageElement(Document page, IElement parent)
	{
		super(page, 7, parent);
		addCssClass("page");
	}

	/**
	 * copy constructor
	 */
	public HtmlPageElement( HtmlPageElement original )
	{
		super( original );
	}

	/**
	 * @see com.norbevia.mobile.generator.Element#generateProgram(IGenerator, PrintStream)
	 */
	public void generateProgram(IGenerator generator, PrintStream stream)
	{
		// The hint attributes go before ">" so they land inside the opening div rather than in its
		// content.
		stream.print(generateTagOpen(HtmlGrammar.MNEMONIC_PAGE_BEGIN, generatePromptActionHints() + HtmlGrammar.HTML_TAG_END));
		super.generateProgram(generator, stream);
		stream.print(HtmlGrammar.MNEMONIC_PAGE_END);
	}
	
	//Append prompt hints for back, next and finish to page div for prompting
	public String generatePromptActionHints(){
		String ppHints = "";
		IPromptActionHints hints = getPromptActionHints();
		if(hints != null) {
			ppHints = ppHints + " canBack=\"" + hints.getCanBack()+"\"" ;
			ppHints = ppHints + " canNext=\"" + hints.getCanNext()+"\"" ;
			ppHints = ppHints + " canFinish=\"" + hints.getCanFinish()+"\"" ;
		} 
		return ppHints;
	}
}
