/*
 * Holds version parts, vendor and product as public strings that start as null until callers fill
 * them.
 */
package com.norbevia.mobile.model.data;

public final class About {

	public String versionMajor;
	public String versionMinor;
	public String versionMinor2;
	public String versionMinor3;
	public String versionBuild;
	public String vendor;
	public String product;
	
}
