package com.norbevia.mobile.model.ui;

/**
 * One entry of a choice list: the label shown and the number it stands for.
 */
public class IntChoice
{
    public String label;
    /**
     * Several choices may share a value. selectByValue takes the first of them.
     */
    public int value;

    public IntChoice( String label, int value )
    {
        this.label = label;
        this.value = value;
    }
}
