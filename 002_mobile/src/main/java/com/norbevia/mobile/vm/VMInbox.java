/*
 * Keeps client-side inbox state on top of a swappable IInboxSource: render IDs the user has
 * opened, render IDs soft-deleted on this device, favourite source paths, an optional welcome
 * source path and a sort order. Listings go through a lazily rebuilt View, which drops deleted
 * renders, keeps the newest render per store ID and burst value, sorts the result and restores the
 * selection by render ID after each invalidation. State changes post numbered events on the event
 * manager: 7 when the list changes, 12 for opened state, 16 for favourites and 17 for the welcome
 * path. Opened, deleted, favourite and welcome state go into a versioned stream, and the deleted
 * IDs are added to outgoing server requests and pruned once the source reports an accurate list.
 */
package com.norbevia.mobile.vm;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMIntSet;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.MobileServiceProxy;
import com.norbevia.mobile.common.RangeList;
import com.norbevia.mobile.event.Event;
import com.norbevia.mobile.event.IEvent;
import com.norbevia.mobile.event.IEventListener;
import com.norbevia.mobile.event.IEventManager;
import com.norbevia.mobile.inbox.EmptyInbox;
import com.norbevia.mobile.inbox.IInboxSource;
import com.norbevia.mobile.model.data.Render;
import com.norbevia.mobile.request.IServerRequest;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.xml.XML;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The constructor registers this as an event listener, setInboxSource registers it as the source's
 * listener, and it also serves as a request modifier through modify.
 */
public final class VMInbox implements IVMSerializable, IEventListener, IInboxSource.Listener, MobileServiceProxy.ServerRequestModifier {
	private static final Class CLASS = VMInbox.class;
	/**
	 * Computed once when the class loads; it guards level-0 messages so their strings are only
	 * built when they would be logged.
	 */
	private static boolean wouldDebugLog = VM.wouldLog(CLASS, 0);
	/**
	 * Written as the first byte by onSerializableSave; onSerializableLoad accepts 0 to 2, and each
	 * newer reader first calls the previous one.
	 */
	private static final int CURRENT_VERSION = 2;
	/**
	 * Persisted through getString and parseString; it supplies flag bit 2 in getItems and drives
	 * the unopened counts.
	 */
	private final RangeList openedRendersList;
	/**
	 * Soft deletes known only to this object and the requests it modifies; readVersion1 replaces
	 * the set, and inboxIsAccurate prunes it.
	 */
	private CMIntSet deletedRenderIds;
	/**
	 * Applied each time the view rebuilds; if it is null, the view keeps the Hashtable's
	 * enumeration order.
	 */
	private XML.RenderComparator sortOrder;
	private final IEventManager eventManager;
	private IInboxSource inboxSource;
	/**
	 * Holds source path strings in insertion order; addFavourite does no duplicate check.
	 */
	private final Vector favourites;
	/**
	 * Either a non-empty source path or null, because setWelcome turns an empty string into null.
	 */
	private String welcome;
	private View view;
	
	public VMInbox(IEventManager eventManager, VMOptions options) {
		inboxSource = EmptyInbox.instance;
		openedRendersList = new RangeList();
		deletedRenderIds = new CMIntSet(16);
		favourites = new Vector();
		// Instance field initializers run before the constructor body, so CURRENT_VIEW, declared
		// near the end of the class, is already set here.
		view = CURRENT_VIEW;
		if (options != null) {
			sortOrder = options.getInboxSortOrder();
		} else {
			sortOrder = XML.RenderComparator.DATE_DESCENDING;
		}
		// The null check comes before registration, so a failed construction leaves nothing
		// registered on a manager.
		if (eventManager == null) {
			throw new IllegalArgumentException("eventManager can't be null");
		}
		this.eventManager = eventManager;
		this.eventManager.addEventListener(this);
	}
	
	public void setInboxSource(IInboxSource inboxSource) {
		if (inboxSource == null) {
			throw new IllegalArgumentException("inboxSource can't be null");
		}
		this.inboxSource = inboxSource;
		// From here on the source reports through inboxChanged and inboxIsAccurate.
		this.inboxSource.setListener(this);
		if (wouldDebugLog) {
			VM.log(CLASS, 0, "set new inbox source " + this.inboxSource);
		}
		// select(0) works on the view's current list, and invalidate then records that item's
		// render ID, so the rebuilt list reselects it if the new source also lists it.
		view.select(0);
		view.invalidate();
		// Uses the same code 7 with a boolean argument that inboxChanged posts.
		eventManager.postEvent(new Event(this, 7, Boolean.TRUE));
	}
	
