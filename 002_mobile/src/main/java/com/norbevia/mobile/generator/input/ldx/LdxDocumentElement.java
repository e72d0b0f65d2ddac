/*
 * Top-level machine for a document. Depending on whether the handler processes page content, it
 * switches the handler's echo mode and skips marker elements. It hands pages, style groups and
 * drill definitions to their own machines by pushing them and re-injecting the opening event.
 * Events it does not handle go to the base class.
 */
package com.norbevia.mobile.generator.input.ldx;

public class LdxDocumentElement extends LdxElement {
	
	static final String SO_VALUE_HASNEXTPAGE       = "NEXT";
	
	public LdxDocumentElement(LdxSourceHandler handler) {
		super(handler);
	}

	@Override
	public void processEvent(int event) {
		switch(event)
        {
			case 2800: {
				
				// When pages are not processed, echo is turned on and the next element is skipped
				// before the page machine takes over.
				if (!getHandler().getProcessPage()) {
					getHandler().setEchoMode(true);
					getHandler().skipNextElement();    // skip this extra element
				}
				handler.pushFsm(new LdxPageElement(handler));
				handler.injectEvent(event);
				
				break;
			}
			case 2802: {
				
				// When pages are processed, echo goes on and nothing is skipped; otherwise echo
				// goes off and the next element is skipped.
				if (getHandler().getProcessPage()) {
					getHandler().setEchoMode(true);
				} else {
                    getHandler().setEchoMode(false);
                    getHandler().skipNextElement();    // skip this extra element
				}
				
				
				break;
			}
			case 2803: {

               getHandler().setEchoMode(true);
               
				if (!getHandler().getProcessPage()) {
					getHandler().skipNextElement();    // skip this extra element
				}
				
				break;
			}
			case 3000: {
				
				handler.pushFsm(new LdxStyleGroupElement(handler));
				handler.injectEvent(event);
				
				break;
			}
			case 3300: {
				
				if (getHandler().getProcessPage()) {
					getHandler().setEchoMode(true);
				}
				break;
			}
			case 3301: {
				
				if (!getHandler().getProcessPage()) {
					 getHandler().skipNextElement();    // process the next element
				}
				// 3301 is the only event for which this machine pops itself.
				handler.popFsm();
				break;
			}
			case 3500: {

				// 3500 and 3501 act the same whatever the page flag is: echo off and then back on,
				// each skipping one element.
				getHandler().setEchoMode(false);
				getHandler().skipNextElement();    // skip this extra element
				
				break;
			}
			case 3501: {
				getHandler().setEchoMode(true);
				getHandler().skipNextElement();    // skip this extra element
				
				break;
			}
			
			case 9001: {

               getHandler().setEchoMode(true);
               
				if (!getHandler().getProcessPage()) {
					getHandler().skipNextElement();    // skip this extra element
				}
				
				break;
			}
			
			case 110030: {
				
				handler.pushFsm(new LdxDrillDefinitionsElement(handler));
				handler.injectEvent(event);
				break;
			}
			default:
				super.processEvent(event);
		}		
	}
}
