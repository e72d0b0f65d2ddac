package com.norbevia.mobile.server.runner.processor;

/**
 * Callback invoked once per finished page with the path of its temporary output.
 */
public interface PagedOutputHandler {
	/**
	 * Called every time at the end of a page during report processing to process
	 * the page's output
	 * @param path The path to the temporary output
	 */
	public void pageEncountered(String path);	
}
