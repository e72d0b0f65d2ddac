package com.norbevia.mobile.common;

import com.norbevia.mobile.prompts.Prompts;

/**
 * The interface for objects which will prompt the user for data.
 */
public interface IPromptPrompter
{
    /**
     * Result codes for prompting, although prompt() itself returns only a boolean.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCELLED = 1;
    public static final int RESULT_VALIDATIONEXCEPTION = 2;

    /**
     * Prompts the user for data.
     * @return the result of the prompting.
     */
    public boolean prompt(Prompts session) throws CMException;
}
