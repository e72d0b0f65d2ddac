/*
 * Fixed sizes for two specific schema columns.
 */
package com.norbevia.mobile.internal.server.database.schemagenerator;

public class ColumnSizes {

	public static final int MOB_PORTALITEMS_LABEL = 100;
	public static final int MOB_RENDERS_TABS = 4000;
}
