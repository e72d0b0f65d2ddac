package com.norbevia.mobile.server.html;

public interface OutputModifier {
	/**
	 * Injection of needed objects can be either done with the stream
	 * passed to the parser, script injection, or 
	 * passing through the object in the html handler.
	 */
	public String tagEncountered(String tag);
}
