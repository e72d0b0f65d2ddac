/*
 * Contract mapping renders to named groups: adding one render to several groups, listing or
 * deleting renders by group, and removing renders' group links. It also returns a group-to-render
 * map as a LinkedHashMap, whose entries keep insertion order.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * This class encapsulates database operations on the render groups.
 * 
 */
public interface IRenderGroupDAO {
	public List<IRenderRow> getRendersForGroup(List<String> groups) throws CMException;

	public void deleteRenderGrouping(int[] renderIDs) throws CMException;

	public void deleteRendersForGroups(List<String> groups) throws CMException;

	public void insertRenderToGroupMapping(int renderID, List<String> groups) throws CMException;

	public LinkedHashMap<String, IRenderRow> getGroupToRenders() throws CMException;
}
