/*
 * Declares the parsing of style text into values: colours, weights, sizes, patterns and alignment
 * become ints, booleans or strings, while the last two methods apply whole style strings to an
 * element or a document.
 */
package com.norbevia.mobile.generator;

public interface IStyleParser {

	public boolean containsCCSstyles(String styleString);

	public int parseColor(String val);

	public int parseColor(String[] val);

	public boolean parseWeight(String val);

	public int parseSize(String size);
	
	public int parsePatternColor(String patternColor);
	
	public String parsePatternStyle(String patternStyle);
	
	public int parseTextAlign(String val);

	public void parseUnnamedStyle(IElement elm, String styleString);

	public void parseGlobalStylesheet(Document doc, String styleString);
	
}
