/*
 * SAX handler that builds a PTextBox: the PTextBox start element creates it and registers it with
 * setPrompt, its end element commits it, and the captured text of the numericOnly child sets the
 * numeric flag, while other elements go to BasePromptHandler.
 */
package com.norbevia.mobile.prompts;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class PTextBoxHandler extends BasePromptHandler {

	public static final String ELEMENT = "PTextBox";
	private PTextBox box;

	PTextBoxHandler(PromptsContentHandler conversationHandler) {
		super(conversationHandler);
	}

	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (localName.equals(ELEMENT)) {
			box = new PTextBox();
			setPrompt(box);
		} else if (localName.equals("numericOnly")) {
			captureText(true);
		} else
			super.startElement(uri, localName, name, attributes);
	}

	public void endElement(String uri, String localName, String qname)
			throws SAXException {
		// Only text starting with a lowercase "t", as in "true", turns numericOnly on, and box
		// must already have been created by the PTextBox start element.
		if (localName.equals(ELEMENT))
			commitPrompt();
		else if (localName.equals("numericOnly"))
			box.setNumericOnly(getText().startsWith("t"));
		else
			super.endElement(uri, localName, qname);
	}

}
