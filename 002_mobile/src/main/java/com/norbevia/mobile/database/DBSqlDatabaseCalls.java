/*
 * Shared JDBC helpers for running statements, queries, batched inserts and key-returning updates,
 * plus reading and writing the single-row schema version table. Every method opens its own
 * Statement and closes it, and any ResultSet, in a finally block through the quiet close helpers.
 * Query rows go to an IResultSetAccumulator, and parameters come from an
 * IPreparedStatementParameterizer. jdbcLevel and databaseType, fixed at construction, decide how
 * executeUpdate obtains a new key. Subclasses override executeUpdateCommand to supply a
 * database-specific way of reading that key.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.lang.ArrayUtils;

public abstract class DBSqlDatabaseCalls implements ISQLDatabaseCalls {

	private static final Class<DBSqlDatabaseCalls> CLASS = DBSqlDatabaseCalls.class;

	protected static final String MOB_SCHEMA_VERSION_TABLE_NAME = "MOB_SCHEMA_VERSION";

	/**
	 * These two values are read only by executeUpdate, to pick between driver-generated keys and
	 * executeUpdateCommand.
	 */
	protected int jdbcLevel;
	protected int databaseType;

	/**
	 * Restricts DatabaseMetaData.getTables to plain tables, so views with the version table's name
	 * are not matched.
	 */
	protected static final String[] TABLE_PARAM = new String[] { "TABLE" };
	protected static final String SELECT_FROM_MOB_SCHEMA_VERSION = "select * from " + MOB_SCHEMA_VERSION_TABLE_NAME;

	
	public DBSqlDatabaseCalls(int jdbcLvl, int dbType) {
		this.jdbcLevel = jdbcLvl;
		this.databaseType = dbType;
	}
	
	/**
	 * Execute a single sql statement
	 * @throws SQLException
	 */
	public void execute(Connection connection, String sql) throws SQLException {
	    Statement statement = null;
        try {
    		statement = connection.createStatement();
    		statement.execute(sql);
        } finally {
            // Runs even when createStatement throws; the helper skips a null statement.
            quietlyCloseStatement(statement);
        }
	}
    
	/**
	 * Execute some prepared statements
	 */
    public void executePreparedStatement(Connection connection, String sql, IPreparedStatementParameterizer ipsp, StringBuilder detailsLog) throws Exception {
    	PreparedStatement statement = null;
		int count = 0;
        try {
            statement = connection.prepareStatement(sql);
            // parameterize returns true while it has bound another row, and false when none are
            // left. The statement runs once per true.
            while (ipsp.parameterize(statement)) {
            	count += statement.executeUpdate();
            	// count is a running total, so the message is logged only while no execution so
            	// far has changed a row.
            	if (count==0) {
            		String msg = "Insert failed for:" + sql;
            		if (detailsLog!=null)
            			detailsLog.append(msg).append("\n");
            		VM.log(CLASS, 0, msg);
            	}
            }
        } finally {
            quietlyCloseStatement(statement);
        }
    }
    
    /**
     * Rows are queued and sent every batchSize rows, and whatever is left is sent at the end. With
     * batchSize 100 and 250 rows, batches of 100, 100 and 50 run. A batchSize of 0 throws
     * ArithmeticException at the modulo.
     */
    public void executeBatchedPreparedStatement(Connection connection, String sql, IPreparedStatementParameterizer ipsp, int batchSize, StringBuilder detailsLog, boolean doCommit) throws Exception {
    	PreparedStatement statement = null;
    	int[] totalAdded = new int[0];
        try {
            statement = connection.prepareStatement(sql);
            int count = 0;
            while (ipsp.parameterize(statement)) {
            	statement.addBatch();
            	count++;
            	if (count%batchSize==0) {
                	int[] nbrAdded = statement.executeBatch();
                	// Appends this batch's per-row counts, so indexes in totalAdded follow the
                	// overall row order across all batches.
                	totalAdded = ArrayUtils.addAll(totalAdded, nbrAdded);
                	statement.clearBatch();
            	}
            }
        	int[] nbrAdded = statement.executeBatch();
        	// Commits before the last counts are appended. A commit failure still reaches the
        	// finally block with the earlier batches' counts.
        	if (doCommit) {
                connection.commit();
        	}
        	totalAdded = ArrayUtils.addAll(totalAdded, nbrAdded);
        } finally {
        	// Runs on failure too, reporting only the counts gathered so far. Only a count of
        	// exactly 0 is reported; other values such as the driver's no-info code are not.
        	for (int count = 0; count<totalAdded.length; count++) {
        		if (totalAdded[count]==0) {
        			String msg = "Insert failed for:" + sql + " record:" + count;
            		if (detailsLog!=null)
            			detailsLog.append(msg).append("\n");
            		VM.log(CLASS, 0, msg);
        		}
        	}
            quietlyCloseStatement(statement);
        }
    }
    
	/**
	 * Execute a prepared query and pass each row to the accumulator until it asks to stop
	 */
    public void executeQuery(Connection connection, String sql, IPreparedStatementParameterizer ipsp, IResultSetAccumulator accumulator) throws Exception {
    	PreparedStatement statement = null;
    	ResultSet resultSet = null;
        try {
            statement = connection.prepareStatement(sql);
            // parameterize is called once and its return value is ignored, since a query binds a
            // single set of parameters.
            ipsp.parameterize(statement);
            resultSet = statement.executeQuery();
            // Stops at the last row or as soon as the accumulator returns STOP.
            while (resultSet.next())
                if (accumulator.accumulate(resultSet) == IResultSetAccumulator.STOP)
                	break;            
        } finally {
    		quietlyCloseStatement(statement);
    		quietlyCloseResultSet(resultSet);
        }
    }

    public void executeQuery(Connection connection, String sql, IResultSetAccumulator accumulator) throws Exception {
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);
            while (resultSet.next())
                if (accumulator.accumulate(resultSet) == IResultSetAccumulator.STOP)
                	break;
        } finally {
    		quietlyCloseStatement(statement);
    		quietlyCloseResultSet(resultSet);
        }
    }
    
    /**
     * Execute query that returns a result set of strings (from column 1)
     * @throws SQLException
     */

    public String[] executeQueryToStringArray(Connection connection, String sql) throws SQLException {
        // Collects column 1 of every row as a string, null values included, in row order.
        class ListAccumulator extends IResultSetAccumulator {
        	LinkedList<String> list = new LinkedList<String>();
			public IResultSetAccumulator.Action accumulate(ResultSet resultSet) throws SQLException {
				String data = resultSet.getString(1);
				list.add(data);
				return CONTINUE;
			}
        };
        ListAccumulator accumulator = new ListAccumulator();
        try {
			executeQuery(connection, sql, accumulator);
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SQLException(ex);
		}
        int size = accumulator.list.size();
        Iterator<String> iter = accumulator.list.iterator();
	    String[] result = new String[size];
	    for (int i=0; i<size; i++)
	    	result[i] = iter.next();
	    return result;
    }
    
	
	/**
	 * executes an sql statement that updates the database.  Optionally returns a new ID if the table supports an ID field or returns -1 if not
	 * the ID field is expected to start with an ID column
	 * @param pmsp mapper for the sql update
	 * @return -1 if no ID field otherwise the new id of the update row
	 * @throws CMException
	 */
    public int executeUpdate(Connection connection, String sql, IPreparedStatementParameterizer pmsp, String keyTable, String keyField) throws CMException {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            // Generated keys are used when the driver is JDBC 3 or later, unless databaseType is
            // 10 and there is no keyField. For example, level 3 with type 10 and a null keyField
            // falls to the plain execute, so the result is -1.
            if ( (jdbcLevel >= 3) && ((databaseType != 10) || (keyField != null)) ) {
                statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                pmsp.parameterize(statement);
                statement.executeUpdate();
                resultSet = statement.getGeneratedKeys();
            } else if ((keyTable != null) && (keyField != null)) {
            	// executeUpdateCommand reassigns only its own parameter, so the local statement
            	// stays null here.
            	resultSet = executeUpdateCommand(connection, statement, pmsp, sql, keyTable, keyField);
            } else {
                statement = connection.prepareStatement(sql);
                pmsp.parameterize(statement);
                statement.execute();
                // A null result set makes getKeyValueFromUpdateResultSet return -1.
                resultSet = null;
            };
        } catch (Exception t) {
			VM.log(CLASS, 0, "update failed", t);
            quietlyCloseResultSet(resultSet);
            quietlyCloseStatement(statement);
			throw new CMException(1121, "update failed", t);
        }
        try {
            return getKeyValueFromUpdateResultSet(resultSet);
        } catch (SQLException ex) {
        	String details = "failed to find auto-generated new value for " + keyField + " in resultset";
			VM.log(CLASS, 0, details);
			throw new CMException(1140, details);
        } finally {
            quietlyCloseResultSet(resultSet);
            quietlyCloseStatement(statement);
        }
    }
    
    /**
     * Default key lookup: runs the update, closes that statement, then queries the largest
     * keyField value in keyTable. That value is the new row's key only if keys ascend and no other
     * insert lands in between.
     */
    protected ResultSet executeUpdateCommand(
        Connection connection,
        PreparedStatement statement,
        IPreparedStatementParameterizer pmsp,
        String sql,
        String keyTable,
        String keyField) throws Exception {

        statement = connection.prepareStatement(sql);
        try {
            pmsp.parameterize(statement);
            statement.execute();
        } finally {
            statement.close();
        }
        statement = null;
        // Places the column and table names in the query text.
        String selectSql = "select max(" + keyField + ") from " + keyTable;
        statement = connection.prepareStatement(selectSql);
        return statement.executeQuery();
    }
    
	/**
	 * Reads column 1 of the first row as an int. A null result set gives -1, and an empty one
	 * throws SQLException.
	 */
	private int getKeyValueFromUpdateResultSet(ResultSet resultSet) throws SQLException {
		int autoGenKeyID;
		if (resultSet != null) {
		    if (resultSet.next()) {
		    	autoGenKeyID = resultSet.getInt(1);
		    } else {
		    	throw new SQLException();
		    }
		} else {
		    autoGenKeyID = -1;
		}
		return autoGenKeyID;
	}

	/**
	 * updates the schema version for the connection
	 * @throws SQLException
	 */
    public void updateSchemaVersion(Connection connection, int major, int minor, String subminor) throws SQLException {
        PreparedStatement statement = null;
        try {
	        String sql = "UPDATE " + MOB_SCHEMA_VERSION_TABLE_NAME + " SET MAJOR=?, MINOR=?, SUBMINOR=?";
			statement = connection.prepareStatement(sql);
	        statement.setInt(1, major);
	        statement.setInt(2, minor);
	        statement.setString(3, subminor);
			statement.executeUpdate();
        } finally {
            quietlyCloseStatement(statement);
        }
	}
	

	public SchemaVersion getSchemaVersion(Connection connection) throws SQLException {
		// A null username stops getTables from filtering by schema, so a version table in any
		// visible schema matches.
		return getSchemaVersion(null, connection);
	}

	public SchemaVersion getSchemaVersion(String username, Connection connection) throws SQLException {
        Statement statement = null;
        ResultSet tables = null;
        ResultSet resultSet = null;
        // Stays 0.0 when the version table does not exist or has no rows.
        SchemaVersion schemaVersion = new SchemaVersion(0, 0);
        try {
        	DatabaseMetaData dbm = connection.getMetaData();
        	tables = dbm.getTables(null, username, MOB_SCHEMA_VERSION_TABLE_NAME, TABLE_PARAM);
            if (tables.next()) {
                statement = connection.createStatement();
                resultSet = statement.executeQuery(SELECT_FROM_MOB_SCHEMA_VERSION);
                if (resultSet.next()) {
                    int major = resultSet.getInt(1);
                    int minor = resultSet.getInt(2);
                    String subminor;
                    // Falls back to "NEW" when column 3 cannot be read as a string.
                    try {
                        subminor = resultSet.getString(3);
                    } catch (Exception e) {
                        subminor = "NEW";
                    }
                    schemaVersion = new SchemaVersion(major, minor, subminor);
                }
            	// A failure while probing for a second row is ignored. Only an actual second row
            	// raises the error.
            	boolean secondRow = false;
            	try {
            		secondRow = resultSet.next();
            	} catch (Exception e) {
            		// ignore
            	}
            	if(secondRow)
                    throw new SQLException("ERROR!  SELECT * FROM "+MOB_SCHEMA_VERSION_TABLE_NAME+" table returned more than 1 row.  Aborting...");
            }
        } finally {
            // All three are closed independently, so one missing or failing resource does not stop
            // the others closing.
            quietlyCloseResultSet(tables);
            quietlyCloseResultSet(resultSet);
            quietlyCloseStatement(statement);
        }
        return schemaVersion;
    }
    
    /**
     * Close errors are swallowed so cleanup in finally blocks never replaces the exception already
     * in flight.
     */
    protected void quietlyCloseStatement(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (Exception ex) {
                // ignore any exceptions here
            }
        }
    }
    
    protected void quietlyCloseResultSet(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (Exception ex) {
                // ignore
            }
        }
    }

}
