/*
 * Holds one prompt's metadata and its default selections, and renders them as XML fragments for
 * the prompt answer format. Subclasses supply the type code, tag and value conversion through the
 * abstract methods, while the shared flags and defaults live here. Single defaults are kept in a
 * table mapping display value to use value, and range defaults in a vector of Range holders filled
 * by addRangeSelection. The static helpers test raw string or array input and build SimplePValue
 * and RangePValue elements, writing the NULL_TOKEN marker as an xsi:nil element.
 */
package com.norbevia.mobile.prompts;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMLinkedHashtable;
import com.norbevia.mobile.xml.XMLHelper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This contains a value and other metadata for an individual prompt.
 */
public abstract class Prompt {

	/**
	 * Type codes returned by type(); Prompts compares against LIST before casting to PListBox, and
	 * createPromptValues writes the code into the type attribute.
	 */
	public static final int TEXT = 1;
	public static final  int LIST = 2;
	public static final int DATETIME = 3;
	public static final  int DATASOURCE = 4;
	public static final  int SEARCHANDSELECT = 5;
	public static final  int TREE = 6;
	public static final  int BUTTON = 7;

	// Shares its value with BUTTON.
	public static final int SIMPLE_P_VALUE = 7;

	/**
	 * A use or display value equal to this exact, case-sensitive string is written as an empty
	 * element carrying NULL_ATTRIBUTE instead of as text.
	 */
	private static final String NULL_TOKEN = "<NULL>";
	/**
	 * Declares the standard XML Schema instance namespace and marks the element nil; the trailing
	 * space separates it from the closing angle bracket when spliced into a tag.
	 */
	private static final String NULL_ATTRIBUTE = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:nil=\"true\" ";

	/**
	 * Mutable holder for one start/end pair of use and display values; set overwrites all four
	 * fields at once, and the same instances are handed to callers of getDefaultRange and
	 * getDefaultRanges.
	 */
	static public class Range
	{
		private String startUseValue;
		private String startDisplayValue;
		private String endUseValue;
		private String endDisplayValue;

		public Range (String startUseValue, String startDisplayValue,
				String endUseValue, String endDisplayValue)
		{
			this.startUseValue = startUseValue;
			this.startDisplayValue = startDisplayValue;
			this.endUseValue = endUseValue;
			this.endDisplayValue = endDisplayValue;
		}

		public void set(String startUseValue, String startDisplayValue,
				String endUseValue, String endDisplayValue)
		{
			this.startUseValue = startUseValue;
			this.startDisplayValue = startDisplayValue;
			this.endUseValue = endUseValue;
			this.endDisplayValue = endDisplayValue;
		}

		public String getStartUseValue()
		{
			return startUseValue;
		}
		public String getStartDisplayValue()
		{
			return startDisplayValue;
		}
		public String getEndUseValue()
		{
			return endUseValue;
		}
		public String getEndDisplayValue()
		{
			return endDisplayValue;
		}

	}

	/**
	 * The type of the prompt.
	 * @return A constant value representing the prompt type.
	 */
	public abstract int type();

	public abstract String getTag();

	private String name;
	private String columnName;
	private boolean range;
	private boolean multiSelect;
	private boolean required;
	private boolean autosubmit;
	private boolean noadorn;
	private String label;
	private String id;
	/**
	 * Maps display value to use value and is created lazily on first addSelection; it stays null
	 * until then, and every reader treats null like empty.
	 */
	private CMLinkedHashtable selections;
	/**
	 * Range defaults in the order they were added; also null until the first addRangeSelection.
	 */
	private Vector rangeSelections;

	/**
	 * A second selection with the same display value replaces the earlier use value instead of
	 * adding an entry, so size counts distinct display values.
	 */
	public void addSelection (String useValue, String displayValue) {
		if (selections == null) {
			selections = new CMLinkedHashtable ();
		}

		selections.put (displayValue, useValue);
	}

	public void addRangeSelection (String startUseValue, String startDisplayValue,
			String endUseValue, String endDisplayValue)
	{
		if (rangeSelections == null) {
			rangeSelections = new Vector ();
		}
		Range r = new Range (startUseValue, startDisplayValue, endUseValue, endDisplayValue);
		rangeSelections.addElement (r);
	}

