/*
 * Reads date-time prompt settings into the handler's prompt as a PDateTimeBox. It uses the same
 * property tokens as the date element but its own open and close tokens. The first and last values
 * are parsed exactly as given, with no time of day appended, so the text itself must hold the
 * time. Other tokens go to the base prompt element.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.prompts.PDateTimeBox;

public class LdxPromptDateTimeElement extends LdxPromptElement
{
	public LdxPromptDateTimeElement(LdxSourceHandler handler)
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
			case 146001:
				handler.createAndAddElement(21, null);
	
				break;
	
			case 146002:
				handler.popCurrentElement();
	
				handler.popFsm();
	
				break;
	
			case 144003:
				recordText(true);
	
				break;
				
			case 144004:
				getPDateTimeBox().setDateUI(getText());
				
				break;
				
			case 144005:
				recordText(true);
				
				break;
				
			case 144006:
				getPDateTimeBox().setCalendarType(getText());
				
				break;
			
			case 144007:
				recordText(true);
				
				break;
				
			case 144008:
				getPDateTimeBox().setFirstDate(CMStringHelper.parseDateTime(getText()));
				
				break;
				
			case 144009:
				recordText(true);
				
				break;
				
			case 144010:
				getPDateTimeBox().setLastDate(CMStringHelper.parseDateTime(getText()));
				
				break;
			
			default:
				super.processEvent(token);
		}
	}
}
