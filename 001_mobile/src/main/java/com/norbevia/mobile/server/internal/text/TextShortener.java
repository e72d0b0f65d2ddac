package com.norbevia.mobile.server.internal.text;

/**
 * Interface for reducing the size of text while maintaining validity.
 */
public interface TextShortener {
	/**
	 * Reduce the size of a string such that it contains
	 * at most the specified number of characters and is 
	 * also a valid sequence of Unicode code points
	 * (e.g., the truncated string shall not end in 
	 * a high surrogate character.)
	 * 
	 * @param text A string of Unicode characters to be shortened
	 * @param nbChars The maximum number of Unicode characters allowed
	 *                in the result
	 * @return A string containing at most <code>nbChars</code> Unicode
	 *         characters.  Since Unicode characters may be represented
	 *         by two instances of <code>char</code> Java primitive, it
	 *         is possible that the true number of Unicode characters in
	 *         the string may be lower.
	 */
	public String reduceToChars(String text, int nbChars);
	
	/**
	 * Reduce the size of a string such that it contains
	 * at most the specified number of code points
	 * 
	 * @param text A string of Unicode code points to be shortened
	 * @param maxCodePoints The maximum number of code points allowed
	 *                in the result
	 * @return A string containing at most <code>maxCodePoints</code> code
	 *         points.
	 */
	public String reduceToCodePoints(String text, int maxCodePoints);
}
