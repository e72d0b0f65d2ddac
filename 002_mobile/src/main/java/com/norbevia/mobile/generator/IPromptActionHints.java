/*
 * Declares boolean get/set pairs for the next, back and finish hints that MultiDocument sets on
 * each output's element.
 */
package com.norbevia.mobile.generator;

public interface IPromptActionHints {
	
	public void setCanNext(boolean canNext);
	
	public boolean getCanNext();
	
	public void setCanBack(boolean canBack);
	
	public boolean getCanBack();
	
	public void setCanFinish(boolean canFinish);
	
	public boolean getCanFinish();

}
