/*
 * Base for prompt elements: handles the tokens shared by every prompt type and writes them to the
 * handler's current Prompt, dropping all tokens when there is none. Simple properties take a
 * record token then a read token. Selection entries build up in use and disp, and the entry's end
 * token adds them to the prompt only while inSelChoices is on. Range entries copy use and disp
 * into the min fields, then into the max fields, and add all four together. Unhandled tokens go to
 * LdxElement.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.prompts.Prompt;
import com.norbevia.mobile.xml.XMLHelper;

public abstract class LdxPromptElement extends LdxElement {
	private String  disp;

	private boolean inSelChoices;
	private String  maxDisp;
	private String  maxUse;

	private String  minDisp;

	private String  minUse;

	private boolean nullDisp;
	private boolean nullUse;
	private String  use;

	public LdxPromptElement(LdxSourceHandler handler) {
		super(handler);
	}

	protected Prompt getPrompt() {
		return handler.getPrompt();
	}

	/**
	 * A value flagged null comes back as null; any other value passes through XMLHelper.encodeXml.
	 */
	protected String getUse() {
		if ( nullUse ) {
			return null;
		}
		return XMLHelper.encodeXml(use);
	}

	/**
	 * Unlike getUse, a display text flagged null comes back as an empty string rather than null.
	 */
	protected String getDisp() {
		if ( nullDisp ) {
			return "";
		}
		return XMLHelper.encodeXml(disp);
	}

	protected String getMinUse() {
		return minUse;
	}

	protected String getMinDisp() {
		return minDisp;
	}

	protected String getMaxUse() {
		return maxUse;
	}

	protected String getMaxDisp() {
		return maxDisp;
	}

	@Override
	public void processEvent(int token) {
		// With no prompt every token stops here, including ones LdxElement would otherwise handle.
		if ( getPrompt() == null ) {
			return;
		}

		switch (token) {
		case 140001: {
			recordText(true);

			break;
		}

		case 140002: {
			getPrompt().setName(getText());
			break;
		}

		case 140005: {
			recordText(true);

			break;
		}

		case 140006: {
			getPrompt().setMultiSelect(getText().startsWith("t"));

			break;
		}

		case 140007: {
			recordText(true);

			break;
		}

		case 140008: {
			getPrompt().setRange(getText().startsWith("t"));

			break;
		}

		case 1400023: {
			recordText(true);
			break;
		}

		case 1400024: {
			getPrompt().setRequired(getText().startsWith("t"));
			break;
		}

		case 1400025: {
			recordText(true);
			break;
		}

		case 1400026: {
			getPrompt().setColumnName(getText());
			break;
		}

		case 140009: {
			recordText(true);
			break;
		}

		case 142003: {
			recordText(true);
			break;
		}

		case 140010: {
			getPrompt().setNoAdorn(getText().startsWith("t"));
			break;
		}

		case 1010: {
			recordText(true);

			break;
		}

		case 1011: {
			getPrompt().setId(getText());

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
		case 1400029: {
			recordText(true);

			break;
		}

		case 1400030: {
			nullUse = getText().startsWith("t");
			break;
		}

		case 1400031: {
			recordText(true);

			break;
		}

		case 1400032: {
			nullDisp = getText().startsWith("t");
			break;
		}

		case 1400015: {
			use = null;
			disp = null;
			nullUse = false;
			nullDisp = false;
			break;
		}

		case 1400011: {
			recordText(true);

			break;
		}

		case 1400012: {
			use = getText();
			break;
		}

		case 1400013: {
			recordText(true);

			break;
		}

		case 1400014: {
			disp = getText();
			break;
		}

		case 1400016: {
			if ( inSelChoices ) {
				getPrompt().addSelection(getUse(), getDisp());
			}
			break;
		}

		case 1400017: {
			break;
		}

		// The min and max values are copied raw, without XML encoding or the null flags, and
		// 1400019 clears use and disp so the max entry starts empty. Example: use "1" at 1400018
		// and use "9" at 1400020 give minUse "1" and maxUse "9".
		case 1400018: {
			minUse = use;
			minDisp = disp;
			break;
		}

		case 1400019: {
			use = null;
			disp = null;
			maxUse = null;
			maxDisp = null;
			break;
		}

		case 1400020: {
			maxUse = use;
			maxDisp = disp;
			break;
		}

		case 1400021: {
			use = null;
			disp = null;
			minUse = null;
			minDisp = null;
			maxUse = null;
			maxDisp = null;
			nullUse = false;
			nullDisp = false;
			break;
		}

		case 1400022: {
			if ( inSelChoices ) {
				getPrompt().addRangeSelection(minUse, minDisp, maxUse, maxDisp);
			}
			break;
		}
		default:
			super.processEvent(token);
		}
	}
}
