package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.drill.DrillContext;
import com.norbevia.mobile.drill.DrillContextParam;
import com.norbevia.mobile.generator.IDocument;
import com.norbevia.mobile.generator.IGenericElement;
import com.norbevia.mobile.vm.VM;

/**
 * Eats any element that is parsed but hasn't been 
 * instructed to do anything.
 * 
 */
public class LdxElement implements LdxHandler.FilterFSM {

    /**
     * Class used as the log source for VM.log calls.
     */
    private static Class CLASS = LdxElement.class;

    protected LdxSourceHandler handler = null;
    protected IDocument document = null;
    protected String refId = null;

    protected DrillContext m_currentDrillContext;
    protected boolean isBookmark = false;
    protected DrillContextParam m_currentDrillParameter;
    /**
     * Running byte sum of names, values and MUNs seen inside the current drill context.
     */
    protected int m_currentDrillContextFingerprint;

    /**
     * Creates a new LdxElement.
     * 
     * @param handler
     *            Handler used to parse the ldx.
     */
    public LdxElement(LdxSourceHandler handler) {
        this.handler = handler;
        this.document = handler.getDocument();
    }

    /**
     * Turns recording on or off. <br>
     * <br>
     * Note that it is important to turn recording on and off. If it is not
     * turned on when a text node tag is found then the text node will be empty.
     * If you never turn it on and off, then it will build up and you will end
     * up with text nodes that you don't expect and it is a waste of resources.
     * 
     * @param on
     *            flag to determine if recording is being turned on or off.
     */
    public void recordText(boolean on) {
        // Two separate checks; exactly one of them runs for a given flag.
        if (on) {
            handler.RecordTextNodeOn();
        }

        if (!on) {
            handler.RecordTextNodeOff();
        }

    }

    /**
     * Gets the text from the current node and stops the current text recording.
     * 
     * @return The text from the current node.
     */
    public String getText() {

        String text = handler.getTextNode();
        recordText(false);

        return text;
    }

    /**
     * Determines if the current node represents a true value.
     * 
     * @return True if the text represents a true value, false otherwise.
     */
    public boolean isTrue() {

        // Only a lower-case leading "t" counts as true, so "True" returns false.
        String text = handler.getTextNode();
        recordText(false);

        return text.startsWith("t");
    }

    @Override
    public void reset() {
        // Do nothing
    }
    
    /**
     * Get the document that this element is operating on.
     * 
     * @return The document being operated on by this element.
     */
    public final IDocument getDocument() {
        return this.document;
    }

    /**
     * Get the handler that is currently parsing the document.
     * 
     * @return The handler that is parsing the document.
     */
    public final LdxHandler getHandler() {
        return this.handler;
    }

    /**
     * Eats the event.
     * 
     * @see com.norbevia.mobile.generator.input.ldx.LdxHandler.FilterFSM#processEvent(int)
     */
    @Override
    public void processEvent(int type) {
        switch (type) {
            /*style*/
            case 2400: //STYLE_OPEN
                handler.RecordTextNodeOn();
                break;
            case 2401: //STYLE_CLOSE
                // The recorded text is passed through generateStyleName before being added to the
                // current element.
                handler.getCurrentElement().addStyle(handler.generateStyleName(handler.getTextNode()));
                handler.RecordTextNodeOff();
                break;
        	  /*drill-up/down*/
            case 8000: //DRILL_CONTEXT_UPDOWN_OPEN
        	    handler.RecordTextNodeOn();
        	    break;
            case 8001: //DRILL_CONTEXT_UPDOWN_CLOSE
        	    IGenericElement me = handler.getCurrentElement();
        	    // With no current element the text is dropped but recording is still switched off.
        	    if (me != null){
        	    	// drill up-down is saved as text
        		    String ctx = handler.getTextNode();
        		    me.setDrillUpDownContext(ctx);
        		    me.setDrillUpDownWidget(document.getCurrentWidget());
        	    }
        	    handler.RecordTextNodeOff();
        	    break;
        	   
            /*drill-up/down direction */
            case 17600: //DRILL_DIRECTION_OPEN
            	handler.RecordTextNodeOn();
            	break;
            case 17601: //DRILL_DIRECTION_CLOSE
          	     me = handler.getCurrentElement();
            	if (me != null){
            		String direction = handler.getTextNode();
            		// Both comparisons ignore case; any other direction sets neither flag.
            		if (direction.equalsIgnoreCase("UP"))
            			me.setCanDrillUp(true);
            		if (direction.equalsIgnoreCase("DOWN"))
            			me.setCanDrillDown(true);
            	}
            	// Recording is not turned off here, unlike the other close cases.
            	break;
            case 110018: //DRILL_CONTEXT
            	// Pushed before re-injecting so the drill state sees its own opening event and
            	// creates the context.
            	handler.pushFsm(new DrillElement(handler));
            	handler.injectEvent(type);  
            	break;
            // no explicit default case needed, ignore all the other events
        }
    }
    
	/**
	 * Inner class; it writes the enclosing instance's drill context, parameter, fingerprint and
	 * bookmark fields.
	 */
	protected class DrillElement implements LdxHandler.FilterFSM{
		
