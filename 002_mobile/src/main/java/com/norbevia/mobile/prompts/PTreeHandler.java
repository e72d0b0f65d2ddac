/*
 * SAX handler that builds a PTree from a PTreePrompt element. The texts of useValue and
 * displayValue are buffered into optionKey and optionValue, and when the enclosing options element
 * closes, the pair becomes either a root node or an ancestry entry, depending on whether parsing
 * is inside a selectionsAncestry element. treeUI and canExpand set tree properties, and the rest
 * goes to BasePromptHandler.
 */
package com.norbevia.mobile.prompts;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class PTreeHandler extends BasePromptHandler {

	public static final String ELEMENT = "PTreePrompt";

	private PTree tree;
	private String optionKey;
	private String optionValue;
	private boolean selectionsAncestry;

	PTreeHandler(PromptsContentHandler conversationHandler) {
		super(conversationHandler);
	}

	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (localName.equals(ELEMENT)) {
			tree = new PTree();
			setPrompt(tree);
		} else if (localName.equals("treeUI") || localName.equals("canExpand")) {
			captureText(true);
		} else if (localName.equals("selectionsAncestry")) {
			captureText(true);
			selectionsAncestry = true;
		} else if (isCapturingOptions()) {
			super.startElement(uri, localName, name, attributes);
		} else if (localName.equals("useValue")
				|| localName.equals("displayValue")) {
			captureText(true);
		} else
			super.startElement(uri, localName, name, attributes);
	}

	public void endElement(String uri, String localName, String qname)
			throws SAXException {
		if (localName.equals(ELEMENT))
			commitPrompt();
		else if (localName.equals("canExpand"))
			tree.setCanExpand(getText().startsWith("t"));
		else if (localName.equals("treeUI"))
			tree.setTreeUI(getText());
		else if (localName.equals("selectionsAncestry")) {
			selectionsAncestry = false;
		} else if (isCapturingOptions()) {
			super.endElement(uri, localName, qname);
		} else if (localName.equals("useValue")) {
			optionKey = getText();
		} else if (localName.equals("displayValue")) {
			optionValue = getText();
		} else if (localName.equals("options")) {
			// Relies on useValue and displayValue having closed before options does. The fields
			// are reset afterwards, so a child missing from the next option gives null rather than
			// the previous value.
			if (selectionsAncestry)
				tree.addSelectionsAncestry(optionValue, optionKey);
			else
				tree.add(optionValue, optionKey);
			optionKey = null;
			optionValue = null;
		} else
			super.endElement(uri, localName, qname);
	}
}
