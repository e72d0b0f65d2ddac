/*
 * Models a free-text prompt whose answer is a String, a String[] or a String[][], depending on
 * whether the prompt is a range, multi-select or both. isAcceptable checks an answer against the
 * required and numeric-only flags and reports failures as CMException codes 1404 and 1401.
 * createAcceptableValueFromString wraps a raw string into the shape those checks expect, and
 * toPromptAnswers serializes an answer into promptValues XML using helpers inherited from Prompt.
 */
package com.norbevia.mobile.prompts;

import com.norbevia.mobile.common.CMException;

public class PTextBox extends Prompt {

	private boolean numericOnly;
	private boolean multiLine;
	private boolean masked;

	public final int type() {
		return 1;
	}

	public final boolean isNumericOnly() {
		return numericOnly;
	}

	public final void setNumericOnly(boolean numericOnly) {
		this.numericOnly = numericOnly;
	}

	public final String getTag() {
		return "PTextBox";
	}

	public final boolean isMultiLine() {
		return multiLine;
	}

	public final void setMultiLine(boolean multiLine) {
		this.multiLine = multiLine;
	}

	public final void setMasked(boolean masked) {
		this.masked = masked;
	}

	public final boolean isMasked() {
		return masked;
	}

	/**
	 * Picks the expected answer type from isRange and isMultiSelect: range plus multi-select takes
	 * String[][], either one alone takes String[], and neither takes String. A wrong type raises
	 * IllegalArgumentException rather than CMException, and a null answer passes unless the prompt
	 * is required.
	 */
	public boolean isAcceptable(Object value) throws CMException {
		if (isNull(value)) {
			if (isRequired())
				throw new CMException(1404,
						new String[] { getLabel() });
			return true;
		}

		if (isRange()) {
			if (isMultiSelect()) {
				if (!(value instanceof String[][]))
					throw new IllegalArgumentException(
							"Must be instance of String[][]");
				String[][] v = (String[][]) value;

				if (isRequired() && isEmpty(v))
					throw new CMException(1404,
							new String[] { getLabel() });

				if (isNumericOnly() && !isNumeric(v))
					throw new CMException(1401,
							new String[] { getLabel() });
			} else {
				if (!(value instanceof String[]))
					throw new IllegalArgumentException(
							"Must be instance of String[]");

				String[] v = (String[]) value;

				if (isRequired() && isEmpty(v))
					throw new CMException(1404,
							new String[] { getLabel() });

				// The numeric check runs only when something was entered, so an optional empty
				// answer passes even with numericOnly set.
				if (!isEmpty(v) && isNumericOnly() && !isNumeric(v))
					throw new CMException(1401,
							new String[] { getLabel() });
			}
		} else {
			if (isMultiSelect()) {
				if (!(value instanceof String[]))
					throw new IllegalArgumentException(
							"Must be instance of String[]");
				String[] v = (String[]) value;

				if (isRequired() && isEmpty(v))
					throw new CMException(1404,
							new String[] { getLabel() });

				if (!isEmpty(v) && isNumericOnly() && !isNumeric(v))
					throw new CMException(1401,
							new String[] { getLabel() });
			} else {
				if (!(value instanceof String))
					throw new IllegalArgumentException(
							"Must be instance of String");
				String v = (String) value;

				if (isRequired() && isEmpty(v))
					throw new CMException(1404,
							new String[] { getLabel() });

				if (!isEmpty(v) && isNumericOnly() && !isNumeric(v))
					throw new CMException(1401,
							new String[] { getLabel() });
			}
		}

		return true;
	}

	/**
	 * Produces the same shape isAcceptable expects; for example "5" becomes {{"5"}} on a range
	 * multi-select prompt and {"5"} on a range-only prompt.
	 */
	public Object createAcceptableValueFromString(String s) {
		if (isRange() && isMultiSelect())
			return new String[][] { { s } };

		if (isRange() || isMultiSelect())
			return new String[] { s };

		return s;
	}

	/**
	 * @param value
	 *            either a string[][], string[] or String depending on what the
	 *            type of prompt and value is
	 */
	public final String toPromptAnswers(Object value) {
		StringBuffer buff = new StringBuffer();
		buff.append("<values>");

		// Stays true unless some value is non-empty, and it decides both whether the items are
		// emitted and what createPromptValues writes at the front.
		boolean allEmpty = true;
		if (isNull(value)) {
			// A null answer on a required prompt yields an empty string instead of an XML
			// fragment.
			if (isRequired())
				return "";
		} else {
			StringBuffer tempBuff = new StringBuffer();

			if (isRange()) {
				if (isMultiSelect()) {
					String[][] vv = (String[][]) value;

					for (int j = 0; j < vv.length; j++) {
						String[] v = vv[j];
						String start = v[0];
						String end = v[1];
						// Each row holds start at index 0 and end at index 1. A row with both
						// bounds empty is skipped, while a row with only one bound is kept without
						// reordering.
						if ((start.length() != 0) || (end.length() != 0)) {
							allEmpty = false;
							if (start.length() > 0 && end.length() > 0) {
								// Numeric prompts order the bounds by float value, so "10" and "9"
								// swap to 9..10; the string comparison in the other branch would
								// leave them as they are, because "10" sorts before "9".
								// Float.parseFloat throws NumberFormatException on text that is
								// not a number.
								if (isNumericOnly()) {
									float startF = Float.parseFloat(start);
									float endF = Float.parseFloat(end);
									if (startF > endF) {
										String tmp = start;
										start = end;
										end = tmp;
									}
								} else {
									if (start.compareTo(end) > 0) {
										String tmp = start;
										start = end;
										end = tmp;
									}
								}
							}

							tempBuff
									.append("<item>"
											+ Prompt.createPRangeValue(start,
													end, true) + "</item>");
						}
					}
				} else {
					String[] v = (String[]) value;
					String start = v[0];
					String end = v[1];

					if ((start.length() != 0) || (end.length() != 0)) {
						allEmpty = false;
						if (start.length() > 0 && end.length() > 0) {
							if (isNumericOnly()) {
								float startF = Float.parseFloat(start);
								float endF = Float.parseFloat(end);
								if (startF > endF) {
									String tmp = start;
									start = end;
									end = tmp;
								}
							} else {
								if (start.compareTo(end) > 0) {
									String tmp = start;
									start = end;
									end = tmp;
								}
							}
						}
						tempBuff
								.append("<item>"
										+ Prompt.createPRangeValue(start, end,
												true) + "</item>");
					}
				}
			} else {
				if (isMultiSelect()) {
					String[] v = (String[]) value;
					for (int i = 0; i < v.length; i++) {
						// Empty entries still produce items here, and they are discarded only if
						// every entry is empty.
						if (v[i].length() > 0)
							allEmpty = false;

						tempBuff.append("<item>"
								+ Prompt.createPSimpleValue(v[i], true)
								+ "</item>");
					}
				} else {
					String v = (String) value;
					if (v.length() > 0)
						allEmpty = false;

					tempBuff.append("<item>"
							+ Prompt.createPSimpleValue(v, true) + "</item>");
				}
			}

			if (!allEmpty)
				buff.append(tempBuff.toString());
		}

		buff.append("</values>");
		buff.append("</promptValues>");

		// The prefix is inserted at the front last because createPromptValues takes allEmpty,
		// which is only settled after every value has been scanned.
		buff.insert(0, createPromptValues(allEmpty));
		return buff.toString();
	}

	public String toString() {
		return super.toString() + toStringEntry("multiline", isMultiLine())
				+ toStringEntry("masked", isMasked())
				+ toStringEntry("numeric", isNumericOnly());
	}

}
