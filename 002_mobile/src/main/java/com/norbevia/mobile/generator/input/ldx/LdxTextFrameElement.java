package com.norbevia.mobile.generator.input.ldx;

public class LdxTextFrameElement extends LdxElement {
	
	boolean m_hasFormatVal = false;

	// constructor
	public LdxTextFrameElement(LdxSourceHandler handler) {
		super(handler);
	}
	
	public void reset() {
		m_hasFormatVal = false;
	}
	

	public void processEvent(int theEvent) {

      	switch(theEvent) {

      		// Once a format value has been seen, plain text values are ignored, so the format
      		// value takes priority.
      		case 1080: 
      			// we need to check to make sure we don't have a format value to
      			// determine if we should used the TEXT tag
      			if (!m_hasFormatVal)
      			{
      				handler.RecordTextNodeOn();
      			}
      			break;

      		case 1081: 
      			// if we have a format value then we don't care about this tag.
      			if (!m_hasFormatVal)
      			{
	      			String value = handler.getTextNode();
	      			document.setTextFrameElementValue(handler.getCurrentElement(), value);
	      			handler.RecordTextNodeOff();
      			}
    			break;
    			
      		case 2500:
    			handler.createAndAddElement( 11);
      			break; 

      		case 2501: 
      			handler.popCurrentElement();
      			// done handling TEXTFRAME ELEMENT
      			handler.popFsm();
      			break;
      			
      		case(3800):
      		{
      			// The flag stays set until reset, so later plain values in the same frame are
      			// skipped.
      			m_hasFormatVal = true;
      			handler.RecordTextNodeOn();
      			break;
      		}
      			
      		case(3801):
      		{

      			String value = handler.getTextNode();
    			document.setTextFrameElementValue(handler.getCurrentElement(), value);

      			handler.RecordTextNodeOff();
      			break;
      		}
      			
      		default:
      			// we want it to check the general parsing if there are any tags in here
      			super.processEvent(theEvent);
      			break;
      	} 
	}


}
