/*
 * Reads search-and-select prompt settings into the handler's prompt as a PSearchAndSelect. Flags
 * and texts arrive as a record token then a read token, with text starting with "t" read as true.
 * Two flags track whether the parser is inside an options list or a choices list. The end of each
 * selection entry is routed by those flags to addOption or addSelection. Tokens not handled here,
 * and entry ends outside both lists, go to the base prompt element.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.prompts.PSearchAndSelect;

public class LdxPromptSearchAndSelectElement extends LdxPromptElement {
	/**
	 * Set and cleared by tokens 143019 and 143020, and checked before inSelChoices, so options win
	 * when both are on.
	 */
	private boolean inSelOptions = false;
	private boolean inSelChoices = false;

	public LdxPromptSearchAndSelectElement(LdxSourceHandler handler) {
		super(handler);
	}

	private PSearchAndSelect getPSearchAndSelect() {
		return getPrompt() == null ? new PSearchAndSelect() : (PSearchAndSelect) getPrompt();
	}

	public void processEvent(int token) {
		switch (token) {
		case 149001: {
			handler.createAndAddElement(25, null);
			break;
		}

		case 149002: {
			handler.popCurrentElement();
			handler.popFsm();
			break;
		}

		case 149003: {
			recordText(true);
			break;
		}

		case 149004: {
			getPSearchAndSelect().setMatchAnywhere(getText().startsWith("t"));
			break;
		}

		case 149007: {
			recordText(true);
			break;
		}

		case 149008: {
			getPSearchAndSelect().setMatchAll(getText().startsWith("t"));
			break;
		}

		case 149015: {
			recordText(true);
			break;
		}

		case 149016: {
			getPSearchAndSelect().setShowOpt(getText().startsWith("t"));
			break;
		}

		case 149010: {
			getPSearchAndSelect().setSearchValue(getText());
			break;
		}

		case 149009: {
			recordText(true);
			break;
		}

		case 143009: {
			recordText(true);
			break;
		}

		case 143010: {
			getPSearchAndSelect().setCascadeOn(getText());
			break;
		}

		case 149011: {
			recordText(true);
			break;
		}

		case 149012: {
			getPSearchAndSelect().setCaseInsensitive(getText().startsWith("t"));
			break;
		}

		case 143015: {
			recordText(true);
			break;
		}

		case 143016: {
			getPSearchAndSelect().setDisabled(getText().startsWith("t"));
			break;
		}

		case 149013: {
			recordText(true);
			break;
		}

		case 149014: {
			getPSearchAndSelect().setPrePopulate(getText().startsWith("t"));
			break;
		}

		case 143019: {
			inSelOptions = true;
			break;
		}

		case 143020: {
			inSelOptions = false;
			break;
		}

		// These tokens are consumed here and not passed on, so the base class's own choice flag is
		// not set by them.
		case 1400027: {
			inSelChoices = true;

			break;
		}

		case 1400028: {
			inSelChoices = false;

			break;
		}

		default: {
			// end of a selection entry: goes to the options or the choices list
			if (token == 1400016 ) {
				if ( inSelOptions ) {
					getPSearchAndSelect().addOption(getDisp(), getUse());
				} else if ( inSelChoices ) {
					getPSearchAndSelect().addSelection(getUse(), getDisp());
				} else {
					super.processEvent(token);
				}
			}
			else {
				super.processEvent(token);
			}
		}
		}
	}
}
