package com.norbevia.mobile.html;

/**
 * One element of a parsed HTML form: display text, a text, password or hidden input, or a select
 * with its options.
 */
public class HTFormElement
{
	/** Display text; the name holds the text and the value is null. */
	public static final int TYPE_DISPLAY_TEXT = 0;
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_PASSWORD = 2;
	public static final int TYPE_HIDDEN = 3;
	public static final int TYPE_SELECT = 4;

	/**
	 * One option of a select: the text shown and the value submitted.
	 */
	public static class DisplayValuePair
	{
		public String display;
		public String value;

		public DisplayValuePair(String display, String value)
		{
			this.display = display;
			this.value = value;
		}
	}

	private final int type;
	private final String name;
	/**
	 * Not final, because a select replaces it with the chosen option's value.
	 */
	private String value;
	private DisplayValuePair[] displayValues;
	/**
	 * Starts at -1 and changes only through setSelectedDisplayValue. setDisplayValues leaves it as
	 * it is.
	 */
	private int selectedDisplayValue = -1;

	public HTFormElement(int type, String name, String value)
	{
		this.type = type;
		this.name = name;
		this.value = value;
	}

	public int getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * On a select, a value that equals an option's value or display text selects that option and
	 * the option's value is kept.
	 */
	public void setValue(String value)
	{
		// The raw value is stored first, and a matching option then overwrites it. Example:
		// options ("Yes", "1") and ("No", "0") with value "Yes" leave value "1" and index 0.
		this.value = value;
		if (type == TYPE_SELECT && displayValues != null && value != null)
		{
			for (int i = 0; i < displayValues.length; i++)
			{
				if (value.equals(displayValues[i].value) || value.equals(displayValues[i].display))
				{
					setSelectedDisplayValue(i);
					// The first match wins when several options share a value or display text.
					break;
				}
			}
		}
	}

	public DisplayValuePair[] getDisplayValues()
	{
		return displayValues;
	}

	public void setDisplayValues(DisplayValuePair[] displayValues)
	{
		this.displayValues = displayValues;
	}

	/**
	 * Returns the index of the selected option, or -1 when none is selected.
	 */
	public int getSelectedDisplayValue()
	{
		return selectedDisplayValue;
	}

	/**
	 * Selects the option at the index and takes its value as the element's value.
	 */
	public void setSelectedDisplayValue(int index)
	{
		selectedDisplayValue = index;
		// The index must lie within displayValues, and displayValues must already be set.
		value = displayValues[index].value;
	}
}
