package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An abstract factory for SQL related information.
 */
public interface ISQLDatabase {

  /**
   * @return The JDBC database type we are connected to.
   * @throws CMException if there is a problem
   */
  public String getDriverClass() throws CMException;

  /**
   * @return returns the database product name we are connected to.
   * @throws CMException if there is a problem
   */
  public String getDatabaseProductName() throws CMException;

  /**
   * @return The JDBC connection URL.
   * @throws CMException if there is a problem
   */
  public String getConnectionUrl() throws CMException;

  /**
   * Will return null if using old style connections.
   *
   * @return The connection pool we are using or <b>null</b>
   * if we are using old-style synchronized connections
   */
  public IConnectionPool getConnectionPool();

  /**
   * @return The host of the database, if known.
   * @throws CMException if there is a problem
   */
  public String getHostPort() throws CMException;

  /**
   * @return The name of the database, or <b>null</b> if it will become the username.
   * @throws CMException if there is a problem
   */
  public String getDatabaseName() throws CMException;

  /**
   * @return The username used to connect to the database.
   * @throws CMException if there is a problem
   */
  public String getUsername() throws CMException;

  /**
   * @return The password used to connect to the database.
   * @throws CMException if there is a problem
   */
  public String getPassword() throws CMException;

  /**
   * @return The directory location of schemas for the database.
   */
  public String getSchemaDirectory();

  /**
   * Perform the query with these parameters and call the accumulator to handle the records as they are fetched.
   *
   * @param sql Execute this SQL statement.
   *            Must be a SELECT special and it should contain ?'s for the parameters if any parameters are specified.
   *            Note:  MySQL will ignore the parameters you pass in and will instead dump the input special to
   *            the database (with the parameters replacing the question marks).
   * @param acc You will be called with a live result set that you can then read from.
   *            You should move through the result set and handle the data by storing it, sending it to remote,
   *            updating another database etc.
   * @throws CMException if there is a problem
   */
  public void executeQuery(String sql,
                           IResultSetAccumulator acc) throws CMException;

  /**
   * Perform the query with these parameters and call the accumulator to handle the records as they are fetched.
   *
   * @param connection The connection to use.
   * @param sql        Execute this SQL statement.
   *                   Must be a SELECT special and it should contain ?'s for the parameters if any parameters are specified.
   *                   Note:  MySQL will ignore the parameters you pass in and will instead dump the input special to
   *                   the database (with the parameters replacing the question marks).
   * @param acc        You will be called with a live result set that you can then read from.
   *                   You should move through the result set and handle the data by storing it, sending it to remote,
   *                   updating another database etc.
   * @throws CMException if there is a problem
   */
  public void executeQuery(java.sql.Connection connection, String sql,
                           IResultSetAccumulator acc) throws CMException;

  /**
   * Perform the query with these parameters and call the accumulator to handle the records as they are fetched.
   *
   * @param sql Execute this SQL statement.
   *            Must be a SELECT special and it should contain ?'s for the parameters if any parameters are specified.
   *            Note:  MySQL will ignore the parameters you pass in and will instead dump the input special to
   *            the database (with the parameters replacing the question marks).
   * @param psp If the SQL statement has ?'s, specify the parameters here.
   *            They will be accessed before the SQL is executed.
   * @param acc You will be called with a live result set that you can then read from.
   *            You should move through the result set and handle the data by storing it, sending it to remote,
   *            updating another database etc.
   * @throws CMException if there is a problem
   */
  public void executeQuery(String sql,
                           IPreparedStatementParameterizer psp,
                           IResultSetAccumulator acc) throws CMException;

  /**
   * Perform the query with these parameters and call the accumulator to handle the records as they are fetched.
   *
   * @param connection The connection to use.
   * @param sql        Execute this SQL statement.
   *                   Must be a SELECT special and it should contain ?'s for the parameters if any parameters are specified.
   *                   Note:  MySQL will ignore the parameters you pass in and will instead dump the input special to
   *                   the database (with the parameters replacing the question marks).
   * @param psp        If the SQL statement has ?'s, specify the parameters here.
   *                   They will be accessed before the SQL is executed.
   * @param acc        You will be called with a live result set that you can then read from.
   *                   You should move through the result set and handle the data by storing it, sending it to remote,
   *                   updating another database etc.
   * @throws CMException if there is a problem
   */
  public void executeQuery(java.sql.Connection connection,
                           String sql,
                           IPreparedStatementParameterizer psp,
                           IResultSetAccumulator acc) throws CMException;

