package com.norbevia.mobile.generator.input.ldx;

/**
 * Responsible for parsing and determining when the image tag has been finished
 * parsing.
 * 
 */
public class LdxImageElement extends LdxElement {

	/**
	 * Constructor.
	 * 
	 * @param handler
	 *            Handler used to parse the ldx.
	 */
	public LdxImageElement(LdxSourceHandler handler) {
		super(handler);
	}

	public void reset()
	{
		super.reset();
	}
	
	/**
	 * Processes events parsed from the ldx.
	 * 
	 * @see com.norbevia.mobile.generator.input.ldx.LdxHandler.FilterFSM#processEvent(int)
	 */
	@Override
	public void processEvent(int type) {

		switch (type) {
		case 2600: // IMG_START
			// Creates the image element that SRC_END later sets its URL on.
			this.handler.createAndAddElement(6);
			break;
		case 2601: // IMG_END
			// The element and this state are popped together when the image ends.
			this.handler.popCurrentElement();
			this.handler.popFsm();
			break;
		case 3200: // SRC_START
			this.handler.RecordTextNodeOn();
			break;
		case 3201: // SRC_END
			this.handler.getCurrentElement().setUrl(this.handler.getTextNode());
			this.handler.RecordTextNodeOff();
			break;
		default:
			super.processEvent(type);
			break;
		}

	}

}
