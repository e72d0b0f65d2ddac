package com.norbevia.mobile.demo;

/**
 * DEMO build constants
 */
public class DEMO
{
    /**
     * Two entries, in ascending order; the array is mutable, so any caller can change it for all
     * users.
     */
    public static final int TARGET_WIDTHS[] = { 240, 320 };
}
