package com.norbevia.mobile.model.ui;

/**
 * One entry of a choice list: the label shown and the string it stands for, which may be null.
 */
public class StringChoice
{
    public String label;
    /**
     * Stored as given, so a null value stays null.
     */
    public String value;

    public StringChoice( String label, String value )
    {
        this.label = label;
        this.value = value;
    }
}