	public void dispose() throws CMException {
		// Only the source reference is reset; opened, deleted, favourite and welcome state stay as
		// they are.
		inboxSource = EmptyInbox.instance;
	}
	
	public IInboxSource getInboxSource() {
		return inboxSource;
	}

	public void setWelcome(String sourcePath) {	
		VM.log(CLASS, 1, "VMInbox.setWelcome: " + sourcePath);
		if (sourcePath != null && sourcePath.length() != 0) {
			welcome = sourcePath;
		} else {
			welcome = null;
		}
		// Posted whether or not the value changed.
		eventManager.postEvent(new Event(this, 17, this));
	}
	
	public void removeWelcome() {
		if (welcome == null) {
			return;
		}
		// only clear the welcome item if it is present in the inbox
		InboxItem item = findItemFromSourcePath(welcome);
		// findItemFromSourcePath scans every listed render, including soft-deleted ones, so a
		// deleted welcome render still counts as present.
		if (item == null) {
			return;
		}
		welcome = null;		
		eventManager.postEvent(new Event(this, 17, this));
	}

	public InboxItem getWelcomeItem() {
		if (welcome == null) {
			return null;
		} else {
			// Builds a new InboxItem on each call; it returns null when the path is not listed.
			return findItemFromSourcePath(welcome);
		}
	}
	
	public void addFavourite(String sourcePath) {	
		VM.log(CLASS, 1, "VMInbox.addFavourite: " + sourcePath);
		// Adding the same path twice stores it twice.
		favourites.addElement(sourcePath);
		eventManager.postEvent(new Event(this, 16, this));
	}
	
	public void removeFavourite(String sourcePath) {
		// removeElement drops only the first equal entry, so a path added twice is still a
		// favourite afterwards.
		favourites.removeElement(sourcePath);
		eventManager.postEvent(new Event(this, 16, this));
	}

	public void clearFavourites() {
		favourites.removeAllElements();
		eventManager.postEvent(new Event(this, 16, this));
	}
	
	public void setFavourites(String[] sourcePaths)  {
		favourites.removeAllElements();
		// A null or empty array just leaves the list cleared; event 16 is posted once either way.
		if (sourcePaths != null && sourcePaths.length > 0) {
			for (int i=0; i<sourcePaths.length; i++)
				favourites.addElement(sourcePaths[i]);
		}
		eventManager.postEvent(new Event(this, 16, this));
	}

	public String[] getFavourites() {
		// Returns a copy, so changes to the array do not reach the stored list.
		String[] result = new String[favourites.size()];
		favourites.copyInto(result);
		return result;
	}
	
	public boolean isFavourite(InboxItem item) {
	    return favourites.contains(item.getMetadata().sourcePath);
	}
	
	public boolean isFavourite(Render item) {
	    return favourites.contains(item.sourcePath);	    
	}
	
	public boolean isFavourite(String sourcePath) {
	    return favourites.contains(sourcePath);     
	}	

	public ISynchronizer getSynchronizer() {
		// Returns null when the current source does not also implement ISynchronizer.
		if (inboxSource instanceof ISynchronizer) {
			return (ISynchronizer)inboxSource;
		} else {
			return null;
		}
	}
	
	public InboxItem[] getItems() {
		// Returns the view's cached array itself, not a copy, and rewrites each item's flags in
		// place on every call. Example: an opened item with status 99 gets 1|2|8 = 11, and an item
		// without metadata gets 0.
		InboxItem[] list = view.getItems();
		if (list != null)
		{
			for(int i=0; i< list.length; i++)
			{
				// Starting from 0 on each pass makes cleared opened state show up on the next
				// call.
				int flags = 0;
				if (list[i].getMetadata() != null)
				{
					// 1 = present, 2 = opened, 8 = pending on server
					flags |= 1;
					if (openedRendersList.contains(list[i].getMetadata().renderID))
						flags |= 2;
					if (list[i].getMetadata().status == 99)
						flags |= 8;
				}
				list[i].setFlags(flags);
			}
		}
		
		return list;
	}
	
