/*
 * Reads list-box prompt settings into the handler's prompt as a PListBox, including select UI,
 * cascade source and several flags read through isTrue. Only the options list is tracked here: an
 * entry ending inside it becomes an option. Choice lists, ranges and entries outside options are
 * left to the base prompt element, which adds them only while its own choice flag is on.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.prompts.PListBox;
import com.norbevia.mobile.vm.VM;

public class LdxPromptValueElement extends LdxPromptElement {
	private static final Class CLASS = LdxPromptValueElement.class;
	private boolean            inSelOptions;

	public LdxPromptValueElement(LdxSourceHandler handler) {
		super(handler);
	}

	private PListBox getPListBox() {
		return getPrompt() == null ? new PListBox() : (PListBox) getPrompt();
	}

	@Override
	public void processEvent(int token) {
		switch (token) {
		case 143001: {
			handler.createAndAddElement(23, null);
			break;
		}

		case 143002: {
			handler.popCurrentElement();
			handler.popFsm();
			break;
		}

		case 143003: {
			recordText(true);
			break;
		}

		case 143004: {
			getPListBox().setSelectUI(getText());

			break;
		}

		case 143007: {
			recordText(true);
			break;
		}

		case 143008: {
			getPListBox().setAuto(isTrue());

			break;
		}

		case 143009: {
			recordText(true);
			break;
		}

		case 143010: {
			String t = getText();

			VM.log(CLASS, 0, "Cascading on: " + t);
			getPListBox().setCascadeOn(t);

			break;
		}

		case 149013: {
			recordText(true);
			break;
		}

		case 149014: {
			getPListBox().setPrePopulate(isTrue());

			break;
		}

		case 143015: {
			recordText(true);
			break;
		}

		case 143016: {
			getPListBox().setDisabled(isTrue());

			break;
		}

		case 143017: {
			recordText(true);
			break;
		}

		case 143018: {
			getPListBox().setAutoCascade(isTrue());

			break;
		}

		case 143019:
			inSelOptions = true;

			break;

		case 143020:
			inSelOptions = false;

			break;

		default:
			// Outside the options list the entry end reaches the base class, which adds a
			// selection only if token 1400027 has turned its choice flag on.
			if (token == 1400016 ) {
				if ( inSelOptions ) {
					getPListBox().addOption(getUse(), getDisp());
				} else {
					super.processEvent(token);
				}
			} else {
				super.processEvent(token);
			}
		}
	}
}
