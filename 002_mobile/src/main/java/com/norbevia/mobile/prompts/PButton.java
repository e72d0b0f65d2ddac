/*
 * Button prompt with type code 7 that accepts any value and turns every string into Boolean.TRUE.
 */
package com.norbevia.mobile.prompts;

import com.norbevia.mobile.common.CMException;

public class PButton extends Prompt {
    public PButton() {
    }
    
    private String btype;
    
    public void setBType(String btype) {
        this.btype = btype;
    }
    
    public String getBType() {
        return btype;
    }
    
    public int type() {
        return 7;
    }
    
    /**
     * Returns an empty string, so a button adds nothing to the prompt answers.
     */
    public String toPromptAnswers(Object o) {
        return "";
    }
    
    public Object createAcceptableValueFromString(String string) {
        return Boolean.TRUE;
    }
    
    public boolean isAcceptable(Object o) throws CMException {
        return true;
    }
    
    public String getTag() {
        return "PButton";
    }
}
