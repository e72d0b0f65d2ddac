/*
 * Holds a pair of strings, a use value and a display value, set in the constructor and read
 * through getters.
 */
package com.norbevia.mobile.server.prompts;

public class PromptValue {
    String useValue;
    String displayValue;

    public PromptValue(String useValue, String displayValue) {
        this.useValue = useValue;
        this.displayValue = displayValue;
    }

    public String getUseValue() { return this.useValue; }
    public String getDisplayValue() { return this.displayValue; }
}
