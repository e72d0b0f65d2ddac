/*
 * Pairs a list of string choices with the index of the preselected one.
 */
package com.norbevia.mobile.model.ui;

public class StringChoiceResponse
{
    public StringChoice[] choices;
    public int selectedIndex;
}
