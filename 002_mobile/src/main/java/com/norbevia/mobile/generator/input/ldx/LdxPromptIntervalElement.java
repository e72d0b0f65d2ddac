/*
 * Reads interval-prompt settings into the handler's prompt as a PDateTimeBox: only whether seconds
 * and milliseconds are displayed. Each is a record token then a read token that counts text
 * starting with "t" as true. It shares these token numbers with the time element but has its own
 * open and close tokens, and everything else goes to the base prompt element.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.prompts.PDateTimeBox;

public class LdxPromptIntervalElement extends LdxPromptElement
{
	public LdxPromptIntervalElement(LdxSourceHandler handler)
	{
		super(handler);
	}
	
	private PDateTimeBox getPDateTimeBox() {
		return getPrompt() == null ? new PDateTimeBox() : (PDateTimeBox) getPrompt();
	}
	
	public void processEvent(int token)
	{
		switch (token)
		{
			case 147001:
				handler.createAndAddElement(22, null);
	
				break;
	
			case 147002:
				handler.popCurrentElement();
	
				handler.popFsm();
	
				break;
				
			case 145007:
				recordText(true);
				
				break;
				
			case 145008:
				getPDateTimeBox().setDisplaySeconds(getText().startsWith("t"));
				
				break;
				
			case 145009:
				recordText(true);
				
				break;
				
			case 145010:
				getPDateTimeBox().setDisplayMilliSeconds(getText().startsWith("t"));
				
				break;
				
			default:
				super.processEvent(token);
		}
	}
}
