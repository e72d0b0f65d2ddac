/*
 * Finds the first position of one byte sequence inside another by a plain scan.
 */
package com.norbevia.mobile.common;

/**
 * A collection of functions for processing byte arrays.
 * 
 * 
 */
public class ByteArrayHelper {

    /**
     * Tries each start from 0 to source.length - target.length and returns the first full match or
     * -1; an empty target matches at 0.
     */
    public static int indexOf(byte[] source, byte[] target) {
        for (int i = 0; i <= (source.length - target.length); i++) {
            boolean match = true;
            for (int j = 0; j < target.length; j++)
                if (source[i + j] != target[j]) {
                    match = false;
                    break;
                }

            if (match)
                return i;
        }

        return -1;
    }

}
