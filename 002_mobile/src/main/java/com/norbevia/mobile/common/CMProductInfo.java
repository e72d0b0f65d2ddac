package com.norbevia.mobile.common;

/**
 * Contains version information of reporting product installed on
 * mobile device.
 * 
 * <h2>PRODUCT_VERSION</h2>
 * Use PRODUCT_VERSION for info popups and other visual displays.
 * 
 */
public class CMProductInfo
{
	/**
	 * The numeric fields are kept separately from the display string; the build number does not
	 * appear in the string.
	 */
	public static final int    PRODUCT_VERSION_MAJOR  = 11;
	public static final int    PRODUCT_VERSION_MINOR  = 2;
	public static final int    PRODUCT_VERSION_MINOR2  = 2;
	public static final int    PRODUCT_VERSION_MINOR3  = 2;		
	public static final int    PRODUCT_VERSION_BUILD  = 7;
	
	public static final String PRODUCT_VERSION = "11.2.2.2";
}
