package com.norbevia.mobile.server.internal.text;

/**
 * Reduce the size of a string by truncation.
 */
public class TruncationTextShortener implements TextShortener {
	/**
	 * {@inheritDoc}
	 * <p/>
	 * Truncate strings to sizes that contain whole code points
	 * (that not end in a unicode character split across strings.)
	 */
	@Override
	public String reduceToChars(String text, int nbChars) {
		// Shrinking by one more char when the last kept char is a high surrogate keeps surrogate
		// pairs whole; for example 3 chars over "ab" plus a pair gives "ab".
		if (text.length() > nbChars) {				
			while (nbChars > 0 && Character.isHighSurrogate(text.charAt(nbChars - 1))) {
				nbChars -= 1; 
			}
			if (nbChars > 0) {
				text = text.substring(0, nbChars);
			} else {
				text = "";
			}
		}
		return text;
	}
	
	@Override
	public String reduceToCodePoints(String text, int maxCodePoints) {
		// Zero or negative limits give an empty string.
		if (maxCodePoints <= 0) {
			return "";
		}
		int nbCodePoints = text.codePointCount(0, text.length());
		if (nbCodePoints <= maxCodePoints) {
			return text;
		}
		// A char offset at a code point boundary never splits a pair, so reduceToChars only cuts
		// here.
		int offset = text.offsetByCodePoints(0, maxCodePoints);
		// truncate to a size that does not split unicode characters
		return reduceToChars(text, offset);
	}

}
