package com.norbevia.mobile.server.internal.text;

/**
 * Use an ellipsis when shrinking text.
 */
public class EllipsisTextShortener implements TextShortener {
	private final TruncationTextShortener truncator =  new TruncationTextShortener();
	
	private static interface Reducer {
	    int size(String text);
	    String reduce(String text, int size);
	}
	
	/**
	 * Text already within size is returned unchanged, so an ellipsis is only ever appended when
	 * something was cut.
	 */
	private String reduce(String text, int size, Reducer reducer) {
		String shortenedText;
		if (reducer.size(text) <= size) {
			shortenedText = text;
		} else {
			/*
			 * Try to reserve 3 chars by truncating the string to
			 * size - 3, and then appending "..." (ellipsis)
			 */
			shortenedText = reducer.reduce(text, size - 3);
			shortenedText += "...";

			/*
			 * Final check, if not satisfied then the truncated String was too big
			 * Therefore we just reduce it to the correct size.
			 */
			shortenedText = reducer.reduce(shortenedText, size);			
		}
		return shortenedText;
	}

	@Override
	public String reduceToChars(String text, int nbChars) {
		return reduce(text, nbChars, new Reducer() {
			@Override
			public String reduce(String text, int size) {
				return truncator.reduceToChars(text, size);
			}

			@Override
			public int size(String text) {
				return text.length();
			}			
		});
	}
	
	/**
	 * {@inheritDoc}
	 * <p/>
	 * Use an ellipsis to shorten text as necessary
	 */
	@Override
	public String reduceToCodePoints(String text, int maxCodePoints) {
		return reduce(text, maxCodePoints, new Reducer() {
			@Override
			public int size(String text) {
				return text.codePointCount(0, text.length());
			}

			@Override
			public String reduce(String text, int size) {
				return truncator.reduceToCodePoints(text, size);
			}			
		});
	}

}
