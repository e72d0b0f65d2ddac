package com.norbevia.mobile.database;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * PortalItemRow class contains the information of portal item DDL:
 * <p/>
 * <br>CREATE TABLE "PORTAL_ITEM" (
 * <br>  "PORTAL_ITEM_ID" INT NOT NULL IDENTITY,
 * <br>  "PORTAL_ITEM_TYPE_ID" SMALLINT NOT NULL,
 * <br>  "LABEL" VARCHAR(255) NOT NULL,
 * <br>  "STORE_ID" VARCHAR(255) NOT NULL,
 * <br>  "CM_PATH" VARCHAR(255),
 * <br>  "SOURCE_PATH" VARCHAR(255),
 * <br>  "DESC" VARCHAR(255),
 * <br>  CONSTRAINT "PK_PORTAL_ITEM" PRIMARY KEY("PORTAL_ITEM_ID") )
 */
public class PortalItemRow {

  /**
   * <br><b>CM_PATH</b> VARCHAR(255) <br>
   * Remote norbevia path to the Portal/Content Manager item in the properties
   * key: 'Portal\Favourites'.
   */
  private String cmPath;

  /**
   * <br><b>DESC</b> VARCHAR(255) <br>
   * Description key in the properties to tell us what this thing does
   */
  private String description;

  /**
   * <br><b>LABEL</b> VARCHAR(255) NOT NULL<br>
   * The label to display for this portal item
   */
  private String label;

  /**
   * <br><b>PORTAL_ITEM_ID</b> INT NOT NULL IDENTITY<br>
   * The portal item's ID. Used to pull up the type.
   */
  private int portalItemID;

  /**
   * <br><b>PORTAL_ITEM_TYPE_ID</b> SMALLINT NOT NULL<br>
   * The portal's type ID, currently either a Home Report or a Favorite. Use
   * this to determine the item type
   */
  private int portalItemType;

  /**
   * <br><b>SOURCE_PATH</b> VARCHAR(255) <br>
   * Source path of the item, by default this will be the portal properties keys
   * that are in the xml. It might help the
   * developer see what kind of item it is (watch out for .nojs or 'noJavascript'
   * special).
   */
  private String sourcePath;

  /**
   * <br><b>STORE_ID</b> VARCHAR(255) NOT NULL<br>
   * The store ID, returned the Portal it tells us what page we are on, etc
   */
  private String storeID;

  /**
   * Constructor
   *
   * @param portalItemId  The ID
   * @param label         The label
   * @param storeID       The store ID
   * @param cmPath        The CM path
   * @param sourcePath    The source path
   * @param description   A description
   * @param portalItemType The type of the item
   */
  public PortalItemRow(final int portalItemId,
                       final String label,
                       final String storeID,
                       final String cmPath,
                       final String sourcePath,
                       final String description,
                       final int portalItemType) {
    this.portalItemID = portalItemId;
    this.label = label;
    this.storeID = storeID;
    this.cmPath = cmPath;
    this.sourcePath = sourcePath;
    this.description = description;
    this.portalItemType = portalItemType;
  }

  /**
   * Constructor
   *
   * @param rs The result set to read from
   * @throws SQLException if there is a problem reading
   */
  public PortalItemRow(final ResultSet rs) throws SQLException {
    // The columns are read by position, so the query must select them in exactly this order: id,
    // label, store id, CM path, source path, description, type.
    int i = 1;
    this.portalItemID = rs.getInt(i++);
    this.label = rs.getString(i++);
    this.storeID = rs.getString(i++);
    this.cmPath = rs.getString(i++);
    this.sourcePath = rs.getString(i++);
    this.description = rs.getString(i++);
    // The type is read last, although it is the second column in the table, so a SELECT * would
    // not line up with this order.
    this.portalItemType = rs.getInt(i++);
  }

  /**
   * @return The CM path if available
   */
  public String getCMPath() {
    return this.cmPath;
  }

  /**
   * @return The description if available
   */
  public String getDescription() {
    return this.description;
  }

  /**
   * @return The label
   */
  public String getLabel() {
    return this.label;
  }

  /**
   * @return The ID
   */
  public int getPortalItemID() {
    return this.portalItemID;
  }

  /**
   * @return The type of the item
   */
  public int getPortalItemType() {
    return this.portalItemType;
  }

  /**
   * @return The source path
   */
  public String getSourcePath() {
    return this.sourcePath;
  }

  /**
   * @return The store ID
   */
  public String getStoreID() {
    return this.storeID;
  }

  /**
   * Sets the CM path
   *
   * @param cmPath The new CM path
   */
  public void setCMPath(final String cmPath) {
    this.cmPath = cmPath;
  }

  /**
   * Sets the description
   *
   * @param description The new description
   */
  public void setDescription(final String description) {
    this.description = description;
  }

  /**
   * Sets the label
   *
   * @param label The new label
   */
  public void setLabel(final String label) {
    this.label = label;
  }

  /**
   * Sets the ID
   *
   * @param portalItemId The new ID
   */
  public void setPortalItemID(final int portalItemId) {
    this.portalItemID = portalItemId;
  }

  /**
   * Sets the type
   *
   * @param portalItemType The new type
   */
  public void setPortalItemType(final int portalItemType) {
    this.portalItemType = portalItemType;
  }

  /**
   * Sets the source path
   *
   * @param sourcePath The new source path
   */
  public void setSourcePath(final String sourcePath) {
    this.sourcePath = sourcePath;
  }

  /**
   * Sets the store ID
   *
   * @param storeID The new store ID
   */
  public void setStoreID(final String storeID) {
    this.storeID = storeID;
  }

}
