/*
 * Static helpers that box primitives as Number and render them as text. withNumberPlusLong adds
 * count to the number's longValue, so 2.7 plus 1 gives 3.
 */
package com.norbevia.mobile.server.bbl;

public class BBLNumber {

	public static Number withInt(int int1) {
		return new Integer(int1);
	}
	
	public static Number withLong(long l) {
		return new Long(l);
	}
	
	public static Number withDouble(double d) {
		return new Double(d);
	}
	
	public static Number withFloat(float f) {
		return new Float(f);
	}
	
	public static String getString(Number nu) {
		return nu.toString();
	}
	
	public static Number withNumberPlusLong(Number component, long count) {
		return new Long(component.longValue() + count);
	}
}