  /**
   * The most general prepared statement method.
   * Executes the prepared statement, using the connection pool if it is present.
   *
   * @param sql
   * @param errors Errors will be appended to this string, nothing happens if it is null.
   * @throws CMException if there is a problem
   */
  public void executePreparedStatement(final String sql,
                                       final com.norbevia.mobile.database.IPreparedStatementParameterizer psp,
                                       final java.lang.StringBuilder errors) throws CMException;

  /**
   * The most general prepared statement method.
   *
   * @param connection Use this connection, or a new one if it is null.
   * @param sql
   * @param errors     Errors will be appended to this string, nothing happens if it is null.
   * @throws CMException if there is a problem
   */
  public void executePreparedStatement(final Connection connection,
                                       final String sql,
                                       final IPreparedStatementParameterizer psp,
                                       final java.lang.StringBuilder errors) throws CMException;

  /**
   * The doBatchedPreparedStatement method is intended to be used when you have a large amount of input parameters/data
   * that you need to turn into a prepared statement without having to do
   * too much memory action, allows you to send thousands of statements without clever code and the code will be
   * the same for all db types (handling any differences in functionality for you).
   * Specifically you can loop through an array of input items to send each one direct to the db without having to
   * do complex Hashmap work.
   * Executes the prepared statement, using the connection pool if it is present.
   *
   * @param batchSize Size of batch size to send to database.
   * @param errors    Errors will be appended to this string, nothing happens if it is null.
   * @throws CMException if there is a problem
   */
  public void executeBatchedPreparedStatement(final String sql,
                                              final com.norbevia.mobile.database.IPreparedStatementParameterizer psp,
                                              final int batchSize,
                                              final java.lang.StringBuilder errors) throws CMException;

  /**
   * The doBatchedPreparedStatement method is intended to be used when you have a large amount of input parameters/data
   * that you need to turn into a prepared statement without having to do
   * too much memory action, allows you to send thousands of statements without clever code and the code will be
   * the same for all db types (handling any differences in functionality for you).
   * Specifically you can loop through an array of input items to send each one direct to the db without having to
   * do complex Hashmap work.
   *
   * @param batchSize Size of batch size to send to database.
   * @param errors    Errors will be appended to this string, nothing happens if it is null.
   * @throws CMException if there is a problem
   */
  public void executeBatchedPreparedStatement(final Connection connection,
                                              final String sql,
                                              final IPreparedStatementParameterizer psp,
                                              final int batchSize,
                                              final java.lang.StringBuilder errors) throws CMException;

  /**
   * Execute an UPDATE.
   *
   * @param sql    SQL statement slot for the TABLE_NAME and using question marks for the parameters where #'s go.
   * @param psp    The parameters are set on here using the sql.
   * @param table  The table to update.
   * @param column The column to use for WHERE x = ?.  The specified int parameter is the value of WHERE x = y with y
   *               being the value set in the prepared statement.
   * @return The last inserted row id is returned of the child row being INSERTed.
   * @throws CMException if there is a problem
   */
  public int executeUpdate(String sql,
                           IPreparedStatementParameterizer psp,
                           String table,
                           String column) throws CMException;

  /**
   * Execute an UPDATE.
   *
   * @param sql    SQL statement slot for the TABLE_NAME and using question marks for the parameters where #'s go.
   * @param psp    The parameters are set on here using the sql.
   * @param table  The table to update.
   * @param column The column to use for WHERE x = ?.  The specified int parameter is the value of WHERE x = y with y
   *               being the value set in the prepared statement.
   * @return The last inserted row id is returned of the child row being INSERTed.
   * @throws CMException if there is a problem
   */
  public int executeCommittedUpdate(String sql,
                           IPreparedStatementParameterizer psp,
                           String table,
                           String column) throws CMException;

  /**
   * Execute an UPDATE.
   *
   * @param connection
   * @param sql        SQL statement slot for the TABLE_NAME and using question marks for the parameters where #'s go.
   * @param psp        The parameters are set on here using the sql.
   * @param table      The table to insert into.
   * @param column     The column to use for WHERE x = ?.  The specified int parameter is the value of WHERE x = y with y
   *                   being the value set in the prepared statement.
   * @return The last inserted row id is returned of the child row being INSERTed.
   * @throws CMException if there is a problem
   */
  public int executeUpdate(Connection connection,
                           String sql,
                           IPreparedStatementParameterizer psp,
                           String table,
                           String column) throws CMException;