	/**
	 * Returns the first range added, or null when none exists.
	 */
	public Range getDefaultRange ()
	{
		if (rangeSelections == null || rangeSelections.size () == 0) {
			return null;
		}
		return (Range) rangeSelections.elementAt (0);
	}

	public Range[] getDefaultRanges ()
	{
		if (rangeSelections == null || rangeSelections.size () == 0) {
			return new Range[0];
		}

		// The array is new but holds the same Range objects, so calling set on an element changes
		// this prompt's stored default.
		Range[] r = new Range[rangeSelections.size ()];
		Enumeration en = rangeSelections.elements ();
		int i = 0;
		while (en.hasMoreElements ())
		{
			r[i++] = (Range) en.nextElement ();
		}

		return r;
	}

	/**
	 * Returns the first use value the table's enumeration yields, or the empty string (never null)
	 * when there are no selections.
	 */
	public final String getDefaultValue () {
		if (selections == null || selections.size () == 0) {
			return "";
		}
		Enumeration en = selections.elements ();
		return (String) en.nextElement ();
	}

	public final String[] getDefaultsKeys () {
		if (selections == null || selections.size () == 0) {
			return new String[0];
		}

		String[] result = new String[selections.size ()];
		int i = 0;
		for (Enumeration en = selections.keys (); en.hasMoreElements ();) {
			String key = (String) en.nextElement ();
			String value = (String) selections.get (key);
			result[i++] = value;
		}

		return result;
	}

	public final String[] getDefaultsValues () {
		if (selections == null || selections.size () == 0) {
			return new String[0];
		}

		String[] result = new String[selections.size ()];
		int i = 0;
		for (Enumeration en = selections.keys (); en.hasMoreElements ();) {
			String key = (String) en.nextElement ();
			String value = (String) selections.get (key);
			result[i++] =  value;
		}

		return result;
	}

	/**
	 * Returns the live table, or null if addSelection was never called, so callers must check for
	 * null and any change they make alters this prompt's defaults.
	 */
	public final Hashtable getDefaults () {
		return selections;
	}

	public final String getColumnName () {
		return columnName;
	}

	public final void setColumnName (final String name) {
		columnName = name;
	}

	public final boolean isNoAdorn () {
		return noadorn;
	}

	public final void setNoAdorn (final boolean b) {
		noadorn = b;
	}

	public final void setId (String id) {
		this.id = id;
	}

	public final String getId () {
		return id;
	}

	public final String getName () {
		return name;
	}

	public final void setName (final String name) {
		this.name = name;
	}

	public final boolean isAuto () {
		return autosubmit;
	}

	public final void setAuto (final boolean b) {
		autosubmit = b;
	}

	/**
	 * Only the opening promptValues tag, with all five flags written as explicit true/false
	 * attributes plus the type code, and its name child are produced; the closing tag is not part
	 * of this string. For a required, non-range, single-select, non-auto prompt with empty false
	 * it starts <promptValues required="true" autosubmit="false" range="false" multiselect="false"
	 * empty="false" type="...">.
	 */
	public String createPromptValues (boolean empty) {
		StringBuffer buff = new StringBuffer ();

		buff.append ("<promptValues");

		// Write in the values
		if (isRequired ()) {
			buff.append (" required=\"true\"");
		}
		else {
			buff.append (" required=\"false\"");
		}

		if (isAuto ()) {
			buff.append (" autosubmit=\"true\"");
		}
		else {
			buff.append (" autosubmit=\"false\"");
		}

		if (isRange ()) {
			buff.append (" range=\"true\"");
		}
		else {
			buff.append (" range=\"false\"");
		}

		if (isMultiSelect ()) {
			buff.append (" multiselect=\"true\"");
		}
		else {
			buff.append (" multiselect=\"false\"");
		}

		if (empty) {
			buff.append (" empty=\"true\"");
		}
		else {
			buff.append (" empty=\"false\"");
		}

		// Write in the type
		buff.append (" type=\"" + type () + "\"");

		buff.append (">");

		// Write in the name tag
		buff.append ("<name>" + XMLHelper.encodeXml (getName ()) + "</name>");

		return buff.toString ();
	}

