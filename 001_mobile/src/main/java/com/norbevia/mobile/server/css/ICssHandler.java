/*
 * Declares how resource URLs are rewritten in the three kinds of style content. Each method
 * returns a Result that pairs the resulting text with a flag telling whether anything was
 * replaced.
 */
package com.norbevia.mobile.server.css;

import com.norbevia.mobile.server.util.IResourceHandler;

public interface ICssHandler {
	
	static class Result {
		private boolean isContentChanged;
		private String newContent;

		public Result(boolean isContentChanged, String newContent) {
			this.isContentChanged = isContentChanged;
			this.newContent = newContent;
		}
		
		public boolean isContentChanged() {
			return isContentChanged;
		}
		
		public String getNewContent() {
			return newContent;
		}
	}

	Result procssCSSFile(IResourceHandler resourceHandler, String cssPath, String cssContent);
	
	Result processInlineStyle(IResourceHandler resourceHandler, String stylePath, String styleContent);
	
	Result processInternalStyleSheet(IResourceHandler resourceHandler, String stylePath, String styleContent);
}
