/*
 * Checks that handleShortcut sets a shortcut's type from the last step of its target content path,
 * for single and double quoted names, and gives ITEMTYPE_NULL for a URL target.
 */
package com.norbevia.mobile.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class C8Test {

	/**
	 * Builds a shortcut item with only its type and target path set and returns what
	 * handleShortcut derives.
	 */
	private static int shortcutType(String targetCMPath) throws CMException {
		C8.PortalItem item = new C8.PortalItem();
		item.itemType = C8.ITEMTYPE_SHORTCUT;
		item.targetCMPath = targetCMPath;
		item.handleShortcut();
		return item.shortcutType;
	}

	@Test
	public void aShortcutTakesTheTypeOfItsTarget() throws CMException {
		assertEquals(C8.ITEMTYPE_REPORT, shortcutType("/content/folder[@name='Sales']/report[@name='Revenue by Region']"));
		assertEquals(C8.ITEMTYPE_REPORTVIEW, shortcutType("/content/folder[@name=\"Sales\"]/reportView[@name=\"Revenue View\"]"));
		assertEquals(C8.ITEMTYPE_FOLDER, shortcutType("/content/folder[@name='Sales']"));
		assertEquals(C8.ITEMTYPE_NULL, shortcutType("/content/folder[@name='Sales']/URL[@name='Home']"));
	}
}