	public void setSelected(int index) {
		view.select(index);
	}

	public void setSelectedByID(int renderID) {
		InboxItem[] items = view.getItems();		
		// The first item with a matching ID is selected; if none matches, the selection stays as
		// it was.
		for (int i = 0; i < items.length; ++i) {
			if(items[i].getMetadata() != null)
			{	
				if (items[i].getMetadata().renderID == renderID) {
					setSelected(i);
					break;
				}
			}
		}
	}
	
	public int getSelected() {
		return view.getSelected();
	}
	
	public Render getSelectedRender() {
		// Going through getItems refreshes the flags; when nothing is selected the index is -1 and
		// the result is null.
		InboxItem[] items = getItems();
		int index = view.getSelected();
		if (index >= 0 && index < items.length) {
			return items[index].getMetadata();
		} else {
			return null;
		}
	}

	
	/*
	 * Returns the requested render (best effort).  The returned VMRender may or may not be the most 
	 * current version for the document.
	 */
	public VMRender getRenderByRenderID(int renderID, ITaskMonitor taskMonitor, boolean includeDeleted) throws CMException {
		// Page 0 is the default page.
		return getRenderByRenderID(renderID, 0 /* pageIndex */, taskMonitor, includeDeleted);
	}
	
	public boolean isDeletedRender(int renderID) {
		// This reflects local soft deletes only; an ID the source no longer lists returns false.
		if (deletedRenderIds.contains(renderID)) {
			return true;
		}
		return false;
	}
	
	public VMRender getRenderByRenderID(int renderID, int pageIndex, ITaskMonitor taskMonitor, boolean includeDeleted) throws CMException {
		if (wouldDebugLog) {
			VM.log(CLASS, 0, "getting render ID: " + renderID + " page: " + pageIndex);
		}
		// The local check comes first, so a soft-deleted render reaches the source only when
		// includeDeleted is set.
		if (!includeDeleted && deletedRenderIds.contains(renderID)) {
			return null;
		}
		VMRender render = inboxSource.getRender(renderID, pageIndex, taskMonitor);
		if (wouldDebugLog) {
			VM.log(CLASS, 0, "got render");
		}
		return render;
	}
	
	public boolean checkIfRenderExists(int renderID, int pageIndex) {
		return inboxSource == null ? false : inboxSource.checkIfRenderExists(renderID, pageIndex);
	}

	public void markAllItemsAsOpened(boolean flag) {
		boolean selectRenderID = false;
		// This covers only the items in the view, the newest per store ID and burst value, so
		// older versions keep their opened state.
		InboxItem[] items = view.getItems();
		for (int i= 0; i<items.length; i++)
		{
			InboxItem item = items[i];
			if (item != null && item.getMetadata() != null)
			{
				int renderID = item.getMetadata().renderID;
				if(flag)
					openedRendersList.add(renderID);
				else
					openedRendersList.remove(renderID);
				// Set for any item that has metadata, whether or not its membership actually
				// changed.
				selectRenderID = true;
			}
		}
		
		// A single event 12 carries the selected item's metadata, and only when something is
		// selected.
		if(view.getSelected() >= 0 && selectRenderID){		
			eventManager.postEvent(new Event(this, 12, items[view.getSelected()].getMetadata()));			
		}
	}
	
	public void markRenderAsOpened(int renderID, boolean flag) {
		// findItemFromRenderID returns null for soft-deleted or unlisted IDs, so those are left
		// unmarked.
		InboxItem item = findItemFromRenderID(renderID);
		if (item != null && item.getMetadata() != null) {
			if(flag)
				openedRendersList.add(renderID);
			else
				openedRendersList.remove(renderID);			
			eventManager.postEvent(new Event(this, 12, item.getMetadata()));
		}
	}
	
