/*
 * Rewrites each url(...) reference in style text by handing the unquoted URL and the path of the
 * style source to an IResourceHandler, then putting back whatever URL it returns. The three public
 * entry points, for CSS files, inline style attributes and internal style sheets, all delegate to
 * one private routine. The returned Result holds the new text and a flag telling whether any
 * reference was replaced.
 */
package com.norbevia.mobile.server.css;

import com.norbevia.mobile.server.util.IResourceHandler;
import com.norbevia.mobile.vm.VM;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CssHandler implements ICssHandler {

	/**
	 * Trims whitespace and drops the first and last character when the value starts with a quote,
	 * so "a.png" and 'a.png' both yield a.png.
	 */
	private String normalize(String url) {
		url = url.trim();
		if(url.startsWith("\"") || url.startsWith("'")) {
			url = url.substring(1, url.length() -1);
		}
		return url;
	}

	@Override
	public Result procssCSSFile(IResourceHandler resourceHandler, String cssPath, String cssContent) {
		return processStyleUrls(resourceHandler, cssPath, cssContent);
	}
	
	@Override
	public Result processInlineStyle(IResourceHandler resourceHandler, String stylePath, String styleContent) {
		return processStyleUrls(resourceHandler, stylePath, styleContent);
	}
	
	@Override
	public Result processInternalStyleSheet(IResourceHandler resourceHandler, String stylePath, String styleContent) {
		return processStyleUrls(resourceHandler, stylePath, styleContent);
	}

	private Result processStyleUrls(IResourceHandler resourceHandler, String path, String styleContent) {
		// With any null argument the content comes back unchanged and flagged as not changed.
		if(resourceHandler == null || path == null || styleContent == null) {
			return new Result(false, styleContent);
		}
		
		// Find any url instances in the style content
		Pattern urlPattern = Pattern.compile("url[\\s]*\\(([^(]*)[\\s]*\\)", Pattern.CASE_INSENSITIVE);

		// newUrl is quoted so appendReplacement copies '$' and '\\' in it literally.
		StringBuffer result = new StringBuffer();
		Matcher matcher = urlPattern.matcher(styleContent);
		boolean isFound = false;
		while (matcher.find()) {
			String originalUrl = normalize(matcher.group(1));
			String newUrl = null;
			try {
				newUrl = resourceHandler.resourceEncountered(originalUrl, path);
			} catch (RuntimeException e) {
				// Log failure
				VM.log(CssHandler.class, 0, "failed to resolve resource: " + originalUrl);
			}
			// When the handler returns null or throws, the match is not replaced. The next
			// appendReplacement or appendTail then copies that original text unchanged.
			if(newUrl != null) {
				matcher.appendReplacement(result, Matcher.quoteReplacement(newUrl));
				isFound = true;
			}
		}
		matcher.appendTail(result);

		// The flag is true once at least one reference was rewritten.
		return new Result(isFound, result.toString());
	}
}