  /**
   * Execute an INSERT.
   * If you really have to do a lot of inserts, consider doing it manually yourself from your source code
   * instead of generically here (i.e. manual prepared statements and open connections etc).
   *
   * @param sql SQL statement slot for the TABLE_NAME and using question marks for the parameters where #'s go.
   * @param psp The parameters are set on here using the sql.
   * @throws CMException if there is a problem
   */
  public void executeInsert(String sql,
                           IPreparedStatementParameterizer psp) throws CMException;

  /**
   * Execute an INSERT.
   * If you really have to do a lot of inserts, consider doing it manually yourself from your source code
   * instead of generically here (i.e. manual prepared statements and open connections etc).
   *
   * @param sql SQL statement slot for the TABLE_NAME and using question marks for the parameters where #'s go.
   * @param psp The parameters are set on here using the sql.
   * @throws CMException if there is a problem
   */
  public void executeCommittedInsert(String sql,
                           IPreparedStatementParameterizer psp) throws CMException;
  /**
   * @param sql Execute this SQL statement. Must not be a SELECT special.
   * @throws CMException if there is a problem
   */
  public void execute(String sql) throws CMException;

  /**
   * @param sql Execute this SQL statement. Must not be a SELECT special.
   * @param con Use this connection.
   * @throws CMException if there is a problem
   */
  public void execute(Connection con, String sql) throws CMException;

  /**
   * Execute the SQL found in a file.<br>
   * Any \r or \t or \n's that exist in the file will be replaced by a space.
   *
   * @param file The file containing SQL to execute. Cannot be a SELECT.
   * @throws CMException if there is a problem
   */
  public void executeScript(File file) throws CMException;

  /**
   * Execute the SQL found in a file using the same connection passed in.
   *
   * @param file The file containing SQL to execute. Cannot be a SELECT.
   * @throws CMException if there is a problem
   */
  public void executeScript(File file, Connection con) throws CMException;

  /**
   * Grab the binary data from a column in the record, reading the data into a byte array faster than
   * using {@link java.sql.ResultSet#getBinaryStream(int columnIndex)}. The limitation with this is that the binary
   * data is read from the database in a single call instead of multiple calls.
   *
   * @param rs
   * @param col Column number to read from.
   * @return
   * @throws java.sql.SQLException
   */
  public byte[] getBlobBytes(ResultSet rs, int col) throws SQLException;

  /**
   * This returns both the statement and its result set, so the caller can close the statement once
   * it has finished scrolling through the result set.
   */
  ISyncDatabase.SyncResultSet createScrollableResultSet(Connection con, String sql) throws CMException;

  /**
   * Controls uniquely on CM_SCHEMA_NAME.
   *
   * @param schema
   * @return The schema version, if it exists.
   * @throws CMException if there is a problem
   */
  public SchemaVersion getSchemaVersion(final String schema) throws CMException;

  /**
   * Controls uniquely on CM_SCHEMA_NAME.
   *
   * @param schema
   * @return The schema version, if it exists.
   * @throws CMException if there is a problem
   */
  public SchemaVersion getSchemaVersion(java.sql.Connection con, final String schema) throws CMException;

  /**
   * Create schema version record (override minor code to update table on schema <=v20).
   * Controls uniquely on columns CM_SCHEMA_NAME and CM_SCHEMA_MAJOR_VERSION_NUM.
   * If you call this without calling #lockSchema, it will fail.
   *
   * @throws CMException if there is a problem
   */
  public void updateSchemaVersion(final int majorSchemaVersion, final int minorSchemaVersion) throws CMException;

  /**
   * Create schema version record (override minor code to update table on schema <=v20).
   * Controls uniquely on columns CM_SCHEMA_NAME and CM_SCHEMA_MAJOR_VERSION_NUM.
   * If you call this without calling #lockSchema, it will fail.
   *
   * @throws CMException if there is a problem
   */
  public void updateSchemaVersion(final int majorSchemaVersion, final int minorSchemaVersion, final String schema) throws com.norbevia.mobile.common.CMException;

