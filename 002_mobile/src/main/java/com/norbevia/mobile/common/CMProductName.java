package com.norbevia.mobile.common;

/**
* This class is used to centralize name
* references to the product and its vendor.
*
*/
public class CMProductName
{
	/**
	   * Defines the full name of product without the version string.
	   */
	public static final String PRODUCT_NAME = "IBM Norbevia Mobile";
	
	

	/**
	 * Not final, unlike the other fields, so it can be changed at run time.
	 */
	public static boolean PRODUCT_NFR = false;
	
	/**
	   * The company that sells this product.
	   */
	public static final String PRODUCT_VENDOR = "IBM Corp.";
}
