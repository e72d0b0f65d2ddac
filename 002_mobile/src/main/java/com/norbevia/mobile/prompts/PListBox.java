/*
 * Models a prompt whose answer is picked from a list of options, each mapping a display value to a
 * use value. Options arrive through addOption, which fills both a display-to-use map and an
 * ordered list of display values. The defaults inherited from Prompt are turned into range
 * selections when none exist yet. isAcceptable checks a String[] answer against the display
 * values. toPromptAnswers turns the answer into promptValues XML, writing use values in place of
 * known display values.
 */
package com.norbevia.mobile.prompts;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMLinkedHashtable;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds choices for a prompt to be a list of choices.
 */
public class PListBox extends Prompt {
	/**
	 * Passed to VM.log so that log lines from toPromptAnswers are tagged with this class.
	 */
	private static final Class CLASS = PListBox.class;

	/**
	 * Maps human-readable display values to the identifier used to represent
	 * their values internally.
	 */
	private final CMLinkedHashtable options = new CMLinkedHashtable();

	/**
	 * list of UI values
	 */
	private final Vector values = new Vector();

	private String cascadeOn;

	private boolean prePopulate;

	private boolean disabled;

	private boolean autoCascade;

	private String selectUI;

	public void setSelectUI(String ui) {
		this.selectUI = ui;
	}

	public String getSelectUI() {
		return this.selectUI;
	}

	public void setPrePopulate(boolean b) {
		prePopulate = b;
	}

	public boolean getPrePopulate() {
		return this.prePopulate;
	}

	public final int type() {
		return 2;
	}

	public final String getTag() {
		return "PValue";
	}

	public final String getCascadeOn() {
		return cascadeOn;
	}

	public final void setCascadeOn(String cascadeOn) {
		this.cascadeOn = cascadeOn;
	}

	public final boolean isDisabled() {
		return disabled;
	}

	public final void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public final boolean isAutoCascade() {
		return autoCascade;
	}

	public final void setAutoCascade(boolean autoCascade) {
		this.autoCascade = autoCascade;
	}

	/**
	 * Adds one of the possible options for the user to choose from.
	 * 
	 * @param key
	 *            value for the BUS, invisible to user. Non null.
	 * @param value
	 *            value displayed to the user.
	 */
	public void addOption(String key, String value) {
		// Display values are the keys, so adding an existing display value again replaces its use
		// value. The values list still keeps that display value once, at its first position.
		options.put(value, key);
		if (!this.values.contains(value)) {
			this.values.addElement(value);
		}
	}

	public final Hashtable getOptions() {
		return options;
	}

	/**
	 * Reverse lookup through keyOfValue; a null, empty or all-blank use value returns null before
	 * the table is searched.
	 */
	public String getDisplayValue(String useValue) {
		if (useValue == null || useValue.trim().length() == 0) {
			return null;
		}

		final String dispValue = (String) options.keyOfValue(useValue);

		return dispValue;
	}

	public String getUseValue(String displayValue) {
		// Blank input returns null, and so does a display value that has no option; the caller
		// cannot tell these two cases apart.
		if (displayValue == null || displayValue.trim().length() == 0) {
			return null;
		}

		if (options.containsKey(displayValue)) {
			return (String) options.get(displayValue);
		}

		return null;
	}

	public Range getRangeSelection() {
		// When no default range is stored, the range is seeded from the defaults and read again.
		// The result is a new Range built from the stored one's four fields.
		Range r = getDefaultRange();

		if (r == null) {
			final Hashtable selections = getDefaults();

			if (selections == null) {
				// No defaults and no range give a Range whose four values are all null, never null
				// itself.
				return new Range(null, null, null, null);
			}

			addSelectionsToRangeSelections(selections);

			r = getDefaultRange();
		}

		return new Range(r.getStartUseValue(), r.getStartDisplayValue(),
				r.getEndUseValue(), r.getEndDisplayValue());
	}

	public Range[] getRangeSelections() {
		Range r[] = getDefaultRanges();

		// An empty array means nothing is stored yet, so the defaults are converted and the array
		// is read again; with no defaults the empty array is returned as is.
		if (r.length <= 0) {
			final Hashtable selections = getDefaults();

			if (selections == null) {
				return r;
			}

			addSelectionsToRangeSelections(selections);

			r = getDefaultRanges();
		}

		return r;
	}

