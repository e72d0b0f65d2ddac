package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.model.data.User;

import java.util.List;

/**
 * User lookups come in two forms, by numeric id and by unique name, and both return null when no
 * user matches.
 */
public interface IUserDAO {

  /**
   * Gets the specified user.
   * 
   * @param userId The id of the user.
   * @return The user, or <b>null</b> if there was no user to return.
   * @throws CMException if there is a problem
   */
  public User getUser(int userId) throws CMException;

  /**
   * Gets the specified user.
   * 
   * @param userName The unique name of the user.
   * @return The user, or <b>null</b> if there was no user to return.
   * @throws CMException if there is a problem
   */
  public User getUser(String userName) throws CMException;

  /**
   * Add a new user.
   * 
   * @param userName The user.
   * @return The new user.
   * @throws CMException if there is a problem
   */
  public User addUser(String userName) throws CMException;

  /**
   * Add new user
   * 
   * @param userName The user.
   * @param uniqueID unique id
   * @return The new user
   * @throws CMException
   */
  public User addUser(String userName, String uniqueID) throws CMException;

  /**
   * Find user
   * 
   * @param user
   * @return The last time the user information was updated
   * @throws CMException if there is a problem
   */
  public String getLastUpdated(int user) throws CMException;

  /**
   * List all users.
   * 
   * @return The users.
   * @throws CMException if there is a problem
   */
  public List listAllUsers() throws CMException;

  /**
   * Sets the new unique ID for this user. Call on every portal init so we know
   * that for this user we have a new token.
   * 
   * @param userId The user.
   * @param newUniqueId The new unique ID for this user instance.
   * @throws CMException if there is a problem
   */
  public void setUniqueUserId(int userId,
                              String newUniqueId) throws CMException;

}
