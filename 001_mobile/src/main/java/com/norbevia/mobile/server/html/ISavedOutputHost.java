/*
 * Declares one hook that takes a chart URL and returns the string to use in its place.
 */
package com.norbevia.mobile.server.html;

public interface ISavedOutputHost {
	public String resolveChartUrl(String chartURL);
}