	/*
	 * Given a source path, find the document in the inbox that matches it.  This is used to get the corresponding render 
	 * ID for a document when the source string is known, for example, from a favourite.
	 */
	public InboxItem findItemFromSourcePath(String sourcePath) {
		VM.log(CLASS, 1, "VMInbox.findItemFromSourcePath: " + sourcePath);
	
		// Returns the first match in listRenders order, which is not necessarily the newest
		// version.
		int[] renderIds = inboxSource.listRenders();
		VM.log(CLASS, 1, "VMInbox.findItemFromSourcePath: length: " + renderIds.length);
		for (int index = 0; index < renderIds.length; index++) {
		
			Render meta = inboxSource.getMetadata(renderIds[index]);
			if (meta != null) {
				// Renders without a source path are skipped.
				if( meta.sourcePath != null && meta.sourcePath.equals(sourcePath) ) {
					return new InboxItem(meta);
				}
			}
		}
		VM.log(CLASS, 1, "VMInbox.findItemFromSourcePath: done!");
		return null;
	}
	
	public InboxItem findItemFromRenderID(int renderID) {
		if (deletedRenderIds.contains(renderID)) {
			return null;
		}
		int[] renderIds = inboxSource.listRenders();
		for (int index = 0; index < renderIds.length; index++) {
			if( renderIds[index] == renderID) {
				// The item may wrap null metadata if the source has none for a listed ID;
				// markRenderAsOpened checks for that.
				return new InboxItem(inboxSource.getMetadata(renderIds[index]));	
			}
		}
		return null;
	}
		
	/*
	 * See IInboxSource.getRequestedRenderStatus.
	 */
	public int getRequestedRenderStatus(int renderID) {
		return inboxSource.getRequestedRenderStatus(renderID);
	}
	
	/*
	 * See IInboxSource.clearRequestedRenderStatus.
	 */
	public void clearRequestedRenderStatus() {
		inboxSource.clearRequestedRenderStatus();
	}
	
	public boolean hasUnopenedRenders() {
		// Counts every listed render, including older versions the view hides, and stops at the
		// first unopened one.
		int[] renderIds = inboxSource.listRenders();
		
		for (int i = 0; i < renderIds.length; i++) {
			if (!deletedRenderIds.contains(renderIds[i]) && !openedRendersList.contains(renderIds[i])) {
				return true;
			}
		}
		return false;
	}

	public int countUnopenedRenders() {
		int[] renderIds = inboxSource.listRenders();
		int j = 0;
		
		// Example: 5 listed, 1 deleted and 2 of the rest opened gives 2.
		for (int i = 0; i < renderIds.length; i++) {
			if ( !deletedRenderIds.contains(renderIds[i]) && !openedRendersList.contains(renderIds[i])) {
				j ++;
			}
		}
		
		return j;
	}
	
	public int getSize() {
		int[] r = inboxSource.listRenders();
		if (r.length == 0) {
			return 0;
		}
		int count = r.length;
		// Only deleted IDs that the source lists are subtracted. Example: listed {4,7,9} with
		// deleted {7,12} gives 2.
		for (int j = 0; j < r.length; j++) {
			if (deletedRenderIds.contains(r[j])) {
				count--;
			}
		}
		return count;
	}
	
	public int findRenderByStoreIDParams(String storeID, String params) {
		// The items come back newest first, so the newest matching render wins. Items without a
		// storeID also pass the filter, which is why the null checks below are needed.
		InboxItem[] _items = getOrderedInboxItems(null, storeID);
		for (int index = 0; index < _items.length; index++) {
			InboxItem item = _items[index];
			Render meta = item.getMetadata();
			if( meta.storeID != null && meta.drillParamsStr != null ) {
				if( meta.storeID.equals(storeID) && meta.drillParamsStr.equals(params) ) {
					return meta.renderID;
				}
			}
		}
		return -1;
	}
	
	public int findRenderByCMPathParams(String cmpath, String params) {
		// Items that lack sourcePath or cmPath fall through the filter when no storeID is given,
		// so cmPath is checked again here.
		InboxItem[] _items = getOrderedInboxItems(cmpath, null);
		for (int index = 0; index < _items.length; index++) {
			InboxItem item = _items[index];
			Render meta = item.getMetadata();
			if( meta.cmPath != null && meta.drillParamsStr != null ) {
				if( meta.cmPath.equals(cmpath) && meta.drillParamsStr.equals(params) ) {
					return meta.renderID;
				}
			}
		}
		return -1;
	}
	