	/**
	 * Computed once and cached in label, so later calls to setColumnName, setName or setRequired
	 * do not change it. A non-empty column name wins over the name and a required prompt gets a '*
	 * ' prefix, e.g. column 'Region' and required gives '* Region', while a null name with no
	 * column gives '' or '* '.
	 */
	public final String getLabel () {
		if (label == null) {
			String text = "";

			if (getColumnName () != null && getColumnName ().length () != 0) {
				text = getColumnName ();
			}
			else {
				text = getName () == null ? "" : getName ();
			}
			if (isRequired ()) {
				text = "* " + text;
			}
			label = text;
		}
		return label;
	}

	public final boolean isMultiSelect() {
		return multiSelect;
	}

	public final void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public final boolean isRequired() {
		return required;
	}

	public final void setRequired(boolean required) {
		this.required = required;
	}

	public final void setRange(boolean range) {
		this.range = range;
	}

	public final boolean isRange() {
		return range;
	}

	/**
	 * Given an object, create the prompt answer string for it.
	 *
	 * @param value a string or an object.
	 * @return the prompt answer string
	 */
	public abstract String toPromptAnswers (Object value);

	/**
	 * Given an object, return true if the value is acceptable for this prompt.
	 *
	 * @param value a string or an object.
	 * @return true if the object fits the prompts type.
	 * @throws CMException if the value cannot be checked
	 */
	public abstract boolean isAcceptable (Object value) throws CMException;

	/**
	 * Given the results of 'value ()' from a control,
	 * create the appropriate value to use in this prompt.
	 *
	 * @param string A string, or possibly just null.
	 */
	public abstract Object createAcceptableValueFromString (final String string);

