/*
 * Runs content manager queries through a C8Connection and turns each result into a C8.PortalItem,
 * wrapping any failure as CMException 1105. findFromCMQuery uses the query string as a search path
 * and requests a fixed set of properties sorted by default name. It hands each object to
 * C8PortalItemFactory, drops items of type 50, resolves shortcuts to their single target and gives
 * every kept item a source path from ConsumerRooter. isAdministrator instead reads user
 * capabilities from the Session objects returned for the search path "~~".
 */
package com.norbevia.mobile.c8;

import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.OrderEnum;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.Session;
import com.norbevia.developer.schemas.bibus._3.Shortcut;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumArrayProp;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.util.ArrayList;
import java.util.List;

/**
 * C8ConnectionCMQueryMachine executes queries against a CM store and turns the results into portal items
 */
public class C8ConnectionCMQueryMachine extends BaseCMQueryMachine {
	private static final Class CLASS = C8ConnectionCMQueryMachine.class;
	/**
	 * Every query goes through this connection's content manager stub, so its session and header
	 * apply to all results.
	 */
	private final C8Connection c8Connection;

	public C8ConnectionCMQueryMachine(C8Connection connection) {
		this.c8Connection = connection;
	}

	@Override
	public C8.PortalItem[] findFromCMQuery(String cmQuery) throws CMException {
		try {
			return executeQuery(c8Connection, cmQuery);
		} catch (Exception ex) {
			String details = "query \"" + cmQuery + "\" failed";
			VM.log(CLASS, 3, details, ex);
			throw new CMException(1105, details, ex);
		}
	}

	/**
	 * Returns true as soon as any returned Session lists canUseServerAdministrationTool.
	 * Non-Session results are ignored, and an empty result gives false. Any error, including a
	 * session with null capabilities, ends as CMException 1105 rather than false.
	 */
	public boolean isAdministrator() throws CMException {
		try {
			// query the current session
			SearchPathMultipleObject cmSearchPathObject = new SearchPathMultipleObject("~~");
			PropEnum[] props = new PropEnum[] { PropEnum.userCapabilities };
			Sort[] sort = new Sort[0];
			// execute query
			BaseClass[] cmResults = c8Connection.getCMService().query(cmSearchPathObject, props, sort, new QueryOptions());
			for (int i = 0; i < cmResults.length; i++) {
				if (cmResults[i] instanceof Session) {
					Session sf = (Session) cmResults[i];
					UserCapabilityEnumArrayProp prop = sf.getUserCapabilities();
					UserCapabilityEnum[] capabilities = prop.getValue();
					// loop through all the capabilities
					for (int j = 0; j < capabilities.length; j++) {
						// if canUseServerAdministrationTool is found then return true
						if (UserCapabilityEnum.canUseServerAdministrationTool == capabilities[j]) {
							return true;
						}
					}
				}
			}
			// returns false in any other case
			return false;
		} catch (Exception ex) {
			String details = "query isAdministrator failed";
			VM.log(CLASS, 3, details, ex);
			throw new CMException(1105, details, ex);
		}
	}

	private C8.PortalItem[] executeQuery(C8Connection c8Connection, String cmQuery) throws Exception {
		// start executing query
		SearchPathMultipleObject cmSearchPathObject = new SearchPathMultipleObject(cmQuery);
		// The server returns results sorted by default name in ascending order, and the loop below
		// keeps that order in the returned array.
		PropEnum[] props = new PropEnum[] { PropEnum.defaultName, PropEnum.searchPath, PropEnum.objectClass, PropEnum.permissions, PropEnum.storeID, PropEnum.target, PropEnum.options, PropEnum.modificationTime, PropEnum.base };
		Sort sortName = new Sort();
		sortName.setPropName(PropEnum.defaultName);
		sortName.setOrder(OrderEnum.ascending);
		Sort[] sort = new Sort[] { sortName };
		BaseClass[] cmResults = c8Connection.getCMService().query(cmSearchPathObject, props, sort, new QueryOptions());
		// convert results into portal items
		List results = new ArrayList();
		for (int i = 0; i < cmResults.length; i++) {
			C8.PortalItem item = C8PortalItemFactory.getInstance().createPortalItem(cmResults[i]);
			// handle object class and shortcuts
			switch (item.itemType) {
				case 50:
					// folders are skipped
					continue;
				case 55:
					if (cmResults[i] instanceof Shortcut) {
						BaseClass[] temp = null;
						temp = ((Shortcut) cmResults[i]).getTarget().getValue();
						// Example: a shortcut whose target holds two objects, or none, gets no
						// targetCMPath and becomes type 50.
						if (temp == null || temp.length != 1) {
							// a shortcut without exactly one target is treated as a folder
							item.itemType = 50;
						} else {
							// With exactly one target, that target's search path becomes
							// targetCMPath. The item is still set to type 50 when its own cmPath
							// is null or empty.
							item.targetCMPath = temp[0].getSearchPath().getValue();
							if (item.cmPath == null || item.cmPath.length() == 0) {
								item.itemType = 50;
							}
						}
					}
				default: // intended pass through
			}
			// precompute the source path
			item.sourcePath = ConsumerRooter.convertSearchPathToSourcePath(item.cmPath);
			results.add(item);
		}
		return (C8.PortalItem[]) results.toArray(new C8.PortalItem[results.size()]);
	}
}
