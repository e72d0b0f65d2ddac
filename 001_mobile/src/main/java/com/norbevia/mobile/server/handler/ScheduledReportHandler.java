/*
 * Handler contract that adds a setter for UI locale and layout name.
 */
package com.norbevia.mobile.server.handler;

public interface ScheduledReportHandler extends IHandler
{
	public void setParams(String uiLocale, String layoutName);
}
