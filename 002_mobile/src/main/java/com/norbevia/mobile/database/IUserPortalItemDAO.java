package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

/**
 * The portal item type values passed to these methods are HOMEREPORT and FAVORITE below.
 */
public interface IUserPortalItemDAO {

  /**
   * Constant for home report
   */
  int HOMEREPORT = 0;

  /**
   * Constant for favourite
   */
  int FAVORITE = 1;

  /**
   * insert a portal item for a user
   * 
   * @param userID ID of user
   * @param portalItemID The ID of portal item to be linked to the user
   * @param portalItemType The item type
   * @throws CMException if there is a problem
   */
  public void insert(int userID, int portalItemID, int portalItemType)
    throws CMException;

  /**
   * remove the relation of user and portal item
   * 
   * @param userID ID of user
   * @param portalItemID The ID of portal item to be removed
   * @param portalItemType The item type
   * @throws CMException if there is a problem
   */
  public void delete(int userID, int portalItemID, int portalItemType)
    throws CMException;

  /**
   * update the portal item with new one for a user
   * 
   * @param userID ID of user
   * @param portalItemID The ID of portal item to be linked to the user
   * @param portalItemType The item type
   * @throws CMException if there is a problem
   */
  public void update(int userID, int portalItemID, int portalItemType)
    throws CMException;

  /**
   * Get the id of the portal item for a user with a type
   * 
   * @param userID ID of user
   * @param portalItemType The item type
   * @return The portal item id, <b>-1</b> if no item found
   * @throws CMException if there is a problem
   */
  public int getPortalItemID(int userID, int portalItemType)
    throws CMException;

}
