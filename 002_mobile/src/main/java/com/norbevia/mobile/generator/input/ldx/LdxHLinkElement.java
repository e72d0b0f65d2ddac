package com.norbevia.mobile.generator.input.ldx;

/**
 * Increments on the hyperlink element.
 * 
 */
public class LdxHLinkElement extends LdxElement {


	/**
	 * Constructor.
	 * 
	 * @param handler
	 *            Handler used to parse the ldx.
	 */
	public LdxHLinkElement(LdxSourceHandler handler)
	{
	    super(handler);
	}

	/**
	 * Process parsed event.
	 * 
	 * @see com.norbevia.mobile.generator.input.ldx.LdxElement#processEvent(int)
	 */
	@Override
	public void processEvent(int type)
	{
		switch (type)
		{
			case 2300: // HLINK_START
				// The observer pushed here is given 2301 as the event it waits for.
				this.handler.pushFsm(new LdxSourceObserver(this.handler, 2301));
				break;
			case 12000: // A_START
				this.handler.createAndAddElement(27);
				break;
			case 12001: // A_END

			    // The element is popped before the state so the anchor element ends with its tag.
			    this.handler.popCurrentElement();
				this.handler.popFsm();
				break;
			case 16700: // URL_START
				this.handler.RecordTextNodeOn();
				break;
			case 16701: // URL_END
				// The recorded URL is set on the anchor element created at A_START.
				this.handler.getCurrentElement().setUrl(this.handler.getTextNode());
				this.handler.RecordTextNodeOff();
				break;
			default:
				super.processEvent(type);
				break;
		}
	}
}
