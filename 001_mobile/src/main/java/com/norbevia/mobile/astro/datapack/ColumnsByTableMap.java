/*
 * Groups column names by table name and tracks the largest column count seen in any one table;
 * reset clears both so the same map can be refilled.
 */
package com.norbevia.mobile.astro.datapack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Merely remembers what columns belong to which tables.
 * 
 * The map can be reset so that it can be reused.
 *
 */
public class ColumnsByTableMap 
{
	private Map<String, ArrayList<String>> mapTableNameToColumns = new HashMap<String, ArrayList<String>>();
	private int maxColumnsInAnyTable;

	void addColumn(String columnName, String tableName)
	{
		ArrayList<String> columnList = mapTableNameToColumns.get(tableName);
		if (columnList == null)
		{
			columnList = new ArrayList<String>();
			mapTableNameToColumns.put(tableName, columnList);
		}
		// Duplicates are not filtered, so adding one column twice lists it twice and counts twice
		// toward the maximum.
		columnList.add(columnName);
		// The maximum only rises until reset: three columns in one table and one in another leave
		// it at 3.
		if (columnList.size() > maxColumnsInAnyTable)
		{
			maxColumnsInAnyTable = columnList.size();
		}
	}
	
	Set<String> tableNameSet()
	{
		return mapTableNameToColumns.keySet();
	}
	
	List<String> columnsForTable(String tableName)
	{
		// Returns null for a table that has no columns added.
		return mapTableNameToColumns.get(tableName);
	}

	int getMaxColumnsInAnyTable()
	{
		return maxColumnsInAnyTable;
	}
	
	void reset()
	{
		mapTableNameToColumns.clear();
		maxColumnsInAnyTable = 0;
	}

	public boolean isEmpty()
	{
		return mapTableNameToColumns.size() == 0 || maxColumnsInAnyTable == 0;
	}
}
