package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * These are sync-specific reads that return raw JDBC objects or render rows rather than using the
 * accumulator callback.
 */
public interface ISyncDatabase {
  /**
   * This is a plain holder for the statement and its result set; closing both stays with the
   * caller.
   */
  public static class SyncResultSet {
    public Statement statement;
    public ResultSet resultSet;
  }

  /**
   * This pairs the renders newly added with those modified recently; either array may be as long
   * or short as the query yields.
   */
  public static class SyncRecentRenders {
    public IRenderRow[] newRenders;
    public IRenderRow[] oldRenders;
  }

  /**
   * The ctStart and ctEnd values bound the range of renders returned, and howManyDaysBack limits
   * how old they may be.
   */
  public SyncResultSet getAddedRenders(Connection con, int ctStart, int ctEnd, int howManyDaysBack) throws CMException;

  /**
   * This has the same signature as ISQLDatabase.getBlobBytes, so one implementation can serve both
   * interfaces.
   */
  public byte[] getBlobBytes(ResultSet rs, int col) throws SQLException;

  /**
   * @param con       The sync connection.
   * @param mobileCt  The CT's highest value of renders on the mobile: we will fill the remaining in from the correct set.
   * @param serverCt  The CT on the server, so that we don't go over the correct limit and waste device storage etc.
   * @param startTime The number of days back in time that we will read modified stuff from.
   * @param endTime   The number of days back in time that we will read modified stuff up to.
   * @return Read renders modified recently.
   * @throws CMException if there is a problem
   */
  public SyncRecentRenders getRecentRenders(Connection con, int mobileCt, int serverCt, int startTime, int endTime) throws CMException;
}
