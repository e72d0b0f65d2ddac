package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * SQL-specific methods that can't be done cross-vendor easily.
 */
public interface ISQLDatabaseCalls {

  /**
   * Null-safe execute method.
   *
   * @param connection
   * @param sql        Executes a SQL evaluation block that either returns nothing --OR-- returns the success/failure.
   * @throws SQLException
   */
  public void execute(Connection connection, String sql) throws SQLException;

  /**
   * General convenience method.
   *
   * @param connection
   * @param sql
   * @param parameterizer The object that will set your prepared statement '?''s. The hash is not reset by this method.
   * @throws Exception
   */
  public void executePreparedStatement(java.sql.Connection connection, String sql, IPreparedStatementParameterizer parameterizer, StringBuilder errors) throws Exception;

  /**
   * Execute the batched prepared statement.
   * See {@link ISQLDatabase#executeBatchedPreparedStatement(java.sql.Connection, String, IPreparedStatementParameterizer, int, StringBuilder)}
   * for full description.
   *
   * @param connection
   * @param sql
   * @param parameterizer
   * @param errors
   * @param batchSize
   * @param useSchemaVersion
   * @throws Exception
   */
  public void executeBatchedPreparedStatement(java.sql.Connection connection, String sql,
                                              IPreparedStatementParameterizer parameterizer,
                                              int batchSize,
                                              StringBuilder errors,
                                              boolean useSchemaVersion) throws Exception;

  /**
   * Null-safe / primitive-safe execute method.
   *
   * @param connection
   * @param sql           SQL statement slot with question marks (?) going in order of the items in the Iterator.
   *                      All inserts/updates/whatever must be committed before the next call is made.
   *                      No exceptions will be thrown unless you do it wrong, i.e. passing in the ResultSet will have
   *                      handled all exceptions by returning null (i.e. a failed call, lost connection).
   *                      They will be handled and logged too.
   *                      DO NOT hold onto the iterator, it is only guaranteed to be valid during the execution call.
   *                      You can hold onto the HashMap, but don't keep changing it --- unless you know what you are doing.
   *                      DO hold onto the ResultSet until you are sure you are finished with it,
   *                      it does not change after this execute call is complete.<br>
   * @param parameterizer
   * @param acc           Accepts a live result set that you can read from and create records on the client for example.
   *                      You must understand that the database connection will be open until this method finishes,
   *                      no other transactions will be allowed so we recommend that you read the result set and copy its
   *                      contents to another in-memory data structure, and then process that later.
   * @throws Exception
   */
  public void executeQuery(java.sql.Connection connection, String sql, IPreparedStatementParameterizer parameterizer, IResultSetAccumulator acc) throws Exception;

  /**
   * Draw a query.  Read the result set before it closes.  It won't go out of scope while you have contact with it.
   * Null-safe execute method.
   *
   * @param connection
   * @param sql        SQL statement slot with question marks (?) going in order of the items in the Iterator.
   *                   All inserts/updates/whatever must be committed before the next call is
   *                   made.
   *                   No exceptions will be thrown unless you do it wrong, i.e. passing in the ResultSet will have
   *                   handled all exceptions by returning null (i.e. a failed call, lost connection).
   *                   They will be handled and logged too.
   *                   DO NOT hold onto the iterator, it is only guaranteed to be valid during the execution call.
   *                   You can hold onto the HashMap, but don't keep changing it --- unless you know what you are doing.
   *                   DO hold onto the ResultSet until you are sure you are finished with it, it does not change after
   *                   this execute call is complete.<br>
   * @throws Exception
   */
  public void executeQuery(Connection connection, String sql, IResultSetAccumulator acc) throws Exception;

  /**
   * Execute a SQL query and return the results in a StringArray assuming the result was only one column for multiple rows
   *
   * @param connection The connection to use
   * @param sql        The query to make. MUST ONLY SELECT 1 COLUMN
   * @return A string array of the result returned
   */
  public String[] executeQueryToStringArray(Connection connection, String sql) throws SQLException;

  /**
   * General method, compresses the name also.
   *
   * @param connection
   * @param sql
   * @param parameterizer
   * @param table         Inserts a row on the table specified.
   * @param column        Retrieves the new row's id from this column to return to you.
   * @return The new row id.
   * @throws CMException on SQL or connection issue.
   */
  public int executeUpdate(java.sql.Connection connection, String sql, IPreparedStatementParameterizer parameterizer, String table, String column) throws CMException;

  /**
   * Null-safe execute method.
   *
   * @param connection
   * @param contextName
   * @param majorVersion
   * @param minorVersion
   * @throws SQLException
   */
  public void updateSchemaVersion(java.sql.Connection connection, int majorVersion, int minorVersion, String contextName) throws SQLException;

  /**
   * Read database for schema version.
   *
   * @param connection
   * @return Schema version, or <b>null</b> if there wasn't one set in the db.
   * @throws SQLException
   */
  public SchemaVersion getSchemaVersion(Connection connection) throws SQLException;

  /**
   * Read database for schema version using a specific context name.
   *
   * @param connection
   * @return Schema version, or <b>null</b> if there wasn't one set in the db.
   * @throws SQLException
   */
  public SchemaVersion getSchemaVersion(String contextName, Connection connection) throws SQLException;

  /**
   * @param connection
   * @return A list of tables that are user-generated (i.e. ones that the end user wants to import).
   * @see ISQLDatabase#getUserTableNames(java.sql.Connection)
   */
  public String[] getUserTableNames(final Connection connection) throws SQLException;

}