	public InboxItem[] getOrderedInboxItems( String cmpath, String storeID )
	{
		int[] renderIds = inboxSource.listRenders();
		Vector items = new Vector();
		for (int i = 0; i < renderIds.length; i++) {

			Render meta = inboxSource.getMetadata(renderIds[i]);

			if (meta != null) {
				if (!deletedRenderIds.contains(meta.renderID)) {
					boolean add = false;
					// When the cmPath test cannot apply, the storeID branch runs only if a storeID
					// was given; otherwise the item is kept. Example: cmpath "x", storeID null and
					// meta.cmPath null adds the item.
					if (cmpath != null && meta.sourcePath != null && meta.cmPath != null) {
						if (meta.cmPath.equals(cmpath)) {
							add = true;
						}
					} else if (storeID != null && meta.storeID != null) {
						if (meta.storeID.equals(storeID)) {
							add = true;
						}
					} else {
						add = true;
					}
					if (add) {
						items.addElement(new InboxItem(meta));
					}
				}
			}
		}
		InboxItem[] _items = new InboxItem[items.size()];
		items.copyInto(_items);

		// Always newest first, regardless of sortOrder.
		Arrays.sort(_items, new VMInboxRenderComparator(XML.RenderComparator.DATE_DESCENDING));		
		return _items;
	}

	public Render getRenderMetaByID(int renderID) {
		return inboxSource.getMetadata(renderID);
	}
	
	public int[] getAllRenders() {
		int[] allRenderIDs = inboxSource.listRenders();
		int newLength = 0;
		for (int i = 0; i < allRenderIDs.length; i++) {
        	if ( deletedRenderIds.contains(allRenderIDs[i])) {
        		// -1 marks a removed slot, so a render whose ID is -1 would also be dropped; the
        		// order of the kept IDs is preserved.
        		allRenderIDs[i]	= -1; 
			} else {
				newLength++;
			}        	
		}
		int[] nonDeletedRenderIDs = new int[newLength];
		int j=0;
		for (int i = 0; i < allRenderIDs.length; i++) {
        	if ( allRenderIDs[i] != -1) {
        		nonDeletedRenderIDs[j++] = allRenderIDs[i]; 
			}       	
		}
		
		return nonDeletedRenderIDs;

	}
		
	public void deleteRender(int renderID) {
		// Invalidates and posts only when add returns true.
		if (deletedRenderIds.add(renderID)) {
			view.invalidate();
			eventManager.postEvent(new Event(this, 7));
		}
	}
	
	public void deleteAllVersions(Render r )
	{
		// getAllVersions already excludes IDs that are deleted.
		int[] renderIDs = getAllVersions(r.sourcePath);
		deleteRenders(renderIDs);
	}
	
	public void deleteAll()
	{
		// Only the local deleted set changes; the source still lists the renders.
		int[] r = inboxSource.listRenders();
		deleteRenders(r);
	}

	public void deleteRendersPriorToSelected(Render r ) {
		
		InboxItem[] items = getItems();
		// Scans the view entries after the selection, in view sort order. With nothing selected
		// (-1), start is 0 and every item is scanned. Example: selection 2 of 6 checks indices 3
		// to 5.
		int start = getSelected() + 1;
		int limit = items.length;
		
		int[] tempIDs = new int[limit - start];
		int count = 0;
		
		for (int i = start; i < limit; i++) { 
			if (items[i].getMetadata() != null && items[i].getMetadata().sourcePath != null) {
				// r is used only for its sourcePath.
				if (items[i].getMetadata().sourcePath.equals(r.sourcePath)) {
					tempIDs[count++] = items[i].getMetadata().renderID;
				}
			}
		}
		
		int[] renderIDs = new int[count];
		System.arraycopy(tempIDs, 0, renderIDs, 0, count);
		
		deleteRenders(renderIDs);
	}
	
	public void deleteRenders(int[] renderIDs)
	{	
		boolean deletedAtLeastOne = false;
		for (int i = 0; i < renderIDs.length; i++) {
			if (deletedRenderIds.add(renderIDs[i])) {
				deletedAtLeastOne = true;
			}
		}
		// Many IDs still cause only one invalidation and one event.
		if (deletedAtLeastOne) {
			view.invalidate();
			eventManager.postEvent(new Event(this, 7));
		}
	}
	
