/*
 * A List of TabInfo entries that delegates every standard List call to an ArrayList. It adds
 * lookup by id hash, an add-or-replace keyed on the id hash, and a total of the known page counts.
 * Each TabInfo holds a hash, a page count where -1 means not known, and a more-pages flag.
 * TabInfoHelper builds these lists from JSON and writes them back out.
 */
package com.norbevia.mobile.server.tabs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class TabInfoList implements List<TabInfoList.TabInfo> {
    /**
     * This is the only storage. Each List method below forwards to it, so the ArrayList's ordering
     * and index rules apply unchanged.
     */
    private ArrayList<TabInfo> tabInfoList;

    public TabInfoList() {
        tabInfoList = new ArrayList<TabInfo>();
    }

    public TabInfoList(int size) {
        tabInfoList = new ArrayList<TabInfo>(size);
    }

    /**
     * A linear scan returns the first entry whose hash matches. Null is returned for a null hash
     * or when no entry matches.
     */
    public TabInfo getTabInfo(final String idHash) {
	if (idHash == null) return null;

	for (final TabInfo tabInfo : tabInfoList) {
	    if (idHash.equals(tabInfo.idHash)) {
		return tabInfo; // return the tab info we found
	    }
	}
	return null; // we did not find the tab info
    }

    /**
     * An entry with the same hash is replaced in place. For example, adding hash "x" with
     * pageCount 5 to a list that already holds "x" at index 0 overwrites index 0, and the size
     * does not change.
     */
    public void addTabInfo(final TabInfo tabInfo) {
	if (tabInfo == null) return;

	for (final TabInfo currentTabInfo : tabInfoList) {
	    if (tabInfo.idHash.equals(currentTabInfo.idHash)) {
		// replace the current value with the new one
		tabInfoList.set(tabInfoList.indexOf(currentTabInfo), tabInfo);
		return; // we replaced the tabInfo, so we're done
	    }
	}

	// we didn't find a matching record, so tack this one onto the end
	tabInfoList.add(tabInfo);
    }

    /**
     * Entries at -1 have no known count and are skipped. For counts 2, -1 and 3 the total is 5.
     */
    public int pageCount() {
        int pageCount = 0;
        for (TabInfo tabInfo : this.tabInfoList) {
	    if (tabInfo.pageCount  > -1) {
		pageCount += tabInfo.pageCount;
	    }
        }
        return pageCount;
    }

    public static class TabInfo {
	public String idHash = null;
	/**
	 * -1 marks an unknown page count. The one-argument and no-argument constructors keep it.
	 */
	public int pageCount = -1;
	public boolean hasMorePages = false;

	public TabInfo() {
	    this.idHash = null;
	    this.pageCount = -1;
	    this.hasMorePages = false;
	}

	public TabInfo(String idHash) {
	    this.idHash = idHash;
	    this.pageCount = -1;
	    this.hasMorePages = false;
	}

	public TabInfo(String idHash, int pageCount, boolean hasMorePages) {
	    this.idHash = idHash;
	    this.pageCount = pageCount;
	    this.hasMorePages = hasMorePages;
	}

	/**
	 * Compares all three fields. The list's contains, indexOf and remove do not call this method;
	 * they use Object.equals, which is identity.
	 */
	public boolean tabInfoEquals(TabInfo other) {
	    if (!this.idHash.equals(other.idHash))
		return false;
	    if (this.pageCount != other.pageCount)
		return false;
	    if (this.hasMorePages != other.hasMorePages)
		return false;

	    return true;
	}
    }

	public int size() {
		return tabInfoList.size();
	}

	public boolean isEmpty() {
		return tabInfoList.isEmpty();
	}

	public boolean contains(Object o) {
		return tabInfoList.contains(o);
	}

	public Iterator<TabInfo> iterator() {
		return tabInfoList.iterator();
	}

	public Object[] toArray() {
		return tabInfoList.toArray();
	}

	public <T> T[] toArray(T[] a) {
		return tabInfoList.toArray(a);
	}

	/**
	 * Appends without checking the hash, so duplicate hashes can occur here, unlike with
	 * addTabInfo.
	 */
	public boolean add(TabInfo e) {
		return tabInfoList.add(e);
	}

	public boolean remove(Object o) {
		return tabInfoList.remove(o);
	}

	public boolean containsAll(Collection<?> c) {
		return tabInfoList.containsAll(c);
	}

	public boolean addAll(Collection<? extends TabInfo> c) {
		return tabInfoList.addAll(c);
	}

	public boolean addAll(int index, Collection<? extends TabInfo> c) {
		return tabInfoList.addAll(index, c);
	}

	public boolean removeAll(Collection<?> c) {
		return tabInfoList.removeAll(c);
	}

	public boolean retainAll(Collection<?> c) {
		return tabInfoList.retainAll(c);
	}

	public void clear() {
		tabInfoList.clear();
	}

	public TabInfo get(int index) {
		return tabInfoList.get(index);
	}

	public TabInfo set(int index, TabInfo element) {
		return tabInfoList.set(index, element);
	}

	public void add(int index, TabInfo element) {
		tabInfoList.add(index, element);
	}

	public TabInfo remove(int index) {
		return tabInfoList.remove(index);
	}

	public int indexOf(Object o) {
		return tabInfoList.indexOf(o);
	}

	public int lastIndexOf(Object o) {
		return tabInfoList.lastIndexOf(o);
	}

	public ListIterator<TabInfo> listIterator() {
		return tabInfoList.listIterator();
	}

	public ListIterator<TabInfo> listIterator(int index) {
		return tabInfoList.listIterator(index);
	}

	/**
	 * The returned sublist is a view backed by the internal ArrayList, so changes made through it
	 * change this list.
	 */
	public List<TabInfo> subList(int fromIndex, int toIndex) {
		return tabInfoList.subList(fromIndex, toIndex);
	}
}