	/**
	 * Add/fix selections, completing whichever of the display or use value
	 * does not match the options.
	 */
	private void addSelectionsToRangeSelections(Hashtable selections) {
		// Each default entry maps a display value to a use value. Each one becomes a single-value
		// range whose start and end are the same pair.
		for (Enumeration keys = selections.keys(); keys.hasMoreElements();) {
			String dispVal = (String) keys.nextElement();

			String useVal = (String) selections.get(dispVal);

			final boolean keyMatch = options.containsKey(dispVal);

			// On a Hashtable, contains tests the mapped values, which here are use values;
			// containsKey above tests display values.
			final boolean valueMatch = options.contains(useVal);

			// Only the half that fails to match is rebuilt from the half that matches. For
			// example, with option "Red"->"R" and default "Red"->"x", the use value becomes "R".
			// When both halves match, or neither does, the pair is kept unchanged.
			if (keyMatch && valueMatch == false) {
				useVal = getUseValue(dispVal);
			} else if (keyMatch == false && valueMatch) {
				dispVal = getDisplayValue(useVal);
			}

			addRangeSelection(useVal, dispVal, useVal, dispVal);
		}
	}

	/**
	 * Returns the display values in the order they were first added, taken from the values list
	 * rather than the unordered map.
	 */
	public final String[] listValues() {
		final String[] v = new String[values.size()];

		final Enumeration en = values.elements();
		int i = 0;
		while (en.hasMoreElements()) {
			v[i++] = (String) en.nextElement();
		}

		return v;
	}

	public boolean isAcceptable(Object value) throws CMException {
		// A null answer passes only for an optional prompt; for a required prompt it falls into
		// the String[] check below and fails there.
		if (isRequired() == false && value == null) {
			return true;
		}

		if (value instanceof String[] == false) {
			throw new IllegalArgumentException("PListBox accepts String[] only");
		}

		String[] v = (String[]) value;

		// Range answers need at least two entries, and only the first two are tested for
		// blankness. A required range with both ends blank is rejected with error 1404 and the
		// label.
		if (isRange()) {
			if ((isRange()) && v.length < 2) {
				throw new IllegalArgumentException(
						"PListBox isRange() is true but the String[] value doesn't have the "
								+ "minimum 2 elements.");
			}

			// Handle the [null,null] case (user left range blank or "All").
			if (isNull(v[0]) && isNull(v[1]) && isRequired()) {
				throw new CMException(1404,
						new String[] { getLabel() });
			}
		} else {
			if (isNull(value)) {
				if (isRequired()) {
					throw new CMException(1404,
							new String[] { getLabel() });
				} else {
					return true;
				}
			}
		}

		// This check names the prompt by getName, while the earlier 1404 checks use getLabel.
		if ((isRequired() && v.length == 0) || value == null) {
			throw new CMException(1404,
					new String[] { getName() });
		}

		if (isMultiSelect() && isRange()) {
			throw new IllegalArgumentException(
					"PListBox doesn't make sense if isMultiSelect() and isRange() are both true.  Check prompt data.");
		}

		// Entries are checked against display values, not use values. With option "Red"->"R",
		// {"Red"} passes but {"R"} throws 1405. Null entries are skipped, so an open range end is
		// allowed.
		for (int i = 0; i < v.length; i++) {
			if (isNull(v[i]) == false) {
				if (options.containsKey(v[i]) == false) {
					throw new CMException(1405,
							new String[] { v[i], getName() });
				}
			}
		}

		return true;
	}

	public Object createAcceptableValueFromString(String s) {
		return new String[] { s };
	}

