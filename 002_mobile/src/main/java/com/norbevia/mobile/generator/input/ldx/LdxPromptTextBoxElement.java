/*
 * Reads text-box settings into the handler's prompt as a PTextBox: numeric-only, multi-line and
 * masked flags. Each is a record token followed by a read token that counts text starting with "t"
 * as true. Other tokens go to the base prompt element.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.prompts.PTextBox;

public class LdxPromptTextBoxElement extends LdxPromptElement {
	public LdxPromptTextBoxElement(LdxSourceHandler handler) {
		super(handler);
	}

	private PTextBox getPTextBox() {
		return getPrompt() == null ? new PTextBox() : (PTextBox) getPrompt();
	}

	public void processEvent(int token) {
		switch (token) {
		case 142001:
			handler.createAndAddElement(18, null);

			break;

		case 142002:
			handler.popCurrentElement();

			handler.popFsm();

			break;

		case 142003:
			recordText(true);

			break;

		case 142004:
			getPTextBox().setNumericOnly(getText().startsWith("t"));

			break;

		case 142005: {
			recordText(true);

			break;
		}

		case 142006: {
			getPTextBox().setMultiLine(getText().startsWith("t"));

			break;
		}

		case 142007:
			recordText(true);

			break;

		case 142008:
			getPTextBox().setMasked(getText().startsWith("t"));

			break;

		case 142009:
			recordText(true);

			break;

		case 142010:
			// Calls recordText with false and sets no text-box property.
			recordText(false);

			break;

		default:
			super.processEvent(token);
		}
	}
}
