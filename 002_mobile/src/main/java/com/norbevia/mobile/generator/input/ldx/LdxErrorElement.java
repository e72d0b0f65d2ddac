package com.norbevia.mobile.generator.input.ldx;

/**
 * Responsible for parsing and determining when the error tag has been finished
 * parsing.
 * 
 */
public class LdxErrorElement extends LdxElement {

	private String message;
	private String trace;
	
	/**
	 * Constructor.
	 * 
	 * @param handler
	 *            Handler used to parse the ldx.
	 */
	public LdxErrorElement(LdxSourceHandler handler) {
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
		// Both end events store whatever message and trace were collected, then leave this state.
		case 110037: // ERROR ELEMENT END
		case 110041:

		    if (this.message != null) {
			    this.handler.getDocument().getReport().setErrorMsg(this.message);
		    }

		    if (this.trace != null) {
		    	this.handler.getDocument().getReport().setTrace(this.trace);
		    }

		    this.handler.popFsm();
			break;

		case 110038: // ERROR_TYPE_OPEN
		case 110050: // ERROR_TYPE_LOC_REF_OPEN
			
			recordText(true);
			break;

		case 110039: // ERROR MESSAGE CLOSE
		case 110043: // ERROR_MESSAGE_LOC_REF_CLOSE
			this.message = getText();
			break;

		// Opening a message clears the earlier message and starts recording the new one.
		case 110040: // ERROR_MESSAGE_OPEN
			message = null;
			recordText(true);
			break;

		case 110042: // ERROR_MESSAGE_LOC_REF_OPEN
			recordText(true);
			break;

		case 110051: // ERROR_TYPE_LOC_REF_CLOSE
		    trace = getText();
			break;

		default:
			super.processEvent(type);
			break;
		}

	}

}
