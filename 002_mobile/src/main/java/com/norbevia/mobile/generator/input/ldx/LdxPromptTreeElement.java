/*
 * Reads tree-prompt settings into the handler's prompt as a PTree, each arriving as a record token
 * then a read token. Three flags track which list is being parsed. Inside the ancestors list,
 * entry values go straight into the tree's ancestry. Inside options or choices, the end of an
 * entry is passed to add or addSelection. Other tokens, and entries outside these lists, go to the
 * base prompt element.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.prompts.PTree;

public class LdxPromptTreeElement extends LdxPromptElement {
	private boolean inSelOptions = false;
	private boolean inSelChoices = false;
	private boolean inAncestors = false;

	public LdxPromptTreeElement(LdxSourceHandler handler) {
		super(handler);
	}

	private PTree getPTree() {
		return getPrompt() == null ? new PTree() : (PTree) getPrompt();
	}

	public void processEvent(int token) {
		switch (token) {
		case 150001: {
			handler.createAndAddElement(24, null);
			break;
		}

		case 150002: {
			handler.popCurrentElement();
			handler.popFsm();
			break;
		}

		case 150003: {
			recordText(true);
			break;
		}

		case 150004: {
			getPTree().setTreeUI(getText());
			break;
		}

		case 150011: {
			recordText(true);
			break;
		}

		case 150012: {
			// The text must be a whole number: "2" gives 2, while empty or non-numeric text makes
			// Integer.parseInt throw NumberFormatException out of processEvent.
			getPTree().setPrePopulateLevels(Integer.parseInt(getText()));
			break;
		}

		case 150013: {
			recordText(true);
			break;
		}

		case 150014: {
			getPTree().setCanExpand(getText().startsWith("t"));
			break;
		}

		case 150015: {
			recordText(true);
			break;
		}

		case 150016: {
			getPTree().setMoreData(getText().startsWith("t"));
			break;
		}

		case 150017: {
			inAncestors = true;
			break;
		}

		case 150018: {
			inAncestors = false;
			break;
		}

		case 1400011: {
			// Outside the ancestors list the base class records and stores the entry's use value
			// as usual.
			if ( !inAncestors ) {
				super.processEvent(token);
				break;
			}
			recordText(true);
			break;
		}

		case 1400012: {
			if ( !inAncestors ) {
				super.processEvent(token);
				break;
			}
			String t = getText();

			// an ancestor entry uses its value as both use and display text
			getPTree().addSelectionsAncestry(t, t);
			break;
		}

		case 143009: {
			recordText(true);
			break;
		}

		case 143010: {
			getPTree().setCascadeOn(getText());
			break;
		}

		case 143015: {
			recordText(true);
			break;
		}

		case 143016: {
			getPTree().setDisabled(getText().startsWith("t"));
			break;
		}

		case 149013: {
			recordText(true);
			break;
		}

		case 149014: {
			getPTree().setPrePopulate(getText().startsWith("t"));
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

		case 1400027: {
			inSelChoices = true;

			break;
		}

		case 1400028: {
			inSelChoices = false;

			break;
		}

		default: {
			// Options are checked before choices, so an entry ending while both flags are on goes
			// to add.
			if (token == 1400016 ) {
				if ( inSelOptions ) {
					getPTree().add(getDisp(), getUse());
				} else if ( inSelChoices ) {
					getPTree().addSelection(getUse(), getDisp());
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
