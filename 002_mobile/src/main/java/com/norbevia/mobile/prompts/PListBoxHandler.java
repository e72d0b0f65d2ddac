/*
 * Handles the SAX events for one list box element. It creates the PListBox when the element opens
 * and commits it when it closes. It collects each useValue and displayValue pair and adds it as an
 * option when the enclosing options element closes. All other elements go to BasePromptHandler.
 */
package com.norbevia.mobile.prompts;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class PListBoxHandler extends BasePromptHandler {
	public static final String ELEMENT = "PListBox";

	private PListBox box;

	private String useValue;

	private String displayValue;

	PListBoxHandler(PromptsContentHandler conversationHandler) {
		super(conversationHandler);
	}

	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (localName.equals(ELEMENT)) {
			box = new PListBox();
			setPrompt(box);
		} else if (!isCapturingOptions()
				&& (localName.equals("useValue") || localName
						.equals("displayValue"))) {
			captureText(true);
		} else {
			super.startElement(uri, localName, name, attributes);
		}
	}

	public void endElement(String uri, String localName, String qname)
			throws SAXException {
		if (localName.equals(ELEMENT)) {
			commitPrompt();
		} else if (!isCapturingOptions() && localName.equals("useValue")) {
			// useValue and displayValue are kept until the options element closes. Both must end
			// before it does; a missing one is passed to addOption as null.
			useValue = getText();
		} else if (!isCapturingOptions() && localName.equals("displayValue")) {
			displayValue = getText();
		} else if (!isCapturingOptions() && localName.equals("options")) {
			// addOption takes the use value first, so the box stores it under its display value.
			// The pair is then cleared so it cannot leak into the next option.
			box.addOption(useValue, displayValue);
			useValue = null;
			displayValue = null;
		} else {
			super.endElement(uri, localName, qname);
		}
	}
}
