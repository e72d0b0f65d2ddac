/*
 * Column types a schema Column can take.
 */
package com.norbevia.mobile.internal.server.database.schemagenerator;

public enum ColumnType {

	intColumn, varChar, nvarChar
}
