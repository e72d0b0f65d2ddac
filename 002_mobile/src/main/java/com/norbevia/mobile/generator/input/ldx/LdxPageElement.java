/*
 * Handles page-level events. Most events branch on the handler's getProcessPage flag. When it is
 * true, the page id text is recorded and a page element is created, subject to the report's page
 * limit. Header, footer and content are wrapped in child elements of kinds 4, 5 and 1, each with
 * an LdxSourceObserver pushed until its end event. The canFinish, canNext and canBack hints are
 * applied to the current element. When the flag is false, the handler toggles echo mode and skips
 * elements instead. Unhandled events fall through to LdxElement.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.generator.IGenericElement;

/**
 * Responsible for parsing and determining when the page tag has been finished
 * parsing.
 */
public class LdxPageElement extends LdxElement {

    /**
     * Recorded from the StartingPage text and applied to the page element at PAGE_END only when
     * non-null.
     */
    private String id;

    /**
     * Constructor.
     * 
     * @param handler
     *            Handler used to parse the ldx.
     */
    public LdxPageElement(LdxSourceHandler handler) {
        super(handler);
    }

    /**
     * Gets the page Id.
     * 
     * @return The page id.
     */
    public String getId() {
        return this.id;
    }
    
	/*
	 *(non-Javadoc)
	 * 
	 * @see com.norbevia.mobile.generator.input.ldx.LdxHandler.FilterFSM#processEvent(int)
	 */
    @Override
    public void processEvent(int type) {
        switch (type) {
            case 1010: // StartingPage
        	if(getHandler().getProcessPage() == true){
                handler.RecordTextNodeOn();
        	}else{
        		getHandler().setEchoMode(false);
        		getHandler().skipNextElement();
        	}
                break;
            case 1011: // Page
        	if(getHandler().getProcessPage() == true){
                this.id = handler.getTextNode();
                handler.RecordTextNodeOff();
        	}else{
        		getHandler().setEchoMode(true);
        		getHandler().skipNextElement();
        	}
                break;
            case 2000: // HEADER_START
                handler.createAndAddElement(4);
                // The observer is given 2001 as its end event; the matching HEADER_END case here
                // pops the header element.
                handler.pushFsm(new LdxSourceObserver(handler, 2001));
                break;
            case 2001: // HEADER_END
                handler.popCurrentElement();
                break;
            case 2100: // FOOTER_START
                handler.createAndAddElement(5);
                handler.pushFsm(new LdxSourceObserver(handler, 2101));
                break;
            case 2101: // FOOTER_END
                handler.popCurrentElement();
                break;
            case 2800: // PAGE_START
		if(getHandler().getProcessPage() == true){
	                getHandler().setEchoMode(true);
			// Creates a page when the limit is positive and not yet reached, or when the limit is
			// zero or negative (no limit). Example: limit 5 and count 5 gives no page and pops
			// this machine, and PAGE_END is then not handled here.
			if ((document.getPageCount() < document.getReport().getMaxPages() &&
				document.getReport().getMaxPages() > 0) || document.getReport().getMaxPages() <= 0)

			{
	                IGenericElement pageElement = document.createPageElement();
	                handler.addElement(pageElement, null);
			} 
			else 
			{
				// Parsing has been told to stop
				handler.popFsm();
			}
		}
                break;
            case 2801: // PAGE_END
		if(getHandler().getProcessPage() == true){
                IGenericElement pageEl = handler.getCurrentElement();
                // With no StartingPage text, the page element keeps whatever ID it already has.
                if (this.id != null) {
                    pageEl.setID(this.id);
                }
                handler.popCurrentElement();
                handler.popFsm();
		}else{
			getHandler().setEchoMode(false);
			getHandler().skipNextElement();
                	// The FSM is popped in both branches, so the page machine always ends at
                	// PAGE_END.
                	handler.popFsm();
		}
                break;
            case 2900: // CONTENT_START
                handler.createAndAddElement(1);
                handler.pushFsm(new LdxSourceObserver(this.handler, 2901));
                break;
            case 2901: // CONTENT_END
                handler.popCurrentElement();
                break;
            case 161001: //canFinish
            case 161003: //canNext
            case 161005: //canBack
            	 // The three hint openings share one case because each only starts recording.
            	 if(getHandler().getProcessPage() == true){
               	    handler.RecordTextNodeOn();
            	 } else {
            		getHandler().setEchoMode(false);
            		getHandler().skipNextElement();
       		 } 
                break;
            case 161002: //canFinish_CLOSE
         	 if(getHandler().getProcessPage() == true){
         		String canFinish = handler.getTextNode();
				if(canFinish != null)
				{
					IGenericElement pageEl = handler.getCurrentElement();
					// The test is case-insensitive on a leading "t": "True" gives true, while
					// "yes" or "" gives false.
					handler.getDocument().setPromptActionHintCanFinish(pageEl, canFinish.toLowerCase().startsWith("t"));
				}
				handler.RecordTextNodeOff();

         	 }else{
         		getHandler().setEchoMode(false);
         		getHandler().skipNextElement();
         	 }  
                break;
            case 161004: //canNext_CLOSE
          	 if(getHandler().getProcessPage() == true){
          		 	String canNext = handler.getTextNode();
					if(canNext != null)
					{
						IGenericElement pageEl = handler.getCurrentElement();
						handler.getDocument().setPromptActionHintCanNext(pageEl, canNext.toLowerCase().startsWith("t"));
					}
					handler.RecordTextNodeOff();

          	 }else{
          		getHandler().setEchoMode(false);
          		getHandler().skipNextElement();
          	 }  
                break;
            case 161006: //canBack_CLOSE
            	 if(getHandler().getProcessPage() == true){
            		 	String canBack = handler.getTextNode();
						if(canBack != null)
						{
							IGenericElement pageEl = handler.getCurrentElement();
							handler.getDocument().setPromptActionHintCanBack(pageEl, canBack.toLowerCase().startsWith("t"));
						}
						handler.RecordTextNodeOff();

            	 }else{
            		getHandler().setEchoMode(false);
            		getHandler().skipNextElement();
            	 }  
                break;
            default:
                // LdxElement handles style and drill events.
                super.processEvent(type);
                break;
        }
    }

}
