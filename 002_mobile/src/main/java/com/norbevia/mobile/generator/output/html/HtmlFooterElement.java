/*
 * Renders a footer element as a div with CSS class footer that wraps its children's HTML.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;

import java.io.PrintStream;

public class HtmlFooterElement extends HtmlElement {
	public HtmlFooterElement(Document page,IElement parent) {
		super(page,4,parent);
                addCssClass("footer");
	}

	public HtmlFooterElement(HtmlFooterElement other) {
		super(other);
	}

	/*
	 *	IElement
	 */

	public void generateProgram(IGenerator generator,PrintStream out) {
		out.print(generateTagOpen("<div",">"));

		/*
		 *	Now output the children.
		 */
		super.generateProgram(generator,out);
		out.print("</div>");
	}

        /**
         * Reports itself as focusable, but generateTagOpen skips the id for type 4, so the div
         * carries only its class.
         */
        protected boolean isFocusable() {
            return true;
        }

}
