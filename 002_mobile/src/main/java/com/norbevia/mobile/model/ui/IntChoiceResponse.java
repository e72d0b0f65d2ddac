package com.norbevia.mobile.model.ui;

/**
 * Holds a list of choices and the index of the one to show as selected.
 */
public class IntChoiceResponse
{
    public IntChoice[] choices;
    public int selectedIndex;

    /**
     * Selects the first choice with the value, or the first choice when none has it.
     */
    public void selectByValue( int value )
    {
        // Reset first, so a value that is not found selects choice 0. choices must not be null.
        selectedIndex = 0;
        for ( int i = 0; i < choices.length; i++ )
        {
            if ( choices[ i ].value == value )
            {
                selectedIndex = i;
                return;
            }
        }
    }
}
