/*
 * Handles the SAX events for one search-and-select element. It creates the PSearchAndSelect when
 * the element opens and commits it when it closes. Text of the id, parameter and flag elements is
 * captured and copied onto the box. useValue and displayValue pairs become options when the
 * enclosing options element closes. Other elements go to BasePromptHandler.
 */
package com.norbevia.mobile.prompts;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PSearchAndSelectHandler extends BasePromptHandler {
	public static final String ELEMENT = "PSearchAndSelect";

	private PSearchAndSelect box;

	private String useValue;

	private String displayValue;

	PSearchAndSelectHandler(PromptsContentHandler conversationHandler) {
		super(conversationHandler);
	}

	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (localName.equals(ELEMENT)) {
			box = new PSearchAndSelect();
			setPrompt(box);
		} else if (localName.equals("id") || localName.equals("parameter")
				|| localName.equals("caseInsensitive")
				|| localName.equals("matchAll")
				|| localName.equals("matchAnywhere")) {
			// These elements are captured even while options are being captured, unlike useValue
			// and displayValue.
			captureText(true);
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
		} else if (localName.equals("id")) {
			box.setId(getText());
		} else if (!isCapturingOptions() && localName.equals("useValue")) {
			useValue = getText();
		} else if (!isCapturingOptions() && localName.equals("displayValue")) {
			displayValue = getText();
		} else if (!isCapturingOptions() && localName.equals("options")) {
			// Display value is passed as the key. A missing useValue or displayValue would leave
			// null, which the box's Hashtable rejects with NullPointerException.
			box.addOption(displayValue, useValue);
			useValue = null;
			displayValue = null;
		} else if (localName.equals("parameter")) {
			box.setParameter(getText());
		} else if (localName.equals("caseInsensitive")) {
			// Any text starting with lowercase "t" sets the flag. For example, "true" gives true,
			// while "True" or "false" give false.
			box.setCaseInsensitive(getText().startsWith("t"));
		} else if (localName.equals("matchAll")) {
			box.setMatchAll(getText().startsWith("t"));
		} else if (localName.equals("matchAnywhere")) {
			box.setMatchAnywhere(getText().startsWith("t"));
		} else {
			super.endElement(uri, localName, qname);
		}
	}
}
