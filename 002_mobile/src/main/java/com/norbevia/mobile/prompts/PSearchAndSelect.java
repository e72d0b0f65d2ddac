/*
 * Models a prompt whose options are found by a text search, together with the flags that control
 * matching. The flags, parameter and options are set by the XML handler while parsing.
 * toSearchPromptAnswers builds the searchPValue request from a search value and the flags.
 * toPromptAnswers serializes the chosen answer as promptValues XML. isAcceptable checks an answer,
 * which may be a String or a String[].
 */
package com.norbevia.mobile.prompts;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.xml.XMLHelper;

import java.util.Enumeration;
import java.util.Hashtable;

public class PSearchAndSelect extends Prompt {
	/**
	 * java.util.Hashtable, so neither keys nor values may be null. The XML handler stores display
	 * values as keys and use values as values.
	 */
	private final Hashtable options = new Hashtable();

	private boolean caseInsensitive;

	private boolean matchAll;

	private boolean matchAnywhere;

	private String parameter;

	private String cascadeOn;

	private boolean prePopulate;

	private boolean disabled;

	private String searchValue;

	private boolean showOpt = true;

	public final void setShowOpt(boolean b) {
		this.showOpt = b;
	}

	public final boolean isShowOpt() {
		return this.showOpt;
	}

	public final String getSearchValue() {
		return searchValue;
	}

	public final void setSearchValue(String searchValue) {
		this.searchValue = searchValue;
	}

	public final String getCascadeOn() {
		return cascadeOn;
	}

	public final void setCascadeOn(String cascadeOn) {
		this.cascadeOn = cascadeOn;
	}

	public final boolean isPrePopulate() {
		return prePopulate;
	}

	public final void setPrePopulate(boolean prePopulate) {
		this.prePopulate = prePopulate;
	}

	public final boolean isDisabled() {
		return disabled;
	}

	public final void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	/**
	 * Bundles a search text and its three flags as one value object. equals and hashCode cover all
	 * four fields, so equal searches can serve as the same Hashtable key. The hash uses the
	 * constants 1231 and 1237 for true and false, as Boolean.hashCode does.
	 */
	public static class Search {
		public final boolean matchAll;
		public final boolean matchAny;
		public final boolean caseInsensitive;
		public final String value;