  /**
   * Create schema version record (override minor code to update table on schema <=v20).
   * Controls uniquely on columns CM_SCHEMA_NAME and CM_SCHEMA_MAJOR_VERSION_NUM.
   * If you call this without calling #lockSchema, it will fail.
   *
   * @throws CMException if there is a problem
   */
  public void updateSchemaVersion(final java.sql.Connection con,
                                  final int majorSchemaVersion,
                                  final int minorSchemaVersion) throws com.norbevia.mobile.common.CMException;

  /**
   * Create schema version record (override minor code to update table on schema <=v20).
   * Controls uniquely on columns CM_SCHEMA_NAME and CM_SCHEMA_MAJOR_VERSION_NUM.
   * If you call this without calling #lockSchema, it will fail.
   *
   * @throws CMException if there is a problem
   */
  public void updateSchemaVersion(final java.sql.Connection con,
                                  final int majorSchemaVersion,
                                  final int minorSchemaVersion,
                                  final String schemaName) throws com.norbevia.mobile.common.CMException;

  /**
   * Create schema version record (override minor code to update table on schema <=v20).
   * Controls uniquely on columns CM_SCHEMA_NAME and CM_SCHEMA_MAJOR_VERSION_NUM.
   * If you call this without calling #lockSchema, it will fail.
   *
   * @throws CMException if there is a problem
   */
  public void updateSchemaVersion(final java.sql.Connection con,
                                  final SchemaVersion schemaVersion) throws com.norbevia.mobile.common.CMException;

  /**
   * Get a connection using the connection manager.
   * You can 'close' the connection using {@link #quietlyReleaseConnection(java.sql.Connection)} when you are done,
   * which will simply release it, it is safe to close more than once regardless of what this returns.
   * Connection is true if the pool has a connection URL and manager.
   * To add more finesse types of guessing or connections, add methods to the Factory.
   *
   * @return Descendant-created connection.
   * @throws com.norbevia.mobile.common.CMException if there is a problem
   */
  public java.sql.Connection getConnection() throws CMException;


  /**
   * Safe to call regardless of what {@link #getConnection()} returns.
   * Safe to call on a null con.
   *
   * @param con
   */
  public void quietlyReleaseConnection(java.sql.Connection con);

  /**
   * @return The database type we are connected to (HSQLDB or MySQL etc).
   * @see com.norbevia.mobile.common.SQLConnectionInfo
   */
  public int getDatabaseType();

  /**
   * @return False if this database supports an older version of Vaultus.  Obviously, any database you create yourself supports Vaultus.
   */
  public boolean supportsVaultus();

  /**
   * If your database has some limitation on the number of bytes you can send in a streamed
   * way (i.e. multiple smaller sends for a big blob), then you should specify it here.
   *
   * @return Big number by default.
   */
  public int getMaxBlobChunkSize();

  /**
   * If the database does any special handling for setting a blob into a prepared statement,
   * then specify it here, otherwise we will do {@link java.sql.PreparedStatement#setBinaryStream(int, java.io.InputStream, int)}.
   * The data can be greater than {@link #getMaxBlobChunkSize()}, up to {@link #getMaxBlobChunkSize()}
   *
   * @param ps
   * @param idx
   * @param out
   * @param offset
   * @param length
   * @throws java.sql.SQLException
   */
  public void setBlobSpecial(PreparedStatement ps, int idx, byte[] out, int offset, final int length, final StringBuilder errors) throws java.sql.SQLException;

  /**
   * @param con DB connection used.
   * @return A list of tables that are user-generated (i.e. ones that the end user wants to import).
   * @throws java.sql.SQLException
   */
  public String[] getUserTableNames(final java.sql.Connection con) throws java.sql.SQLException;

  /**
   * @return Get a connection for transacting with.  If {@link #getConnection()} supports it,
   * then use {@link #getConnection()} instead.
   * @throws Exception if there is a problem
   */
  public java.sql.Connection getTransactionConnection() throws Exception;

  /**
   * Release the connection.
   *
   * @param con
   */
  public void releaseTransactionConnection(java.sql.Connection con);

  /**
   * Will drop any related pooled connections and end them, assuming they are available.
   * Might not be implemented yet because it isn't vital, or might be removed from interface permanently.
   * If it can't be dropped, then you should make a note of it.
   */
  public void dispose();

  /**
   * Dispose/close all connections, nicely so that HSQLDB can complete a CHECKPOINT :|.
   * Might not be implemented yet because it isn't vital, or might be removed from interface permanently.
   * If it can't be dropped, then you should make a note of it.
   */
  public void clean(java.sql.Connection con) throws java.sql.SQLException;
}
