/*
 * Contract for mapping page URLs onto gateway and dispatcher addresses and download paths,
 * implemented by C8UrlHelper.
 */
package com.norbevia.mobile.html;

public interface IC8UrlHelper {

	/**
	 * Returns the dispatcher path based on the dispatcher URL
	 */
	public String getDispatcherPath();

	public String getDispatcherContext();

	public boolean isGatewayless();

	public String getGatewayWebContentURL();

	public String handleDispatcherContext(String downloadPath);

	public String getNewUrl(String baseUrl, final String storeID);

	public String handleUrl(String url, boolean upLevelAtStart);

	public String getGatewayAlias();

}
