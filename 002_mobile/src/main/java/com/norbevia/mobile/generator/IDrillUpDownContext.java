/*
 * Getter and setter pairs for two drill flags, a context string and a widget index, plus clone.
 */
package com.norbevia.mobile.generator;

public interface IDrillUpDownContext {
	void setCanDrillUp(boolean canDrillUp);
	boolean getCanDrillUp();
	
	void setCanDrillDown(boolean canDrillDown);
	boolean getCanDrillDown();
	
	void setDrillUpDownContext(String context);
	String getDrillUpDownContext();
	
	void setDrillUpDownWidget(int widgetIdx);
	int getDrillUpDownWidget();
	
	IDrillUpDownContext clone();
}
