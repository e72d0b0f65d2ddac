/*
 * Pairs a Prompt with the IValuable that holds its entered value, forwarding value() and
 * reportProblem() to that object.
 */
package com.norbevia.mobile.prompts;

/**
 * An individual entry in a form.
 *
 */
public final class PromptControl implements Prompts.IValuable {

	private final Prompt item;
	private final Prompts.IValuable value;
	
	/**
	 * Tracked here rather than forwarded; once setViewed is called it stays true.
	 */
	private boolean viewed;
	
	public PromptControl(Prompt item, Prompts.IValuable value) {
		this.item = item;
		this.value = value;
	}

	public Prompt getPrompt() {
		return item;
	}

	public void reportProblem(String msg) {
		value.reportProblem(msg);
	}

	public Object value() {
		return value.value();
	}
	
    public boolean isViewed() {
		return viewed;
	}
    
    public void setViewed() {
        viewed = true;
    }

}
