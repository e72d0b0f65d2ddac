/*
 * Converts between doubles, ints and 16.16 fixed-point ints, and rounds fixed values down, up or
 * to the nearest integer.
 */
package com.norbevia.mobile.common;

/**
 * Helpers for 16.16 signed fixed point values.
 */
public class CMFixedHelper {
	
	public static final int MIN_VALUE = Integer.MIN_VALUE;
	public static final int MAX_VALUE = Integer.MAX_VALUE;
	public static final int ONE = 0x10000;
    public static final int HALF = 0x8000;

	public static int doubleToFixed( double d ) {
		if ( d > 32767.0 ) {
			return MAX_VALUE;
		}
		if ( d < -32767.0 ) {
			return -MAX_VALUE;
		}
		// Rounds half away from zero. Inputs beyond ±32767 clamp to ±MAX_VALUE, so the lowest
		// result here is MIN_VALUE + 1.
		return (int)((d * 65536.0) + ((d < 0.0) ? -0.5 : 0.5));
	}

	public static double fixedToDouble( int fixed ) {
		return (double)fixed / 65536.0;
	}
	
	public static int integerToFixed( int i ) {
    	// Wraps for values above 32767; for example, 32768 shifts to MIN_VALUE.
    	return i << 16;
    }
    
    public static int fixedToInteger( int fixed ) {
    	// Adds the half bit to the floor, which rounds halves upward: 1.5 (0x18000) gives 1 + 1 =
    	// 2, and -1.5 gives -2 + 1 = -1.
    	return floor( fixed ) + ((fixed & 0x8000) >> 15);
    }
	
    public static int floor( int fixed ) {
        if ( fixed >= 0 ) {
            return fixed >> 16;
        }
        return ~( ~fixed >> 16 );
    }
    
    public static int ceil( int fixed ) {
    	// guard against overflow when adding 0xffff
    	if ( fixed > MAX_VALUE - 0x00ffff ) {
        	return 32767;
        }
        return floor( fixed + 0x00ffff );
    }

}
