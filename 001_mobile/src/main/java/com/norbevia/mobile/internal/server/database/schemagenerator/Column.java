/*
 * Mutable description of one database table column: name, type, size, nullability, default value
 * and key or foreign-key settings. Size -1 means no size given; keys and nulls default off.
 */
package com.norbevia.mobile.internal.server.database.schemagenerator;

public class Column {

	public int size = -1;
	public String name = null;
	public ColumnType columnType;
	public boolean allowNull = false;
	public String defaultValue = null;
	public boolean isPrimaryKey = false;
	public boolean useOneToOneIdentity = false;
	public String foreignKeyTable = null;
	public String foreignKeyColumn = null;
	public String foreignKeyConstraintName = null;
	public boolean isCompositeKey = false;
	public String compositeKeyName = null;
}
