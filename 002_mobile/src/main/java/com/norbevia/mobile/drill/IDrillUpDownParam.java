/*
 * Common view of a drill up or down request and its fingerprint string.
 */
package com.norbevia.mobile.drill;

public interface IDrillUpDownParam {
	
	public String toFingerPrint() ;

	public String getDirection();

	public String getDrillContext();
	
	public int getWidgetId();
}
