package com.norbevia.mobile.database;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;

/**
 * This class combines the portal item DAO and the user-portal-item DAO so that callers work
 * through a single entry point.
 */
public class PortalItemManager {

  /**
   * DAOs
   */
  private final IPortalItemDAO portalItemDAO;
  private final IUserPortalItemDAO userPortalItemDAO;

  /**
   * Constructor
   *
   * @param database the database to use for the DAOs
   */
  public PortalItemManager(final ISQLDatabase database) {
    // Both DAOs are built on the same database that was passed in.
    portalItemDAO = new SQLPortalItemDAO(database);
    userPortalItemDAO = new SQLUserPortalItemDAO(database);
  }

  /**
   * Add favourite for user
   *
   * @param userID the user ID
   * @param item   The portal item
   * @return PortalItemRow The modified row
   * @throws CMException if there is a problem
   */
  public PortalItemRow addFavourite(final int userID,
                                    final C8.PortalItem item) throws CMException {
    // The portal item row must exist before the link is inserted, because the link needs the id
    // from this row.
    PortalItemRow pi = portalItemDAO.addFavourite(userID, item);

    // If this insert fails, the portal item row added above is not undone here.
    userPortalItemDAO.insert(userID, pi.getPortalItemID(),
        IUserPortalItemDAO.FAVORITE);

    return pi;
  }

  /**
   * Delete a favourite for a user
   *
   * @param userID The user ID
   * @param pi     The portal item row
   * @throws CMException if there is a problem
   */
  public void deleteFavourite(final int userID,
                              final PortalItemRow pi) throws CMException {
    // Delete the favorite
    portalItemDAO.deleteFavourite(userID, pi);

    // Delete the relationship
    userPortalItemDAO.delete(userID, pi.getPortalItemID(),
        IUserPortalItemDAO.FAVORITE);
  }

  /**
   * Delete favourites for user ID
   *
   * @param userID User ID
   * @throws CMException if there is a problem
   */
  public void deleteFavourites(final int userID) throws CMException {
    // This delegates only to the portal item DAO, so no call is made here to remove the user links
    // of type FAVORITE.
    portalItemDAO.deleteFavourites(userID);
  }

  /**
   * delete a portal item from DB
   *
   * @param portalItemID The id of the portal item to be deleted
   * @throws CMException if there is a problem
   */
  public void deletePortalItem(final int portalItemID) throws CMException {
    // Only the portal item row is deleted here; no call is made here to remove user links that
    // refer to it.
    portalItemDAO.deletePortalItem(portalItemID);
  }

  /**
   * Get a portal item from the ID
   *
   * @param portalItemID the ID of the portal item
   * @return The portal item, <b>null</b> if not found
   * @throws CMException if there is a problem
   */
  public PortalItemRow getPortalItem(final int portalItemID)
    throws CMException {
    return portalItemDAO.getPortalItem(portalItemID);
  }

  /**
   * Get a portal item from the information
   *
   * @param storeID    The store ID of the portal item
   * @param cmPath     The cmPath of the portal item
   * @param sourcePath The source path for this portal item
   * @return The portal item, <b>null</b> if not found
   * @throws CMException if there is a problem
   */
  public PortalItemRow getPortalItem(final String storeID, final String cmPath,
                                     final String sourcePath) throws CMException {
    return portalItemDAO.getPortalItem(storeID, cmPath, sourcePath);
  }

  /**
   * Get the ID of the portal item with specified user
   *
   * @param userID           The user ID
   * @param portalItemTypeID The portal item type for the user (see
   *                         IUserPortalItemDAO)
   * @return The ID, <b>-1</b> if not found
   * @throws CMException if there is a problem
   */
  public int getPortalItemID(final int userID,
                             final int portalItemTypeID) throws CMException {
    // This returns -1 when the user has no item of that type.
    return userPortalItemDAO.getPortalItemID(userID, portalItemTypeID);
  }

  /**
   * Gets the label of a specific portal item
   *
   * @param storeID the store ID of the portal item
   * @return the portal item label
   * @throws CMException if there is a problem
   */
  public String getPortalItemLabel(final String storeID)
    throws CMException {
    return portalItemDAO.getPortalItemLabel(storeID);
  }

  /**
   * insert a portal item
   *
   * @param label    The label of the portal item
   * @param storeID  The store ID of the portal item
   * @param cmPath   The CM path of the portal item
   * @param source   The source of the portal item
   * @param desc     The description of the portal item
   * @param itemType The portal item type (see IPortalItemDAO)
   * @return The ID of the portal item inserted
   * @throws CMException if there is a problem
   */
  public int insertPortalItem(final String label,
                              final String storeID,
                              final String cmPath,
                              final String source,
                              final String desc,
                              final int itemType) throws CMException {
    // The new id returned here is what insertUserPortalItem expects as its portalItemID.
    return portalItemDAO.insertPortalItem(label, storeID, cmPath, source, desc,
        itemType);
  }

  /**
   * insert a portal item for a user
   *
   * @param userID         ID of user
   * @param portalItemID   The ID of portal item to be linked to the user
   * @param portalItemType The portal item type for the user (see
   *                       IUserPortalItemDAO)
   * @throws CMException if there is a problem
   */
  public void insertUserPortalItem(int userID,
                                   int portalItemID,
                                   int portalItemType) throws CMException {
    userPortalItemDAO.insert(userID, portalItemID, portalItemType);
  }

  /**
   * get the favourites for the user
   *
   * @param userID The user ID
   * @return Array of favourites associated with this user
   * @throws CMException if there is a problem
   */
  public PortalItemRow[] listFavourites(int userID) throws CMException {
    return portalItemDAO.listFavourites(userID);
  }

  /**
   * Remove the portal item of the specified type from the user
   *
   * @param userID         ID of the user
   * @param portalItemID   The ID of the portal item
   * @param portalItemType The portal item type for the user that the user needs
   *                       to be removed (See IUserPortalItemDAO)
   * @throws CMException if there is a problem
   */
  public void removeUserPortalItem(int userID, int portalItemID,
                                   int portalItemType) throws CMException {
    userPortalItemDAO.delete(userID, portalItemID, portalItemType);
  }

  /**
   * update the portal item with new one for a user
   *
   * @param userID         ID of user
   * @param portalItemID   The ID of portal item to be linked to the user
   * @param portalItemType The portal item type for the user (see
   *                       IUserPortalItemDAO)
   * @throws CMException if there is a problem
   */
  public void updateUserPortalItem(int userID, int portalItemID,
                                   int portalItemType) throws CMException {
    userPortalItemDAO.update(userID, portalItemID, portalItemType);
  }
}
