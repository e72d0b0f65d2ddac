package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

/**
 * These methods maintain the links between users and history records; removal works per history
 * id, not per user.
 */
public interface IUserHistoryDAO {

  /**
   * Insertion of row into history users and then insert the user into history
   * users.
   * 
   * @param userId The user ids need to be inserted.
   * @param historyId The historyid user correspond to.
   * @throws CMException if there is a problem
   */
  public void insertHistoryUsers(int[] userId, int historyId)
    throws CMException;

  /**
   * Insertion of row into user history table.
   * 
   * @param userId The user int id
   * @param historyId The history record id that the user would like access to
   * @throws CMException if there is a problem
   */
  public void insertUserHistory(int userId,
                                int historyId) throws CMException;

  /**
   * Removes all userhistory relations for the given history record id
   * 
   * @param historyId The history record id to remove the relations for
   * @throws CMException if there is a problem
   */
  public void removeUserHistory(int historyId)
    throws CMException;

}