	public final String toPromptAnswers(Object value) {
		VM.log(CLASS, 0, "value: " + value);

		StringBuffer buff = new StringBuffer();

		buff.append("<values>");

		boolean allEmpty = true;

		// A null value returns an empty string, so no promptValues element is produced at all.
		if (isNull(value)) {
			VM.log(CLASS, 0, "value is seen as null");
			if (value == null) {
				return "";
			}
			VM.log(CLASS, 0, "strange length: "
					+ ((String[]) value).length);
			VM.log(CLASS, 0, "strange length: " + ((String[]) value)[0]);
		} else {
			String[] v = (String[]) value;

			StringBuffer tempBuff = new StringBuffer();

			for (int i = 0; i < v.length; i++) {
				// Looked up before the range branch, so in range mode this use value is unused; in
				// simple mode an unknown display value is kept as its own use value, as in a range.
				String useValue = v[i] == null ? null : (String) (options.containsKey(v[i]) ? options.get(v[i]) : v[i]);

				tempBuff.append("<item>");

				// In range mode each item takes two entries, start and end, and i is advanced
				// inside the branch. With an odd count such as {"A","B","C"}, A..B becomes a range
				// and C falls through to a simple value.
				if (isRange() && v.length > i + 1) {
					tempBuff.append("<RangePValue>");
					tempBuff.append("<inclusive>true</inclusive>");

					tempBuff.append("<start>");
					String start = v[i++];
					// An open start is replaced by the first option's use value, and an open end
					// by the last; these are written without XML encoding.
					if (start == null) {
						tempBuff.append("<inclusive>true</inclusive><useValue>"
								+ options.getFirstValue() + "</useValue>");
					} else {
						// allEmpty is cleared only by a non-empty start or end, so a range made of
						// empty strings leaves it true and drops the items.
						if (start.length() != 0) {
							allEmpty = false;
						}
						tempBuff.append("<inclusive>true</inclusive><useValue>"
								+ XMLHelper.encodeXml(options.containsKey(start) ? (String) options.get(start) : start) + "</useValue>");
					}
					tempBuff.append("</start>");

					String end = v[i];
					if (end == null) {
						tempBuff.append("<end>");
						System.out.println("Ya ");
						tempBuff.append("<inclusive>true</inclusive><useValue>"
								+ options.getLastValue() + "</useValue>");
						System.out.println("Yippee");
						tempBuff.append("</end>");
						tempBuff.append("</RangePValue>");
					} else {
						if (end.toString().length() != 0) {
							allEmpty = false;
						}
						tempBuff.append("<end>");

						tempBuff.append("<inclusive>true</inclusive><useValue>"
								+ XMLHelper.encodeXml(options.containsKey(end) ? (String) options.get(end) : end) + "</useValue>");
						tempBuff.append("</end>");
						tempBuff.append("</RangePValue>");
					}
				} else {
					tempBuff.append("<SimplePValue>");
					// Every simple value clears allEmpty, including an empty one, which is written
					// as a useValue element marked with an XML Schema instance attribute.
					if (useValue.length() == 0) {
						allEmpty = false;
						tempBuff
								.append("<inclusive>true</inclusive><useValue xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:nill=\"true\"/>");
					} else {
						allEmpty = false;
						tempBuff.append("<inclusive>true</inclusive><useValue>"
								+ XMLHelper.encodeXml(useValue)
								+ "</useValue>");
					}
					tempBuff.append("</SimplePValue>");
				}

				tempBuff.append("</item>");
			}

			// When every item was empty, only an empty values element is written.
			if (!allEmpty) {
				buff.append(tempBuff.toString());
			}
		}
		buff.append("</values>");
		buff.append("</promptValues>");

		// The opening built by createPromptValues is put at the front so that it pairs with the
		// closing promptValues tag appended just above.
		buff.insert(0, createPromptValues(allEmpty));

		return buff.toString();
	}

	public String toString() {
		return super.toString()
				+ toStringEntry("autocascade", isAutoCascade())
				+ toStringEntry("selectui", getSelectUI())
				+ toStringEntry("cascadeon", getCascadeOn())
				+ toStringEntry("disable", isDisabled());
	}

	/**
	 * Checks whether the display value key is among the defaults and whether its use value agrees
	 * with the options.
	 */
	public boolean isSelected(Object key) {
		final Hashtable selections = getDefaults();
		if (selections != null) {
			for (Enumeration keys = selections.keys(); keys.hasMoreElements();) {
				String displayValue = (String) keys.nextElement();
				String useValue = (String) selections.get(displayValue);

				// The repair is tried only for defaults whose display and use values are equal.
				// For example, with default "Red"->"Red" and option "Red"->"R", the use value
				// becomes "R", so isSelected("Red") returns true.
				if (displayValue.equals(useValue)) {
					final boolean keyMatch = options.containsKey(displayValue);

					final boolean valueMatch = options.contains(useValue);

					if (keyMatch && valueMatch == false) {
						useValue = getUseValue(displayValue);
					} else if (keyMatch == false && valueMatch) {
						displayValue = getDisplayValue(useValue);
					}
				}
				boolean matchingDisplayValue = displayValue.equals(key);

				String selectionUseValue = (String) options.get(key);

				// Two null use values count as a match, so a key that is in no option can still
				// match a default whose use value is null.
				boolean matchingUseValue;
				if (useValue == null && selectionUseValue == null) {
					matchingUseValue = true;
				} else if (useValue == null) {
					matchingUseValue = false;
				} else if (selectionUseValue == null) {
					matchingUseValue = false;
				} else {
					matchingUseValue = useValue.equals(selectionUseValue);
				}

				if (matchingDisplayValue && matchingUseValue) {
					return true;
				}
			}
		}
		return false;
	}

}
