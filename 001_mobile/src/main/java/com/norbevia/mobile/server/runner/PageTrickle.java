/*
 * Reads the Reports.IncrementalPageDeliveryEnabled setting from the configuration, passing true as
 * the fallback value to getBoolean.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.configuration.IConfiguration;

public class PageTrickle implements IPageTrickle {
	private final IConfiguration config;

	public PageTrickle(IConfiguration aConfig) {
		this.config = aConfig;
	}

	@Override
	public boolean isIncrementalPageDeliveryEnabled() {
		return config.getBoolean("Reports.IncrementalPageDeliveryEnabled", true);
	}
}