	/**
	 * Determine if this string can be transformed into a float.
	 *
	 * @param s the string to test
	 * @return if this can be transformed into a float
	 */
	public static boolean isNumeric (String s) {
		// Float.valueOf accepts forms such as ' 12.5 ', '1e3' and 'NaN', so these count as numeric
		// while '' or 'abc' return false; a null argument raises NullPointerException, which is
		// not caught here.
		try {
			Float.valueOf (s);
		}
		catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	/**
	 * Determine if these numeric strings can be transformed into floats.
	 *
	 * @param s the string to test
	 * @return if these can be transformed into floats
	 */
	public static boolean isNumeric (String[] s) {
		// A zero-length array passes, and a null element makes the inner call throw rather than
		// return false.
		for (int i = 0; i < s.length; i++) {
			if (isNumeric (s[i]) == false) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Determine if these numeric strings can be transformed into floats.
	 *
	 * @param s the string to test
	 * @return if these can be transformed into floats
	 */
	public static boolean isNumeric (String[][] s) {
		// Delegates row by row, so an empty outer array returns true.
		for (int i = 0; i < s.length; i++) {
			if (isNumeric (s[i]) == false) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Determine if a string contains no contents.
	 *
	 * @param s a string to check
	 * @return whether or not the string is null/empty.
	 */
	public static boolean isEmpty (String s) {
		// A string of only spaces is not empty here, unlike the trimmed checks in
		// createPRangeValue.
		if (s == null || s.length () == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Determine if several strings are empty.
	 * @param s an array of strings
	 * @return Whether or not the array is empty
	 */
	public static boolean isEmpty (String[] s) {
		// True when every element is null or empty, including for a zero-length array; one
		// non-empty element is enough to return false.
		for (int i = 0; i < s.length; i++) {
			if (isEmpty (s[i]) == false) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Determine if an array of strings are all empty
	 * @param s an array of strings
	 * @return Whether or not all strings in the array are empty.
	 */
	public static boolean isEmpty (String[][] s) {
		for (int i = 0; i < s.length; i++) {
			if (isEmpty (s[i]) == false) {
				return false;
			}
		}

		return true;
	}

	private static boolean _isNull (Object s) {
		if (s == null) {
			return true;
		}

		return false;
	}

	/**
	 * Arrays are unwrapped so that an array counts as null only when every element is null; any
	 * other object is null only when it is the null reference itself.
	 */
	public static boolean isNull (Object s) {
		if (s instanceof Object[])
			return isNull ((Object[]) s);
		else if (s instanceof Object[][])
			return isNull ((Object[][]) s);

		return _isNull (s);
	}

	/**
	 * A zero-length array returns true.
	 */
	public static boolean isNull (Object[] s) {
		for (int i = 0; i < s.length; i++) {
			if (_isNull (s[i]) == false) {
				return false;
			}
		}

		return true;
	}

	public static boolean isNull (String[][]s) {
		for (int i = 0; i < s.length; i++) {
			if (_isNull (s[i]) == false)
				return false;
		}

		return true;
	}

	/**
	 * Only an array of exactly two entries, start and end, counts as a range: {"1","5"} is true,
	 * while {"1"} or {"1","5","9"} is false.
	 */
	public static boolean isRange (String[] s) {
		if (s.length == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Every row must be a two-entry pair; an empty outer array returns true.
	 */
	public static boolean isRange (String[][] s) {
		for (int j = 0; j < s.length; j++) {
			if (isRange (s[j]) == false)
				return false;
		}

		return true;
	}

	public static boolean isNullToken (String s) {
		if (s != null && s.equals (NULL_TOKEN)) {
			return true;
		}

		return false;
	}

	/**
	 * Passes null display values, so the result holds only useValue elements.
	 */
	public static String createPRangeValue (String start, String end, boolean inclusive) {
		return createPRangeValue (start, end, null, null, inclusive);
	}

	/**
	 * The inclusive flag is repeated on the outer element and on each bound. A bound whose use
	 * value is null, empty or only whitespace is left out entirely, which gives an open-ended
	 * range, and a display value is written only inside a bound that was kept. E.g. ("1", "",
	 * null, null, true) yields
	 * <RangePValue><inclusive>true</inclusive><start><inclusive>true</inclusive><useValue>1</useValue></start></RangePValue>.
	 */
	public static String createPRangeValue (String startUse, String endUse,
			String startDisplay, String endDisplay,
			boolean inclusive) {

		StringBuffer tempBuff = new StringBuffer ();
		String strInclusive = inclusive + "";
		strInclusive = strInclusive.toLowerCase ();

		tempBuff.append ("<RangePValue><inclusive>" + strInclusive + "</inclusive>");

		if (startUse != null && startUse.trim ().length () != 0) {
			tempBuff.append ("<start><inclusive>" + strInclusive + "</inclusive>");

			if (isNullToken (startUse)) {
				tempBuff.append ("<useValue " + NULL_ATTRIBUTE + "></useValue>");
			}
			else {
				tempBuff.append ("<useValue>" + XMLHelper.encodeXml (startUse) + "</useValue>");
			}
			if (startDisplay != null && startDisplay.trim ().length () != 0) {
				if (isNullToken (startDisplay)) {
					tempBuff.append ("<displayValue " + NULL_ATTRIBUTE + "></displayValue>");
				}
				else {
					tempBuff.append ("<displayValue>" + XMLHelper.encodeXml (startDisplay) + "</displayValue>");
				}
			}
			tempBuff.append ("</start>");
		}

		if (endUse != null && endUse.trim ().length () != 0) {
			tempBuff.append ("<end><inclusive>" + strInclusive + "</inclusive>");
			if (isNullToken (endUse)) {
				tempBuff.append ("<useValue " + NULL_ATTRIBUTE + "></useValue>");
			}
			else {
				tempBuff.append ("<useValue>" + XMLHelper.encodeXml (endUse) + "</useValue>");
			}
			if (endDisplay != null && endDisplay.trim ().length () != 0) {
				if (isNullToken (endDisplay)) {
					tempBuff.append ("<displayValue " + NULL_ATTRIBUTE + "></displayValue>");
				}
				else {
					tempBuff.append ("<displayValue>" + XMLHelper.encodeXml (endDisplay) + "</displayValue>");
				}
			}
			tempBuff.append ("</end>");
		}

		tempBuff.append ("</RangePValue>");

		return tempBuff.toString ();
	}

	public static String createPSimpleValue (String value, boolean inclusive) {
		return createPSimpleValue (value, null, inclusive);
	}

	/**
	 * Unlike createPRangeValue, useValue is dereferenced without a null check, so it must be
	 * non-null and is not trimmed; an empty string still yields a <useValue/> element, while a
	 * null or empty display value is simply omitted.
	 */
	public static String createPSimpleValue (String useValue, String displayValue,
			boolean inclusive) {
		StringBuffer tempBuff = new StringBuffer ();
		String strInclusive = inclusive + "";
		strInclusive = strInclusive.toLowerCase ();
		tempBuff.append ("<SimplePValue>");
		if (useValue.length () > 0) {
			if (isNullToken (useValue)) {
				tempBuff.append ("<inclusive>"
					+ strInclusive + "</inclusive><useValue "
					+ NULL_ATTRIBUTE
					+ "></useValue>");
			}
			else {
				tempBuff.append ("<inclusive>"
					+ strInclusive + "</inclusive><useValue>"
					+ XMLHelper.encodeXml (useValue) + "</useValue>");
			}
		}
		else {
			tempBuff.append ("<inclusive>"
				+ strInclusive + "</inclusive><useValue/>");
		}
		if (displayValue != null && displayValue.length () > 0) {
			if (isNullToken (displayValue)) {
				tempBuff.append ("<displayValue " + NULL_ATTRIBUTE + "></displayValue>");
			}
			else {
				tempBuff.append (
					"<displayValue>"
					+ XMLHelper.encodeXml (displayValue)
					+ "</displayValue>");
			}
		}
		tempBuff.append ("</SimplePValue>");
		return tempBuff.toString ();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode () {
		// Uses only columnName, multiSelect and name, a subset of what equals compares, so objects
		// that equals treats as equal always share a hash code.
		final int prime = 31;
		int result = 1;
		result = prime * result +
			((columnName == null) ? 0 : columnName.hashCode ());
		result = prime * result + (multiSelect ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode ());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals (Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}

		// Requiring the exact same runtime class means two different subclasses never compare
		// equal, even with identical fields; their type() codes must also match.
		if (getClass () != obj.getClass ()) {
			return false;
		}

		final Prompt other = (Prompt) obj;
		if (type() != other.type()) {
			return false;
		}

		if (columnName == null) {
			if (other.columnName != null) {
				return false;
			}
		}
		else if (!columnName.equals (other.columnName)) {
			return false;
		}

		if (multiSelect != other.multiSelect) {
			return false;
		}

		if (name == null) {
			if (other.name != null) {
				return false;
			}
		}
		else if (!name.equals (other.name)) {
			return false;
		}

		return true;
	}

	/**
	 * A null value contributes nothing, so toString drops that attribute; otherwise the value's
	 * string form is XML-encoded and followed by a space, e.g. ("id", "7") gives id="7" with a
	 * trailing space.
	 */
	public static String toStringEntry (final String key, final Object value) {
		if (value != null) {
			String temp = XMLHelper.encodeXml (value + "");
			return key + "=\"" + temp + "\" ";
		}
		return "";
	}

	/**
	 * Primitive overloads skip encoding, since booleans and integers print without characters that
	 * need escaping.
	 */
	public static String toStringEntry (final String key, final boolean value) {
		return key + "=\"" + value + "\" ";
	}

	public static String toStringEntry (final String key, final int value) {
		return key + "=\"" + value + "\" ";
	}

	/**
	 * Builds a space-separated attribute list in which the name gains a 'p_' prefix, type comes
	 * from getTag(), and id, name and columnname vanish when null. Calling it also fills the
	 * cached label through getLabel.
	 */
	public String toString () {
		return toStringEntry ("id", getId ())
		+ toStringEntry ("auto", isAuto ())
		+ toStringEntry ("req", isRequired ())
		+ toStringEntry ("multiselect", isMultiSelect ())
		+ toStringEntry ("range", isRange ())
		+ toStringEntry ("label", getLabel ())
		+ toStringEntry ("name", getName () == null ? null : ("p_" + getName ()))
		+ toStringEntry ("type", getTag ())
		+ toStringEntry ("noadorn", isNoAdorn ())
		+ toStringEntry ("columnname", getColumnName ());
	}

	/**
	 * Looks up by display value, the table's key, while isValueSelected below checks use values;
	 * both return false when no selection was ever added.
	 */
	public boolean isSelected (Object key) {
		return (selections != null) && selections.containsKey (key);
	}

	public boolean isValueSelected (Object value) {
		return (selections != null) && selections.containsValue (value);
	}

}
