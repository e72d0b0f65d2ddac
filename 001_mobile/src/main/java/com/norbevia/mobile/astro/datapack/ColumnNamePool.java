package com.norbevia.mobile.astro.datapack;

import java.util.HashMap;

/**
 * Makes and remembers unused column names.
 *
 * Each column caption is mapped to a generated column name ("col1", "col2", ...)
 * that can be used in the datapack database.
 *
 */
public class ColumnNamePool
{
	private HashMap<String, String> mapCaptionToColumnNames = new HashMap<String, String>();
	private StringBuilder sbNextName = new StringBuilder("col");
	private int prefixLength;
	private int counter = 1;
	
	ColumnNamePool()
	{
		// Remembers where "col" ends so each new name can be built by cutting back to it.
		this.prefixLength = sbNextName.length();
	}
	/**
	 * Gets the column name (used in the datapack database) that corresponds
	 * to the given caption.  If necessary, makes a new column name (that is
	 * unused) and associates it with the caption.
	 * @param caption The column caption
	 * @return The column name that can be used in the datapack database
	 */
	public String getDatapackColumnName(String caption)
	{
		// The same caption always maps to the same name; each new caption gets the next one, such
		// as "col1", then "col2".
		String columnName = mapCaptionToColumnNames.get(caption);
        if( columnName == null)
        {
        	columnName = nextName();
        	mapCaptionToColumnNames.put(caption, columnName);
        }
        return columnName;
	}
	
	/**
	 * Unlike getDatapackColumnName, this never creates a name; it returns null for unknown
	 * captions.
	 */
	public String lookupDatapackColumnName(String caption)
	{
		return mapCaptionToColumnNames.get(caption);
	}
	
	private String nextName() 
	{
		sbNextName.setLength(prefixLength);
		sbNextName.append(counter++);
		return sbNextName.toString();
	}
}
