/*
 * Reads date-prompt settings into the handler's prompt as a PDateTimeBox, each as a record token
 * followed by a read token. Date UI and calendar type are stored as text, while the first and last
 * dates are parsed into date-times. Other tokens go to the base prompt element.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.prompts.PDateTimeBox;

public class LdxPromptDateElement extends LdxPromptElement
{
	public LdxPromptDateElement(LdxSourceHandler handler)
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
			case 144001:
				handler.createAndAddElement(19, null);
	
				break;
	
			case 144002:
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
				
			// The first date gets the start of the day appended and the last date the end of the
			// day, so a date-only range covers both whole days.
			case 144008:
				getPDateTimeBox().setFirstDate(CMStringHelper.parseDateTime(getText() + " 00:00:0.000"));
				
				break;
				
			case 144009:
				recordText(true);
				
				break;
				
			case 144010:
				getPDateTimeBox().setLastDate(CMStringHelper.parseDateTime(getText() + " 23:59:59.999"));
				
				break;
				
			default:
				super.processEvent(token);
		}
	}
}
