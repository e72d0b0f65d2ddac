package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Manages the mapping between renders and groups through the render group DAO
 */
public class RenderGroupManager {

  /**
   * Limit on the number of groups to prevent exceeding parameters in a
   * sql statement
   */
  public static final int MAX_EXPRESSIONS = 500;

  /**
   * The DAO
   */
  private final IRenderGroupDAO renderGroupDAO;

  /**
   * Constructor
   *
   * @param database The database to use for DAO
   */
  public RenderGroupManager(final ISQLDatabase database) {
    // The DAO is created here, so every call made through this manager uses the same database.
    this.renderGroupDAO = new SQLRenderGroupDAO(database);
  }

  /**
   * Get all the renders associated with the list of groups
   *
   * @param groups the list of groups to populate with
   * @return A list of renders that is in all groups
   * @throws CMException if there is a problem
   */
  public List<IRenderRow> getRendersForGroup(final List<String> groups)
    throws CMException {
    // Results from each chunk are appended in order, and a render that matches more than one chunk
    // can appear more than once.
    List<IRenderRow> renderList = new ArrayList<IRenderRow>();

    // Chunking keeps each DAO call within MAX_EXPRESSIONS parameters; for example, 1200 groups
    // become calls of 500, 500 and 200.
    List<List<String>> subGroups = breakdownGroupsIntoChunks(groups);

    for (int i = 0; i < subGroups.size(); i++) {
      List<IRenderRow> renderList1 = renderGroupDAO.getRendersForGroup(subGroups.get(i));
      renderList.addAll(renderList1);
    }
    return renderList;
  }

  /**
   * Delete a render grouping from the database
   *
   * @param renderID the IDs of the render to delete
   * @throws CMException if there is a problem
   */
  public void deleteRenderGrouping(final int[] renderID)
    throws CMException {
    renderGroupDAO.deleteRenderGrouping(renderID);
  }

  /**
   * Delete renders from the database for these groups
   *
   * @param groups
   * @throws CMException if there is a problem
   */
  public void deleteRendersForGroups(final List<String> groups)
    throws CMException {

    // Each chunk is deleted in its own call, so a failure part way through leaves the earlier
    // chunks deleted.
    List<List<String>> subGroups = breakdownGroupsIntoChunks(groups);
    for (int i = 0; i < subGroups.size(); i++) {
      renderGroupDAO.deleteRendersForGroups(subGroups.get(i));
    }
  }

  /**
   * Insert a mapping between render IDs and the groups it corresponds to
   *
   * @param renderID         The ID of the render to insert
   * @param groupRenderCount The groups the render belongs to
   * @throws CMException if there is a problem
   */
  public void insertRenderToGroupMapping(final int renderID,
                                         final List<String> groupRenderCount)
    throws CMException {
    // One render is mapped to all of its groups through one DAO call per chunk of at most 500
    // groups.
    List<List<String>> subGroups = breakdownGroupsIntoChunks(groupRenderCount);

    for (int i = 0; i < subGroups.size(); i++) {
      renderGroupDAO.insertRenderToGroupMapping(renderID, subGroups.get(i));
    }
  }

  /**
   * Gets the groups to renders
   *
   * @return The groups to all renders assoc. with that group
   * @throws CMException if there is a problem
   */
  public LinkedHashMap<String, IRenderRow> getGroupToRenders()
    throws CMException {
    return renderGroupDAO.getGroupToRenders();
  }

  /**
   * Breakdown the groups into smaller chunks of MAX_EXPRESSIONS
   */
  public List<List<String>> breakdownGroupsIntoChunks(final List<String> groups) {
    // A null or empty list gives no chunks, so callers make no DAO calls at all.
    if (groups == null || groups.size() == 0) {
      return new ArrayList<List<String>>(0);
    }

    List<List<String>> subGroups = new ArrayList<List<String>>(1);
    for (int i = 0; i < groups.size(); i += MAX_EXPRESSIONS) {
      // subList returns views of the caller's list, so changing that list structurally before the
      // chunks are used makes them invalid.
      List<String> subList = groups.subList(i,
          Math.min(groups.size(), i + MAX_EXPRESSIONS));
      subGroups.add(subList);
    }

    return subGroups;
  }
}
