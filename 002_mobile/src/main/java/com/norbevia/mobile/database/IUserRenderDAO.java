package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

/**
 * This interface holds the user-to-render links that getUserCount counts.
 */
public interface IUserRenderDAO {

  /**
   * Add a user to a render.
   *
   * @param userId   The user.
   * @param renderId The render.
   * @throws CMException if there is a problem
   */
  public void insert(int userId, int renderId) throws CMException;

  /**
   * Add the vn / vsp col names to the user_render table
   *
   * @param viewName         The vn to use
   * @param userId           The user
   * @param renderId         The render
   * @throws CMException if there is a problem
   */
  public void addName(String viewName, int userId, int renderId)
    throws CMException;

  /**
   * Set the last viewed for a render.
   *
   * @param userId   The user.
   * @param renderId The render.
   * @throws CMException if there is a problem
   */
  public void setLastViewed(int userId, int renderId) throws CMException;

  /**
   * Remove a user from a render.
   *
   * @param userId   The user.
   * @param renderId The render.
   * @throws CMException if there is a problem
   */
  public void delete(int userId, int renderId) throws CMException;

  /**
   * Get count of the number of users of a render.
   *
   * @param renderId The render.
   * @throws CMException if there is a problem
   */
  public int getUserCount(int renderId) throws CMException;

}