	public int[] getAllVersions(String sourcePath)
	{	
		int[] ids = inboxSource.listRenders();
		int count = 0;
		// Sized for the worst case, then trimmed to count below.
		int[] tempIDs = new int[ids.length];
		
		for (int i = 0; i < ids.length; i++) {
			Render meta = inboxSource.getMetadata(ids[i]);
			if( meta != null) {
				if (meta.sourcePath != null && meta.sourcePath.equals(sourcePath)){
					if ( !deletedRenderIds.contains(meta.renderID)) {
						tempIDs[count++] = meta.renderID;
					}
				}
			}
		}
		
		int[] renderIDs = new int[count];
		System.arraycopy(tempIDs, 0, renderIDs, 0, count);
		
		return renderIDs;
	}
	
	public int findUnopened(int start) {
		
		// getItems refreshes the flags, and a negative start is clamped to 0.
		InboxItem[] items = getItems();
		
		if (start < 0)
			start = 0;
		for (int i=start;i<items.length;i++)
		{
			int flags = items[i].getFlags();
			// present but not opened
			if( (flags & 3) == 1)
				return i;
		}
		return -1;
	}
	
	public void switchToCurrentView(){
		// Does nothing when the view is already current.
		if(view != CURRENT_VIEW){
			view = CURRENT_VIEW;
			view.invalidate();
			eventManager.postEvent(new Event(this, 7));
		}
	}
	
	public void setSortOrder(XML.RenderComparator newSortOrder){
		// Compares references, so an identical order causes no rebuild.
		if (newSortOrder == sortOrder) {
			return;
		}
		sortOrder = newSortOrder;
		view.invalidate();
		eventManager.postEvent(new Event(this, 7));
	}
	
	public InboxItem getWelcomeItem(VMOptions options) {

		InboxItem dashboardItem = null;
		
		String dashboardIDStr = options.getSessionCookieProperty("dsh");
		
		// 0 means the default dashboard
		int sessionDashboardID = 0;
		if (dashboardIDStr != null)
		{
			try {
				// Surrounding spaces are trimmed, so " 42 " gives 42; text that is not a number
				// leaves 0, and the result is null.
				sessionDashboardID = Integer.valueOf(dashboardIDStr.trim()).intValue();
			} catch (Exception e) {
				// not a number; keep the default dashboard
			}
		}
		
		if (sessionDashboardID != 0) // if this is not the default dashboard
		{
			// get the renders available
			InboxItem[] items = getItems();
			if (items != null)
			{
				for (int i = 0; i < items.length; i++)
				{
					// Only items in the view are searched, so an ID belonging to an older, hidden
					// version is not found.
					if ((items[i].getFlags() & 1) != 0)
					{
						if (items[i].getMetadata().renderID == sessionDashboardID)
						{
							dashboardItem = items[i];
							break;
						}
					}
				}
			}
		}
		return dashboardItem;
	}
	
	// IEventListener implementation
	@Override
	public void onEvent(IEvent event) {
		switch (event.getCode()) {		
			case 11: {
				// Code 11 carries a VMOptions; any other code is ignored.
				VMOptions options = (VMOptions)event.getArgument();
				setSortOrder(options.getInboxSortOrder());
				break;
			}
		}
	}

	// IVMSerializable implementation
	@Override
	public void onSerializableSave(DataOutputStream out) throws IOException {
		VM.log(CLASS, 2, "Saving inbox - version: " + CURRENT_VERSION);
		// Field order here must match the chain of readVersionN methods. writeUTF throws if the
		// modified UTF-8 form of a string exceeds 65535 bytes.
		out.writeByte(CURRENT_VERSION);
		out.writeUTF(openedRendersList.getString());
		out.writeUTF(deletedRenderIds.toString());
		out.writeUTF(CMStringHelper.join(getFavourites(), "\n"));
		// An empty welcome reads back as null because setWelcome normalizes it.
		out.writeUTF(welcome == null ? "" : welcome);
	}
	
	@Override
	public void onSerializableLoad(DataInputStream in) throws IOException {
		// Both calls post their events before any data is read. removeWelcome keeps the current
		// path if the source does not list it, and versions 0 and 1 restore neither favourites nor
		// the welcome path.
		clearFavourites();
		removeWelcome();
		// readByte is signed, so versions must stay within 0 to 127.
		int version = in.readByte();
		VM.log(CLASS, 2, "Loading inbox - version: " + version);
		switch (version) {
			case 0:
				readVersion0(in);
				break;
			case 1:
				readVersion1(in);
				break;
			case 2:
				readVersion2(in);
				break;
			default:
				VM.log(CLASS, 3, "invalid or unsupported version: " + version);
				throw new IOException("invalid version");
		}
	}
	
