/*
 * Lists the portal items under a requested path as XML or JSON. handleRequest looks the path up in
 * the session's portal tree, filters the items by the session's platform and hidden-object
 * setting, and passes them to renderAsXML. renderAsXML writes one item element per item through
 * addItemPropsAsXML, which uses getLabel for the label. The static methods use no session state.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.IC8PortalTree;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.handler.filter.ItemFilter;
import com.norbevia.mobile.vm.VM;

import java.util.Arrays;
import java.util.List;

public class BrowsePortalHandler implements IHandler {

	private final static Class<BrowsePortalHandler> CLASS = BrowsePortalHandler.class;
	
	public String getName() {
		return "browse portal";
	}

	public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws CMException {
		// The path defaults to "/". The json check below is case-sensitive, so only lowercase
		// "json" gives JSON.
		String path = request.getStringParameter(CMUrlConstants.PARAM_REPORT_PATH, "/");
		String fmt = request.getStringParameter(CMUrlConstants.PARAM_FORMAT, null);
		VM.log(CLASS, 0, "path is '" + path + "'");
		IC8PortalTree portalTree = session.getBrowseC8PortalTree();
		C8.PortalItem[] items = portalTree.find(path);
		items = new ItemFilter(session.getPlatformID(), true, session.getShowHiddenObjects()).applyCopy(items);
		// A null consumer root means no item counts as a custom root, so every source path is
		// written in full.
		String result = renderAsXML(items, null);
		if ((fmt != null) && fmt.equals("json")) {
			return SCResponse.xml2json(result, false);
		} else {
			return SCResponse.fromXml(result);
		}
	}
	
	/**
	 * Appends one item's property elements to result. Returns true for report-like types (report,
	 * query, analysis, reportView, shortcut, dashboard, interactiveReport, activeReportView) and
	 * false for folders, packages, content and unknown types. Permissions must be non-null, which
	 * renderAsXML ensures.
	 */
	public static boolean addItemPropsAsXML(C8.PortalItem item, StringBuffer result, String sourcePath) {
		boolean bReport = false;
		boolean isCustomRoot = sourcePath != null && item.sourcePath.equals(sourcePath);
		List<String> permissions = Arrays.asList(item.permissions);
		result.append(SLHelper.openTag("label"));
		result.append(SLHelper.encodeXml(getLabel(item)));
		result.append(SLHelper.closeTag("label"));
		result.append(SLHelper.openTag("itemType"));
		// The switch reads getSupportedItemType, while the cmPath choice and getLabel test the
		// itemType field directly.
		int itemType = item.getSupportedItemType();
			switch(itemType) 
			{
				case 51:
					result.append("report");
					bReport = true;
					break;
				case 52:
					result.append("query");
					bReport = true;
					break;
				case 53:
					result.append("analysis");
					bReport = true;
					break;
				case 54:
					result.append("reportView");
					bReport = true;
					break;
				case 55:
					result.append("shortcut");
					bReport = true;
					break;
				case 56:
					result.append("dashboard");
					bReport = true;
					break;
				case 57:
					result.append("interactiveReport");
					bReport = true;
					break;
				case 58:
					result.append("folder"); 
					break;
				case 59:
					result.append("package");
					break;
				case 64:
					result.append("content");
					break;
				case 65:
					result.append("activeReportView");
					bReport = true;
					break;
				default:
					// An unknown type is only logged, which leaves the itemType element empty.
					VM.log(CLASS, 0, "Unknown item type: " + itemType);
					break;
			}
		result.append(SLHelper.closeTag("itemType"));
		result.append(SLHelper.openTag("modified"));
		result.append(SLHelper.encodeXml(item.modificationTime));
		result.append(SLHelper.closeTag("modified"));
		result.append(SLHelper.openTag("sourcePath"));
		if (isCustomRoot) {
			// we must remove the target from the custom root
			// for example, a custom root such as "/content/foo/bar/report1"
			// needs to be changed to simply "/content"
			int indexOfSecondSlash = item.sourcePath.indexOf("/", 1);
			// Only the first segment is kept; a root with no second slash, such as "/content", is
			// written whole.
			if (indexOfSecondSlash == -1) {
				result.append(SLHelper.encodeXml(item.sourcePath));
			} else {
				result.append(SLHelper.encodeXml(item.sourcePath.substring(0, indexOfSecondSlash)));
			}
		} else {
			result.append(SLHelper.encodeXml(item.sourcePath));
		}
		result.append(SLHelper.closeTag("sourcePath"));
		result.append(SLHelper.openTag("storeId"));
		result.append(SLHelper.encodeXml(item.storeID));
		result.append(SLHelper.closeTag("storeId"));
		result.append(SLHelper.openTag("cmPath"));
		// A shortcut's cmPath is its target's path, not its own.
		if (item.itemType == 55) {
			result.append(SLHelper.encodeXml(item.targetCMPath));
		} else {
			result.append(SLHelper.encodeXml(item.cmPath));
		}
		result.append(SLHelper.closeTag("cmPath"));
		// Each flag is true only when the matching permission string is in the item's list.
		result.append(SLHelper.openTag("canRead"));
		result.append(permissions.contains("read") ? "true" : "false");
		result.append(SLHelper.closeTag("canRead"));
		result.append(SLHelper.openTag("canExecute"));
		result.append(permissions.contains("execute") ? "true" : "false");
		result.append(SLHelper.closeTag("canExecute"));
		result.append(SLHelper.openTag("canTraverse"));
		result.append(permissions.contains("traverse") ? "true" : "false");
		result.append(SLHelper.closeTag("canTraverse"));
		return bReport;
	}
	
	/**
	 * Shortcuts keep defaultName; other items use the decoded last segment of sourcePath. For
	 * "/content/sales" the last slash is at index 8, which gives "sales". A path with no slash
	 * gives -1 and therefore the whole path.
	 */
	protected static String getLabel(C8.PortalItem item) {
		String label = item.defaultName;
		// for shortcut names, we can simply use the value
		// of C8.PortalItem#defaultName
		if (item.itemType != 55) {
			int lastSlashIndex = item.sourcePath.lastIndexOf("/");
			label = CMUrlHelper.decodeSourcePathElement(item.sourcePath.substring(lastSlashIndex + 1));
		}
		return label;
	}
	
	/**
	 * Null items yield an empty string, and items with null or empty permissions are skipped. No
	 * enclosing element is added, and the report flag returned for each item is ignored.
	 */
	public static String renderAsXML(C8.PortalItem[] items, String consumerRoot) {
		StringBuffer result = new StringBuffer();
		if (items != null) {
			for (int i = 0; i < items.length; ++i) {
				if ((items[i].permissions != null) && (items[i].permissions.length > 0)) {
					result.append(SLHelper.openTag("item"));
					addItemPropsAsXML(items[i], result, consumerRoot);
					result.append(SLHelper.closeTag("item"));
				}
			}
		}
		return result.toString();
	}
}
