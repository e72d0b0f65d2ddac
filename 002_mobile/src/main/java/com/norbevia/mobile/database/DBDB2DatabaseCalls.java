/*
 * Supplies DB2-specific SQL for inserts or updates that must hand back a generated key, and for
 * listing user tables.
 */
package com.norbevia.mobile.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

@SuppressWarnings("nls")
public class DBDB2DatabaseCalls extends DBSqlDatabaseCalls
{
	
	private static final Class CLASS = DBDB2DatabaseCalls.class;

	private boolean isDB2zOS;
	
	public DBDB2DatabaseCalls(int jdbcLvl, int dbType, boolean isDB2z)
	{
		super(jdbcLvl, dbType);
		this.isDB2zOS = isDB2z;
	}
	
    @Override
    protected ResultSet executeUpdateCommand(Connection connection, PreparedStatement statement, IPreparedStatementParameterizer pmsp, String sql, String keyTable, String keyField)
        throws Exception
    	{
    	// Wraps the statement so the key column comes back as a query result, for example "select
    	// ID from new table (insert ...)". z/OS uses final table in place of new table. A fresh
    	// statement is prepared from the wrapped SQL.
    	if(this.isDB2zOS){
    		sql = "select " + keyField + " from final table ("+ sql + ")";
    	} else {
    		sql = "select " + keyField + " from new table ("+ sql + ")";
    	}
		statement = connection.prepareStatement(sql);
		pmsp.parameterize(statement);
		return statement.executeQuery();
    }

	@Override
	public String[] getUserTableNames(Connection connection)
			throws SQLException {
		// Returns schema.table for type 'T' tables, skipping those defined by SYSIBM or in
		// SYSTOOLS.
		final String sql = "select tabschema || '.' || tabname from syscat.tables where "
				+ "   type = 'T'"
				+ "    AND definer <> 'SYSIBM'"
				+ "   AND tabschema <> 'SYSTOOLS'";
		return executeQueryToStringArray(connection, sql);
	}
}