    private void readVersion2(DataInputStream in) throws IOException {
        readVersion1(in);
		String favs = in.readUTF();
		// This local shadows the welcome field; setWelcome below stores it and posts event 17.
		String welcome = in.readUTF();  
		VM.log(CLASS, 3, "VMInbox.readVersion2: setting favs: " + favs + " welcome: " + welcome);

        setFavourites(CMStringHelper.split(favs, '\n', false));
		setWelcome(welcome);
    }
	
    private void readVersion1(DataInputStream in) throws IOException {
        readVersion0(in);
        // Replaces the set object, but the view is not invalidated here.
        deletedRenderIds = CMIntSet.fromString(in.readUTF());
    }
    
	private void readVersion0(DataInputStream in) throws IOException {
		try {
			openedRendersList.parseString(in.readUTF());
		} catch (NumberFormatException ex) {
			VM.log(CLASS, 3, "invalid renders list", ex);
			// Wrapping keeps IOException as the only failure type callers see.
			throw new IOException("invalid open renders list");
		}
	}

	// MobileServiceProxy.ServerRequestModifier implementation; adds the deleted render IDs to requests
    @Override
    public void modify(IServerRequest request) throws CMException {
		// The argument is added only when there are deleted IDs, using the set's string form under
		// the first name in PARAM_DELETED_IDS.
		if (deletedRenderIds.getCount() > 0) {
			request.setArgument(CMUrlConstants.PARAM_DELETED_IDS[0], deletedRenderIds.toString());
		}
    }
		
	// IInboxSource.Listener implementation
	@Override
	public void inboxChanged(boolean includesNewRenders) {
		// Invalidates first, so listeners handling event 7 see a rebuilt list.
		view.invalidate();
		eventManager.postEvent(new Event(this, 
										 7,
										 includesNewRenders ? Boolean.TRUE : Boolean.FALSE));
	}
	
	@Override
	public void inboxIsAccurate() {
        if (wouldDebugLog) {
            VM.log(CLASS, 0, "updating deleted render IDs; current list is '" + deletedRenderIds.toString() + "'");
        }
		int[] renderIDs = inboxSource.listRenders();
		// The copy ends up holding the deleted IDs the source no longer lists. Removing from the
		// original, not the set being iterated, keeps the indices stable. Example: deleted {3,5,8}
		// with listed {5,9} leaves the copy {3,8} and deleted {5}.
		CMIntSet copyOfDeletedRendersIDs = new CMIntSet(deletedRenderIds);

		for (int i = 0; i < renderIDs.length; i++) {	
			copyOfDeletedRendersIDs.remove(renderIDs[i]);			
		}
		
		for (int i = 0; i < copyOfDeletedRendersIDs.getCount(); i++) {
	        if (wouldDebugLog) {
	            VM.log(CLASS, 0, "removing render ID " + copyOfDeletedRendersIDs.get(i) + " from soft list b/c it's no longer present in the inbox source");
	        }
			deletedRenderIds.remove(copyOfDeletedRendersIDs.get(i));
		}
	}

	/**
	 * Caches the item array until invalidate; a selectedIndex of -1 means nothing is selected.
	 */
	private abstract static class View {
		private InboxItem[] items = null;
		private int selectedIndex = -1;
		protected VMInbox inbox;
		/**
		 * Carries the selection across invalidation; -1 means none, so a render with ID -1 cannot
		 * be restored.
		 */
		private int previouslySelectedRenderID = -1;
		
		public View(VMInbox inbox) {
			this.inbox = inbox;
		}
		
		public final void select(int i) {
			updateItemsIfInvalid();
			// An out-of-range index is ignored and the current selection stays.
			if (i >= 0 && i < size()) {
				selectedIndex = i;
			}
		}
		
		public final int getSelected() {
			return selectedIndex;
		}
		

		public final InboxItem[] getItems() {
			updateItemsIfInvalid();
			return items;
		}
		
