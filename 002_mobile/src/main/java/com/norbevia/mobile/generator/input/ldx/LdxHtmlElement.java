package com.norbevia.mobile.generator.input.ldx;

/**
 * Responsible for parsing and determining when the html tag has been finished
 * parsing.
 * 
 */
public class LdxHtmlElement extends LdxElement {

	/**
	 * Constructor.
	 * 
	 * @param handler
	 *            Handler used to parse the ldx.
	 */
	public LdxHtmlElement(LdxSourceHandler handler) {
		super(handler);
	}

	/**
	 * Processes events parsed from the ldx.
	 * 
	 * @see com.norbevia.mobile.generator.input.ldx.LdxHandler.FilterFSM#processEvent(int)
	 */
	@Override
	public void processEvent(int type) {

		switch (type) {
		case 1080: // HTML_VALUE_OPEN
			this.handler.RecordTextNodeOn();
			break;
		case 1081: // HTML_VALUE_CLOSE
			String value = this.handler.getTextNode();
			// The value goes to the document for the current element rather than onto the element
			// itself.
			this.document.setHtmlElementValue(this.handler.getCurrentElement(), value);
			this.handler.RecordTextNodeOff();
			break;
		case 3900: // STYLE
			this.handler.createAndAddElement(16);
			break;
		// Popping the element then the state closes the element that STYLE created.
		case 3901: // /STYLE
			this.handler.popCurrentElement();
			this.handler.popFsm();
			break;
		default:
			super.processEvent(type);
			break;
		}

	}

}