		public Search(boolean caseInsensitive, boolean matchAll,
				boolean matchAny, String value) {
			super();
			this.caseInsensitive = caseInsensitive;
			this.matchAll = matchAll;
			this.matchAny = matchAny;
			this.value = value;
		}

		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (caseInsensitive ? 1231 : 1237);
			result = prime * result + (matchAll ? 1231 : 1237);
			result = prime * result + (matchAny ? 1231 : 1237);
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final Search other = (Search) obj;
			if (caseInsensitive != other.caseInsensitive)
				return false;
			if (matchAll != other.matchAll)
				return false;
			if (matchAny != other.matchAny)
				return false;
			if (value == null) {
				if (other.value != null)
					return false;
			} else if (!value.equals(other.value))
				return false;
			return true;
		}
	}

	public final String getTag() {
		return PSearchAndSelectHandler.ELEMENT;
	}

	public void addOption(String key, String value) {
		options.put(key, value);
	}

	public void resetOptions(Hashtable options) {
		// Clears the table first, so a null or empty argument leaves the prompt with no options.
		// Entries are then copied one by one through addOption.
		this.options.clear();
		if (options == null || options.size() == 0) {
			return;
		}

		Enumeration viewOptions = options.keys();
		while (viewOptions.hasMoreElements()) {
			String key = (String) viewOptions.nextElement();
			String value = (String) options.get(key);

			addOption(key, value);
		}
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public final Hashtable getOptions() {
		return options;
	}

	public boolean isCaseInsensitive() {
		return caseInsensitive;
	}

	public void setCaseInsensitive(boolean caseInsensitive) {
		this.caseInsensitive = caseInsensitive;
	}

	public boolean isMatchAll() {
		return matchAll;
	}

	public void setMatchAll(boolean matchAll) {
		this.matchAll = matchAll;
	}

	public boolean isMatchAnywhere() {
		return matchAnywhere;
	}

	public void setMatchAnywhere(boolean matchAnywhere) {
		this.matchAnywhere = matchAnywhere;
	}

	public boolean isAcceptable(Object value) throws CMException {
		if (isNull(value)) {
			if (isRequired()) {
				throw new CMException(1404,
						new String[] { getLabel() });
			} else {
				return true;
			}
		}

		if (value instanceof String[]) {
			// A String[] answer is accepted as long as it is not an empty answer to a required
			// prompt; its entries are not compared with the options.
			if (isEmpty((String[]) value) && isRequired()) {
				throw new CMException(1404,
						new String[] { getLabel() });
			} else {
				return true;
			}
		}

		// A single String is accepted only if it is one of the options.
		if (value instanceof String && options.containsKey(value)) {
			return true;
		}

		return false;
	}

	public Object createAcceptableValueFromString(String s) {
		return s;
	}

	/**
	 * Uses the prompt's own flags; the no-argument form also takes the stored search value.
	 */
	public String toSearchPromptAnswers(String value) {
		return toSearchPromptAnswers(value, isCaseInsensitive(), isMatchAll(),
				isMatchAnywhere());
	}

	public String toSearchPromptAnswers() {
		return toSearchPromptAnswers(getSearchValue(), isCaseInsensitive(),
				isMatchAll(), isMatchAnywhere());
	}

	public String toSearchPromptAnswers(String value, boolean caseInsensitive,
			boolean matchAll, boolean matchAnywhere) {
		StringBuffer buff = new StringBuffer();
		buff.append("<searchPValue>");
		buff.append("<value>" + XMLHelper.encodeXml(value) + "</value>");
		buff.append("<parameterName>" + XMLHelper.encodeXml(getName())
				+ "</parameterName>");
		buff.append("<id>" + XMLHelper.encodeXml(getId()) + "</id>");
		// caseInsensitive is written only when false, while matchAll and matchAnywhere are always
		// written.
		if (!caseInsensitive) {
			buff.append("<caseInsensitive>false</caseInsensitive>");
		}
		buff.append("<matchAll>" + matchAll + "</matchAll>");
		buff.append("<matchAnywhere>" + matchAnywhere + "</matchAnywhere>");
		buff.append("</searchPValue>");
		return buff.toString();
	}

	public final String toPromptAnswers(Object value) {
		StringBuffer buff = new StringBuffer();

		buff.append("<values>");

		boolean allEmpty = true;

		// A null answer gives an empty string only for a required prompt. An optional prompt goes
		// on to produce an empty values element with allEmpty left true.
		if (isNull(value)) {
			if (isRequired()) {
				return "";
			}
		} else {
			// A single String is wrapped so that both accepted answer shapes go through the same
			// loop. Values are written exactly as given; the options are not consulted.
			String[] v = value instanceof String ? new String[] { (String) value }
					: (String[]) value;

			StringBuffer tempBuff = new StringBuffer();

			for (int i = 0; i < v.length; i++) {
				String useValue = v[i];

				tempBuff.append("<item>");

				// A pair with equal start and end is not written as a range; it becomes one
				// simple value and its end entry is skipped.
				if (isRange() && v.length > i + 1 && !v[i].equals(v[i + 1])) {
					tempBuff.append("<RangePValue>");
					tempBuff.append("<inclusive>true</inclusive>");
					tempBuff.append("<start>");

					String start = v[i++];
					if (start.length() != 0) {
						allEmpty = false;
					}
					tempBuff
							.append("<inclusive>true</inclusive><useValue>"
									+ XMLHelper.encodeXml(start) + "</useValue>");

					tempBuff.append("</start>");

					String end = v[i];
					if (end.toString().length() != 0) {
						allEmpty = false;
					}
					tempBuff.append("<end>");

					tempBuff.append("<inclusive>true</inclusive><useValue>"
							+ XMLHelper.encodeXml(end) + "</useValue>");

					tempBuff.append("</end>");

					tempBuff.append("</RangePValue>");
				} else {
					// Skips the end entry of an equal pair. For example, range answer {"5","5"}
					// yields one SimplePValue of "5".
					if (isRange() && v.length > i + 1) {
						i++;
					}
					tempBuff.append("<SimplePValue>");
					// An empty simple value is written as an empty useValue element and, unlike in
					// PListBox, does not clear allEmpty.
					if (useValue.length() == 0) {
						tempBuff
								.append("<inclusive>true</inclusive><useValue/>");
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

			if (!allEmpty) {
				buff.append(tempBuff.toString());
			}
		}

		buff.append("</values>");
		buff.append("</promptValues>");

		// The header from createPromptValues is put at the front to match the closing promptValues
		// tag appended above.
		buff.insert(0, createPromptValues(allEmpty));

		return buff.toString();
	}

	public int type() {
		return 5;
	}

	public String toString() {
		return super.toString()
				+ toStringEntry("cascadeon", getCascadeOn())
				+ toStringEntry("disable", isDisabled())
				+ toStringEntry("caseinsensitive", isCaseInsensitive())
				+ toStringEntry("matchall", isMatchAll())
				+ toStringEntry("matchanywhere", isMatchAnywhere())
				+ toStringEntry("prepopulate", isPrePopulate())
				+ toStringEntry("showopt", isShowOpt())
				+ toStringEntry("searchvalue", getSearchValue())
				+ toStringEntry("parameter", getParameter());
	}
}
