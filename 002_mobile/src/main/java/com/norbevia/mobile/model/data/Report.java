package com.norbevia.mobile.model.data;

/**
 * Plain holder of one search hit; every field starts as null.
 */
public final class Report {

	/**
	 * Public fields with no accessors, which callers set directly.
	 */
	public String label;
	public String cmPath;
	public String sourcePath;

}