		public final int size() {
			updateItemsIfInvalid();
			return items.length;
		}
		
		public final void invalidate() {
			// items becomes null only together with selectedIndex -1, so on a repeated call the
			// range check stops before items is read.
			if (selectedIndex >= 0 && selectedIndex < items.length) {
				previouslySelectedRenderID = items[selectedIndex].getMetadata().renderID;
			}
			items = null;
			selectedIndex = -1;
		}
		
		// rebuilds and sorts the list after invalidation, restoring the previous selection
		private final void updateItemsIfInvalid() {
			if (items == null) {
				items = buildItemList();
				if ((inbox != null) && (items != null)) {
					if (inbox.sortOrder != null) {
						Arrays.sort(items, new VMInboxRenderComparator(inbox.sortOrder));
					}
					// If the render is gone, selectedIndex stays -1 and the ID is kept, so a later
					// rebuild can still restore it.
					if (previouslySelectedRenderID != -1) {
						for (int i = 0; i < items.length; ++i) {
							if (items[i] != null) {
								if (items[i].getMetadata() != null) {
									if (items[i].getMetadata().renderID == previouslySelectedRenderID) {
										selectedIndex = i;
										previouslySelectedRenderID = -1;
										break;
									}
								}
							}
						}
					}
				} else {
					// items stays null here, so the next access tries to rebuild again.
					VM.log(CLASS, 3, "internal error; inbox is null (" + (inbox == null) + "); items is null (" + (items == null) + ")");
				}
			}
		}
		
		protected abstract InboxItem[] buildItemList();
	}
	
	private final CurrentView CURRENT_VIEW = new CurrentView();
	
	private class CurrentView extends View {
		public CurrentView() {
			super(VMInbox.this);
		}
		
		@Override
		protected InboxItem[] buildItemList() {
			// The key is storeID concatenated with burstValue, so renders with the same pair
			// collapse into one entry.
			Hashtable items = new Hashtable();
			int[] renderIds = inboxSource.listRenders();
			for (int i = 0; i < renderIds.length; i++) {

				Render meta = inboxSource.getMetadata(renderIds[i]);
				if ((meta != null) && 
					(meta.storeID != null) &&
					!deletedRenderIds.contains(meta.renderID)) {
					
					// skip source types 2 and 3; keep only the latest render per store ID and burst value
                    int sourceType = (meta.sourceCode & 0x0F);
                    if (sourceType != 2 && sourceType != 3) {
					    Render latestRender = (Render)items.get(meta.storeID + meta.burstValue);
					    // A candidate replaces the kept render when the date-descending comparator
					    // puts it first.
					    if ((latestRender == null) || 
					        (XML.RenderComparator.DATE_DESCENDING.compare(latestRender, meta) > 0)) {
						    items.put((meta.storeID + meta.burstValue), meta);
					    }
                    }					
				}
			}
			InboxItem[] _items = new InboxItem[items.size()];
			int i = 0;
			// Hashtable enumeration order is not defined, so the sort in updateItemsIfInvalid sets
			// the displayed order.
			for (Enumeration e = items.keys(); e.hasMoreElements(); ) {
				Render meta = (Render)items.get((String)(e.nextElement()));
				_items[i++] = new InboxItem(meta);
			}
			return _items;
		}
	}
	
	private static class VMInboxRenderComparator implements Comparator {
		private final Comparator xmlRenderComparator;
		
		public VMInboxRenderComparator(Comparator xmlRenderComparator) {
			this.xmlRenderComparator = xmlRenderComparator;
		}

		public Comparator getWrappedComparator() {
			return xmlRenderComparator;
		}

		@Override
		public int compare(Object lhsO, Object rhsO) {
			// Non-InboxItem objects, or items missing metadata, compare as equal, so sorting
			// leaves their relative order undefined.
			if ((lhsO instanceof InboxItem) && (rhsO instanceof InboxItem)) {
				InboxItem lhs = (InboxItem)lhsO;
				InboxItem rhs = (InboxItem)rhsO;
				if ((lhs.getMetadata() != null) && (rhs.getMetadata() != null)) {
					return xmlRenderComparator.compare(lhs.getMetadata(), rhs.getMetadata());
				}
			}
			return 0;
		}
	}
}
