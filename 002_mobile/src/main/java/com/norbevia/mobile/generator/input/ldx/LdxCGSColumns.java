package com.norbevia.mobile.generator.input.ldx;

import java.util.Vector;

/**
 * This class represents an array of LdxCGSColumn instances.
 */
public class LdxCGSColumns
{
	public Vector cgsDataColumns   = null;

	/**
	 * Add a column info object to the list.
	 */
	public void add( LdxCGSColumn col )
	{
		// The list is created on first add, so until then size() reports -1.
		if( cgsDataColumns == null )
			cgsDataColumns = new Vector(3);

		cgsDataColumns.add( col );
	}

	/**
	 * Add a value for the specified column with the given context.
	 */
	public void addValue( int colIndex, String contextId, String value ) throws ArrayIndexOutOfBoundsException
	{
		LdxCGSColumn col = get( colIndex );

		if( col == null )
		{
			col = new LdxCGSColumn();
			if( cgsDataColumns == null )
				cgsDataColumns = new Vector(3);
			// An index past size() throws ArrayIndexOutOfBoundsException.
			cgsDataColumns.add(colIndex,col);
		}
		
		// The column creates its value map with the first value.
		col.addValue( contextId, value );
	}

	/**
	 * Get a reference to the LdxCGSColumn instance at the specified index - colIndex.  colIndex is zero-based (i.e. colIndex = 0 for the first column).
	 */
	public LdxCGSColumn get( int colIndex )
	{
		if( cgsDataColumns == null || colIndex < 0 || colIndex >= cgsDataColumns.size() )
			return null;

		return (LdxCGSColumn)cgsDataColumns.get( colIndex );
	}

	/**
	 * Get the value for the specified column/context.  colIndex is zero-based (i.e. colIndex = 0 for the first column).
	 */
	public String getValue( int colIndex, String contextId )
	{
		LdxCGSColumn col = get( colIndex );

		if( col == null || col.values == null )
			return null;
		
		return (String) col.values.get( contextId );
	}

	/**
	 * Get the number of columns in the list.
	 */
	public int size()
	{
		// Returns -1 rather than 0 before any column has been added; isEmpty treats both cases as
		// empty.
		return cgsDataColumns == null ? -1 : cgsDataColumns.size();
	}

	public boolean isEmpty()
	{
	  return size() >0 ? false : true;
	}
}
