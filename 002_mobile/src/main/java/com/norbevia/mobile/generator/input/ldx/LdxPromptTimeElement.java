/*
 * Reads time-prompt settings into the handler's prompt as a PDateTimeBox: clock mode and time UI
 * as text, plus whether seconds and milliseconds are shown. Those two are flags that count text
 * starting with "t" as true. Each setting is a record token followed by a read token, and other
 * tokens go to the base prompt element.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.prompts.PDateTimeBox;

public class LdxPromptTimeElement extends LdxPromptElement {
	public LdxPromptTimeElement(LdxSourceHandler handler) {
		super(handler);
	}
	
	private PDateTimeBox getPDateTimeBox() {
		return getPrompt() == null ? new PDateTimeBox() : (PDateTimeBox) getPrompt();
	}

	public void processEvent(int token) {
		switch (token) {
		case 145001:
			handler.createAndAddElement(20, null);

			break;

		case 145002:
			handler.popCurrentElement();

			handler.popFsm();

			break;

		case 145005:
			recordText(true);

			break;

		case 145006:
			getPDateTimeBox().setClockMode(getText());

			break;

		case 145003:
			recordText(true);

			break;

		case 145004:
			getPDateTimeBox().setTimeUI(getText());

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
