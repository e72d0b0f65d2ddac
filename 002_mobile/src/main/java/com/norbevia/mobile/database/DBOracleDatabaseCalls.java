/*
 * Oracle variant of the shared SQL call helper. It reads a new row's key from the table's sequence
 * rather than from max(key), and lists tables from USER_TABLES. It also retries updates that fail
 * on a deadlock. executeUpdate wraps the inherited update, which calls executeUpdateCommand only
 * when generated keys are not requested.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBOracleDatabaseCalls extends DBSqlDatabaseCalls {


	private static final Class CLASS = DBOracleDatabaseCalls.class;
	/**
	 * Allows up to 10 retries after the first attempt, so an update runs at most 11 times.
	 */
	private static final int MAX_UPDATE_REPEATS = 10;
	
	public DBOracleDatabaseCalls(int jdbcLvl, int dbType) {
		super(jdbcLvl, dbType);
	}
	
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
        // read the new key from the table's sequence
        String selectSql = "select " + "SEQ_" + keyTable + ".currval from dual";
        // currval gives the value the sequence last handed out in this session, so the query must
        // run on the same connection as the insert above.
        statement = connection.prepareStatement(selectSql);
        return statement.executeQuery();
    }
    
	public String[] getUserTableNames(Connection connection) throws SQLException {
		String sql = "SELECT TABLE_NAME FROM USER_TABLES";
		return executeQueryToStringArray(connection, sql);
	}

	/**
	 * Retries only deadlock failures. Any other CMException, or a deadlock after the retry limit,
	 * is rethrown unchanged.
	 */
	public int executeUpdate(Connection connection, String sql, IPreparedStatementParameterizer pmsp, String keyTable, String keyField) throws CMException {
		int repeats = 0;
		//repeat loop if deadlock occurs
		while (true)
			try {
				return super.executeUpdate(connection, sql, pmsp, keyTable, keyField);
			} catch (CMException e) {
				if (isDeadlockError(e) && repeats<MAX_UPDATE_REPEATS) {
					try {
						// A random pause of 0 to 99 ms keeps two deadlocked sessions from retrying
						// in lockstep. An interrupt only cuts the pause short.
						Thread.sleep((long) (Math.random() * 100));
					} catch (InterruptedException e1) {
						//ignore
					}
					repeats++;
				}
				else
					throw e;
			}
	}
	
	/**
	 * Only a CMException whose direct cause is an SQLException whose message contains the deadlock
	 * code counts as a deadlock. A null exception or a null message gives false.
	 */
	private boolean isDeadlockError(CMException e) {
		boolean ret = false;
		if (e!=null) {
			Throwable t = e.getCause();
			if (t instanceof SQLException) {
				String msg = t.getMessage();
				//the deadlock is detected by its ORA code in the message
				if (msg!=null && msg.contains("ORA-00060"))
					ret = true;
			}
		}
		return ret;
	}
}