	    public DrillElement(LdxSourceHandler handler) {
	    	 document = handler.getDocument();
	    }
	    
		public void reset(){
			m_currentDrillContext = null;
			m_currentDrillParameter = null;
			m_currentDrillContextFingerprint=0;
			isBookmark=false;  
		}
		
		public void processEvent(int type){
			switch (type){
			
			case 110018 : //DRILL_CONTEXT
			    m_currentDrillContext = new DrillContext();
				m_currentDrillContextFingerprint=0;
			    break;

			case 110019 : //DRILL_CONTEXT_CLOSE
			    // A context is stored only when not a bookmark and its drill index is zero or
			    // more; either way the state pops.
			    if (m_currentDrillContext != null && !isBookmark) {
			    	if(m_currentDrillContext.getDrillIndex()<0){
			    		VM.log(CLASS, 3, "ignoring invalid drill target");
			    	}else{
						handler.getCurrentElement().addDrillContext(m_currentDrillContext);					    	
			    	}
				    m_currentDrillContext = null;
			  	    isBookmark=false;  
				  }
				//should we pop here or wait for the close-tag?
			    handler.popFsm();
			    break;
			    
			/*parameters*/
			case 110026 : //CM_PARAM
			    // Parameters are only built inside an open drill context.
			    if(m_currentDrillContext!=null){
					m_currentDrillParameter=new DrillContextParam();
				}
			    break;

			case 110027 : //CM_PARAM_CLOSE
				if(m_currentDrillParameter!=null){
			    	// A parameter needs both a name and a value; otherwise it is logged and
			    	// dropped.
			    	if(m_currentDrillParameter.getName()==null || m_currentDrillParameter.getValue()==null){
			    		VM.log(CLASS, 3, "ignoring invalid or incomplete drill parameter");
			    	}else{
					    m_currentDrillContext.addParameter(m_currentDrillParameter);
			    	}
				    m_currentDrillParameter=null;
				}
				break;    
			
			/*values*/	    	
			case 110028 : //CM_VALUE
			    handler.RecordTextNodeOn();
			    break;
			    
			case 110029 : //CM_VALUE_CLOSE
			    if (m_currentDrillContext != null && m_currentDrillParameter != null) {
			    	// Only set when a CM_PARAM has opened a parameter within this context.
			    	m_currentDrillParameter.setValue(handler.getTextNode());
			    }
		  	    // The fingerprint is summed even when no drill context is open.
		  	    m_currentDrillContextFingerprint += generateDrillTargetFingerprint(handler.getTextNode());
			    handler.RecordTextNodeOff();
			    break;   
		    
			/*names*/
			case 1100 : //NAME
				handler.RecordTextNodeOn();
			    break;
			    
			case 1101 : //NAME_CLOSE
			    if (m_currentDrillContext != null) {
			    	if(m_currentDrillParameter!=null){
					    m_currentDrillParameter.setName(handler.getTextNode());
			    	}
			    }
			    m_currentDrillContextFingerprint += generateDrillTargetFingerprint(handler.getTextNode());
			    handler.RecordTextNodeOff();
			    break;	

			case 130038 : //MUN
				handler.RecordTextNodeOn();
			    break;
			    
			case 130039 : //MUN_CLOSE
			    if (m_currentDrillContext != null && m_currentDrillParameter != null) {
			    	  m_currentDrillParameter.setMun(handler.getTextNode());
			    	  handler.getDocument().setIsMUNUsed(true);			    	  
				}
			    m_currentDrillContextFingerprint += generateDrillTargetFingerprint(handler.getTextNode());
			    handler.RecordTextNodeOff();
			    break;
			    
			/*drill-index*/    
			case 110016 : //DRILL_INDEX
				handler.RecordTextNodeOn();
			    break;
			    
			case 110017 : //DRILL_INDEX_CLOSE
			    if (m_currentDrillContext != null) {
			    	// Integer.parseInt throws NumberFormatException on non-numeric or empty text.
			    	m_currentDrillContext.setDrillIndex(Integer.parseInt(handler.getTextNode()));
			    	m_currentDrillContext.setWidgetID(handler.getDocument().getCurrentWidget());
			    }
			    break;
			    
			// no explicit default case needed, ignore all the other events
			}
			
		}
	
	}
	
	/*
	 * generate a fingerprint of the string characters; used for storing drill-target context
	 */
	protected int generateDrillTargetFingerprint(final String characters) {
		
		// Sums signed bytes of the UTF-8 encoding, so bytes above 127 count as negative, e.g. "A"
		// gives 65 and "é" gives -61 + -87 = -148. Different strings with the same sum collide.
		byte[] byteArray;
	
		try {
			byteArray = characters.getBytes("UTF-8");
		} catch (Exception e) {
			// Falls back to the platform default encoding if UTF-8 encoding throws.
			byteArray = characters.getBytes();
		}
		
		int charSum = 0;
		
	    for (int i = 0; i < byteArray.length; i++) {
	    	charSum += byteArray[i];
		}

	    return charSum;

	}

}
