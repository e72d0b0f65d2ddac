package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.vm.VM;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This DAO layer allows:
 * <ul>
 * <li>Inserting and removing resources from the MOB_RESOURCES table
 * <li>Getting arrays of resources or single resources for a given render id
 * </ul>
 */
public class SQLResourceDAO extends SQLBaseReportDAO implements IResourceDAO {
  private final static Class<SQLResourceDAO> CLASS = SQLResourceDAO.class;

  private static final String SQL_DELETE_RESOURCE_BY_RENDERID = "DELETE FROM MOB_RESOURCES WHERE RENDER_ID=? AND PAGE_INDEX =?";
  private static final String SQL_DELETE_RESOURCE = "DELETE FROM MOB_RESOURCES WHERE RESOURCE_ID=?";
  private static final String SQL_GET_RESOURCE_BY_ID_PATH_HASH = "SELECT RESOURCE_ID, RENDER_ID, PATH, HASH, FORMAT, HEIGHT, WIDTH, BLOB_ID, OBJECT_INDEX, PAGE_INDEX, DOWNLOAD_URL FROM MOB_RESOURCES WHERE RENDER_ID = ? AND PATH = ? AND HASH = ?";
  private static final String SQL_GET_RESOURCE_BY_HASH = "SELECT RESOURCE_ID, RENDER_ID, PATH, HASH, FORMAT, HEIGHT, WIDTH, BLOB_ID, OBJECT_INDEX, PAGE_INDEX, DOWNLOAD_URL FROM MOB_RESOURCES WHERE HASH = ?";
  private static final String SQL_GET_RESOURCE_BY_BLOB_INFO = "SELECT RESOURCE_ID, RENDER_ID, PATH, HASH, FORMAT, HEIGHT, WIDTH, BLOB_ID, OBJECT_INDEX, PAGE_INDEX, DOWNLOAD_URL FROM MOB_RESOURCES WHERE RENDER_ID=?";
  private static final String SQL_GET_RESOURCE_LIST = "SELECT MOB_RESOURCES.RESOURCE_ID, MOB_RESOURCES.RENDER_ID, MOB_RESOURCES.PATH, MOB_RESOURCES.HASH, MOB_RESOURCES.FORMAT, MOB_RESOURCES.HEIGHT, MOB_RESOURCES.WIDTH, MOB_RESOURCES.BLOB_ID, MOB_RESOURCES.OBJECT_INDEX, MOB_RESOURCES.PAGE_INDEX, MOB_RESOURCES.DOWNLOAD_URL FROM MOB_RESOURCES INNER JOIN MOB_RENDERS ON MOB_RESOURCES.RENDER_ID = MOB_RENDERS.RENDER_ID WHERE ((MOB_RESOURCES.PAGE_INDEX IS NULL) OR (MOB_RESOURCES.PAGE_INDEX BETWEEN 0 AND (MOB_RENDERS.RENDER_SIZE - 1))) AND MOB_RESOURCES.RENDER_ID = ?";
  private static final String SQL_RESOURCE_HASH_IS_IN_USERS_INBOX = "SELECT MOB_RESOURCES.RENDER_ID, MOB_RESOURCES.PATH, MOB_RESOURCES.FORMAT, MOB_RESOURCES.HEIGHT, MOB_RESOURCES.WIDTH, MOB_RESOURCES.BLOB_ID, MOB_RESOURCES.OBJECT_INDEX, MOB_RESOURCES.PAGE_INDEX FROM MOB_RENDERS INNER JOIN MOB_USER_RENDER ON MOB_RENDERS.RENDER_ID = MOB_USER_RENDER.RENDER_ID INNER JOIN MOB_RESOURCES ON MOB_RENDERS.RENDER_ID = MOB_RESOURCES.RENDER_ID WHERE (MOB_USER_RENDER.USER_ID = ?) AND (MOB_RESOURCES.HASH = ?)";
  private static final String SQL_MAX_BLOB_ID = "SELECT MAX(BLOB_ID) FROM MOB_RESOURCES WHERE RENDER_ID=?";
  private static final String SQL_INSERT_RESOURCE_NO_RENDER = "INSERT INTO MOB_RESOURCES (HASH, FORMAT) VALUES (?, ?)";
  private static final String SQL_GET_RESOURCE_BY_PATH_AND_RENDER = "SELECT RESOURCE_ID, RENDER_ID, PATH, HASH, FORMAT, HEIGHT, WIDTH, BLOB_ID, OBJECT_INDEX, PAGE_INDEX, DOWNLOAD_URL FROM MOB_RESOURCES WHERE PATH = ? AND RENDER_ID = ?";
  private static final String SQL_RESOURCE_IS_UITHEME_RESOURCE = "SELECT MOB_RESOURCES.RESOURCE_ID from MOB_RESOURCES INNER JOIN MOB_RENDERS_BY_GROUP ON MOB_RESOURCES.RENDER_ID = MOB_RENDERS_BY_GROUP.RENDER_ID AND (MOB_RESOURCES.HASH = ?)";
  
  public SQLResourceDAO(ISQLDatabase db) {
    super(db);
  }

  @Override
  public Connection getTransactionConnection() throws CMException {
    ISQLDatabase sqlDB = getDatabase();
    try {
      return sqlDB.getTransactionConnection();
    }
    catch (Exception ex) {
      String details = "problem obtaining connection";
      VM.log(CLASS, 0, details, ex);
      throw new CMException(1147, details, ex);
    }
  }

  @Override
  public void releaseTransactionConnection(Connection con) {
    getDatabase().releaseTransactionConnection(con);
  }

  /**
   * Inserts a resource into the MOB_RESOURCES table.
   * 
   * @param renderID
   *          The RENDER_ID associated with the resource (ID resource row)
   * @param path
   *          The path of the resource
   * @param hash
   *          The hash of the resource
   * @param format
   *          The format of the resource
   * @param height
   *          The height of the resource, -1 if not defined
   * @param width
   *          The width of the resource, -1 if not defined
   * @param connection
   *          The database Connection
   */
  @Override
  public void insertResource(final int renderID, final String path, final String hash, final int format, int height, int width, Connection connection) throws CMException {
    try {
      StringBuffer sql = new StringBuffer();
      sql.append("INSERT INTO MOB_RESOURCES (RENDER_ID, PATH, HASH, FORMAT");

      // A value of -1 means "not defined": the column is left out of both the column list and the
      // values list, so the database default applies. The column list and the values list must
      // test the same conditions in the same order or they fall out of step.
      if (height != -1) {
        sql.append(", HEIGHT");
      }
      if (width != -1) {
        sql.append(", WIDTH");
      }
      sql.append(") VALUES (?, ?, ?, ?");
      // Height and width are plain ints appended as literals, e.g. height 120 and width 80 give
      // "VALUES (?, ?, ?, ?, 120, 80)".
      if (height != -1) {
        sql.append(", ").append(height);
      }
      if (width != -1) {
        sql.append(", ").append(width);
      }
      sql.append(")");

      // The statement has exactly four placeholders (render id, path, hash, format); height and
      // width are written into the SQL text as literals, so the parameter count never changes with
      // them.
      IPreparedStatementParameterizer ipsp = new DefaultPreparedStatementParameterizer() {
        @Override
        public boolean parameterize(PreparedStatement statement) throws Exception {
          int i = 1;

          statement.setInt(i++, renderID);
          statement.setString(i++, path);
          statement.setString(i++, CMStringHelper.replaceAll(hash, "'", "''", true));
          statement.setInt(i++, format);
          return false;
        }
      };

      // A null connection runs the insert in its own committed unit; a non-null connection joins
      // the caller's transaction and leaves commit or rollback to the caller.
      if (connection == null) {
        getDatabase().executeCommittedUpdate(sql.toString(), ipsp, "MOB_RESOURCES", "RESOURCE_ID");
      }
      else {
        getDatabase().executeUpdate(connection, sql.toString(), ipsp, "MOB_RESOURCES", "RESOURCE_ID");
      }

    }
    catch (CMException ex) {
      String details = "error inserting resource";
      VM.log(CLASS, 0, details, ex);
      throw new CMException(1126, details, ex);
    }
  }
  /**
   * Inserts external resources into the MOB_RESOURCES table.
   * 
   * @param rr The ResourceRow objects to insert
   */
  @Override
  public void insertExternalResources(final List<ResourceRow> rr) throws CMException {
    try {
      StringBuffer sql = new StringBuffer();
      sql.append("INSERT INTO MOB_RESOURCES (RENDER_ID, PATH, HASH, FORMAT, DOWNLOAD_URL");

      sql.append(") VALUES (?, ?, ?, ?, ?");

      sql.append(")");

      // The parameterizer is called once per row while it returns true; returning false after the
      // last row ends the batch. An empty list is never handled here, since rr.get(0) would fail
      // on it.
      getDatabase().executeCommittedInsert(sql.toString(), new DefaultPreparedStatementParameterizer() {
        private int current = 0;
        @Override
        public boolean parameterize(PreparedStatement statement) throws Exception {
          ResourceRow row = rr.get(current);
          int i = 1;
          
          statement.setInt(i++, row.getRenderID());
          // Paths arrive URL-encoded and are decoded as UTF-8 before storage, e.g. "a%20b" is
          // stored as "a b". A malformed escape makes decode throw, which is not a CMException and
          // so passes through the catch unchanged.
          statement.setString(i++, URLDecoder.decode(row.getPath(), "UTF-8"));
          statement.setString(i++, CMStringHelper.replaceAll(row.getHash(), "'", "''", true));
          statement.setInt(i++, row.getFormat());
          statement.setString(i++, row.getDownloadURL());
          // The counter lives in the anonymous instance, so each call binds the next row; it must
          // move forward before the size check or the last row would be bound again.
          current++;
          if (current == rr.size()) {
            return false;
          }
          return true;
        }
        @Override
        public boolean useBatch() {
          return true;
        }
      });
    }
    catch (CMException ex) {
      String details = "error inserting resource";
      VM.log(CLASS, 0, details, ex);
      throw new CMException(1126, details, ex);
    }
  }

  /**
   * Inserts a resource into the MOB_RESOURCES table.
   * 
   * @param renderID
   *          The RENDER_ID associated with the resource
   * @param path
   *          The path of the resource
   * @param hash
   *          The hash of the resource
   * @param format
   *          The format of the resource
   * @param height
   *          The height of the resource
   * @param width
   *          The width of the resource
   * @param blobID
   *          the BLOB_ID
   */
  @Override
  public void insertResource(final int renderID, String path, final String hash, final int format, int height, int width, int blobID, int objectIndex, int pageIndex) throws CMException {
    insertResource(renderID, path, hash, format, height, width, blobID, objectIndex, pageIndex, null);
  }

  /**
   * The same insert on the given connection, which the caller commits; a null connection commits
   * the insert on its own.
   */
  public void insertResource(final int renderID, String path, final String hash, final int format, int height, int width, int blobID, int objectIndex, int pageIndex, Connection connection) throws CMException {
    try {
      StringBuffer sql = new StringBuffer();
      // Column order here must match the values order below: RENDER_ID, PATH, HASH, FORMAT, then
      // the optional int columns in the same sequence.
      sql.append("INSERT INTO MOB_RESOURCES (RENDER_ID");
      if (path != null) {
        sql.append(", PATH");
      }
      sql.append(", HASH, FORMAT");

      // For each optional int column, -1 leaves the column out entirely rather than storing -1.
      if (height != -1) {
        sql.append(", HEIGHT");
      }
      if (width != -1) {
        sql.append(", WIDTH");
      }
      if (blobID != -1) {
        sql.append(", BLOB_ID");
      }
      if (objectIndex != -1) {
        sql.append(", OBJECT_INDEX");
      }
      if (pageIndex != -1) {
        sql.append(", PAGE_INDEX");
      }

      // Only render id, hash and format are bound as parameters; path and the optional ints are
      // written into the SQL text, so the placeholder count stays at three whatever is present.
      sql.append(") VALUES (?");

      // Path goes into the SQL text as a quoted literal, so single quotes are doubled first, e.g.
      // O'Neil becomes 'O''Neil'. When path is null the column is omitted, so the database default
      // applies.
      if (path != null) {
        sql.append(", '").append(CMStringHelper.replaceAll(path, "'", "''", true)).append("'");
      }
      // These two placeholders are HASH and FORMAT and must follow PATH to keep the column and
      // value order in line.
      sql.append(", ?, ?");

      if (height != -1) {
        sql.append(", ").append(height);
      }
      if (width != -1) {
        sql.append(", ").append(width);
      }
      if (blobID != -1) {
        sql.append(", ").append(blobID);
      }
      if (objectIndex != -1) {
        sql.append(", ").append(objectIndex);
      }
      if (pageIndex != -1) {
        sql.append(", ").append(pageIndex);
      }

      sql.append(")");

      // The table and key column names are passed with the update, presumably so the database
      // layer can work with the generated RESOURCE_ID.
      IPreparedStatementParameterizer ipsp = new DefaultPreparedStatementParameterizer() {
        @Override
        public boolean parameterize(PreparedStatement statement) throws Exception {
          int i = 1;

          statement.setInt(i++, renderID);
          statement.setString(i++, CMStringHelper.replaceAll(hash, "'", "''", true));
          statement.setInt(i++, format);
          return false;
        }
      };
      if (connection == null) {
        getDatabase().executeCommittedUpdate(sql.toString(), ipsp, "MOB_RESOURCES", "RESOURCE_ID");
      }
      else {
        getDatabase().executeUpdate(connection, sql.toString(), ipsp, "MOB_RESOURCES", "RESOURCE_ID");
      }

    }
    catch (CMException ex) {
      String details = "error inserting resource";
      VM.log(CLASS, 0, details, ex);
      throw new CMException(1126, details, ex);
    }
  }

  /**
   * Inserts a resource into the MOB_RESOURCES table.
   * 
   * @param hash
   *          The hash of the resource
   * @param format
   *          The format of the resource
   */
  @Override
  public void insertResource(final String hash, final int format) throws CMException {
    try {
      // Creates a row with only HASH and FORMAT; RENDER_ID, PATH and the other columns get their
      // database defaults.
      getDatabase().executeCommittedUpdate(SQL_INSERT_RESOURCE_NO_RENDER, new DefaultPreparedStatementParameterizer() {
        @Override
        public boolean parameterize(PreparedStatement statement) throws Exception {
          int i = 1;
          statement.setString(i++, CMStringHelper.replaceAll(hash, "'", "''", true));
          statement.setInt(i++, format);

          return false;
        }
      }, "MOB_RESOURCES", "RESOURCE_ID");

    }
    catch (CMException ex) {
      String details = "error inserting resource";
      VM.log(CLASS, 0, details, ex);
      throw new CMException(1126, details, ex);
    }
  }

  /**
   * Deletes a resource from the MOB_RESOURCES table
   * 
   * @param id
   *          the RESOURCE_ID of the resource to delete
   */
  public void deleteResource(final int id) throws CMException {
    try {
      getDatabase().executeUpdate(SQL_DELETE_RESOURCE, new DefaultPreparedStatementParameterizer() {
        @Override
        public boolean parameterize(PreparedStatement statement) throws Exception {
          int i = 1;
          statement.setInt(i++, id);
          return false;
        }
      }, null, null);
    }
    catch (CMException ex) {
      String details = "Error deleting resource";
      VM.log(CLASS, 0, details, ex);
      throw new CMException(1121, details, ex);
    }
  }

  /**
   * Searches the MOB_RESOURCES table for a resource.
   * 
   * @param renderId
   *          The RENDER_ID of the resource
   * @param path
   *          The path of the resource
   * @param hash
   *          The hash of the resource
   * @return The desired ResourceRow, or null if it doesn't exist. If multiple resource rows match, the first is
   *         returned
   */
  @Override
  public ResourceRow getResource(final int renderId, final String path, final String hash) throws CMException {
    try {
      final List<ResourceRow> resources = new ArrayList<ResourceRow>(1);
      // The accumulator returns STOP after the first row, so at most one ResourceRow is built even
      // when several rows match.
      getDatabase().executeQuery(SQL_GET_RESOURCE_BY_ID_PATH_HASH, new DefaultPreparedStatementParameterizer() {
        @Override
        public boolean parameterize(PreparedStatement statement) throws Exception {
          int i = 1;
          statement.setInt(i++, renderId);
          // Path and hash are bound as given here, with no quote doubling, unlike the insert
          // methods.
          statement.setString(i++, path);
          statement.setString(i++, hash);
          return false;
        }
      }, new IResultSetAccumulator() {
        @Override
        public Action accumulate(ResultSet rs) throws Exception {
          ResourceRow ro = new ResourceRow(rs);
          resources.add(ro);
          return STOP;
        }
      });

      if (resources.size() == 0) {
        return null;
      }
      return resources.get(0);

    }
    catch (CMException ex) {
      String details = "error loading resource";
      VM.log(CLASS, 0, details, ex);
      // This overload rethrows the original exception, while the other lookups wrap it in error
      // 1128.
      throw ex;
    }
  }

  /**
   * Searches the MOB_RESOURCES table for a resource.
   * 
   * @param hash
   *          The hash of the resource
   * @return The desired ResourceRow, or null if it doesn't exist. If multiple resource rows match, the first is
   *         returned
   */
  @Override
  public ResourceRow getResource(final String hash) throws CMException {
    try {
      final List<ResourceRow> resources = new ArrayList<ResourceRow>(1);
      getDatabase().executeQuery(SQL_GET_RESOURCE_BY_HASH, new DefaultPreparedStatementParameterizer() {
        @Override
        public boolean parameterize(PreparedStatement statement) throws Exception {
          int i = 1;
          statement.setString(i++, hash);
          return false;
        }
      }, new IResultSetAccumulator() {
        @Override
        public Action accumulate(ResultSet rs) throws Exception {
          ResourceRow ro = new ResourceRow(rs);
          resources.add(ro);
          return STOP;
        }
      });

      if (resources.size() == 0) {
        return null;
      }
      return resources.get(0);

    }
    catch (CMException ex) {
      String details = "error loading resource";
      VM.log(CLASS, 0, details, ex);
      throw new CMException(1128, details, ex);
    }
  }
  
  @Override
  public ResourceRow getResource(final String path, final int renderId) throws CMException {
    // This overload has no catch, so a CMException from the query reaches the caller without being
    // logged here.
    StringBuilder sql = new StringBuilder(SQL_GET_RESOURCE_BY_PATH_AND_RENDER);
    final List<ResourceRow> resources = new ArrayList<ResourceRow>(1);
    getDatabase().executeQuery(sql.toString(), new DefaultPreparedStatementParameterizer() {
      @Override
      public boolean parameterize(PreparedStatement statement) throws Exception {
        int i = 1;
        
        statement.setString(i++, path);
        statement.setInt(i++, renderId);
        
        return false;
      }
    }, new IResultSetAccumulator() {
      public Action accumulate(ResultSet rs) throws Exception {
        ResourceRow ro = new ResourceRow(rs);
        resources.add(ro);
        return STOP;
      }
    });

    if (resources.size() == 0) {
      return null;
    }
    return resources.get(0);
  }
  
  /**
   * Searches the MOB_RESOURCES table for a resource.
   * 
   * @param renderID
   *          The RENDER_ID of the resource
   * @param blobID
   *          The BLOB_ID of the resource
   * @param format
   *          The format of the resource
   * @param objectIndex
   *          The OBJECT_INDEX of the resource
   * @param page
   *          The PAGE_INDEX of the resource
   * @return The desired ResourceRow, or null if it doesn't exist. If multiple resource rows match, the first is
   *         returned
   */
  @Override
  public ResourceRow getResource(final int renderID, int blobID, int format, int objectIndex, int page) throws CMException {
    // Each filter value of -1 means "any" and adds no condition. The other values are ints
    // appended as literals, e.g. blobID 3 and page 0 give "... WHERE RENDER_ID=? AND BLOB_ID=3 AND
    // PAGE_INDEX=0".
    StringBuilder sql = new StringBuilder(SQL_GET_RESOURCE_BY_BLOB_INFO);

    if (blobID != -1) {
      sql.append(" AND BLOB_ID=");
      sql.append(blobID);
    }
    if (format != -1) {
      sql.append(" AND FORMAT=");
      sql.append(format);
    }
    if (objectIndex != -1) {
      sql.append(" AND OBJECT_INDEX=");
      sql.append(objectIndex);
    }
    if (page != -1) {
      sql.append(" AND PAGE_INDEX=");
      sql.append(page);
    }

    try {
      final List<ResourceRow> resources = new ArrayList<ResourceRow>(1);
      getDatabase().executeQuery(sql.toString(), new DefaultPreparedStatementParameterizer() {
        @Override
        public boolean parameterize(PreparedStatement statement) throws Exception {
          int i = 1;

          // Only RENDER_ID is a placeholder; the optional filters are already literal SQL.
          statement.setInt(i++, renderID);
          return false;
        }
      }, new IResultSetAccumulator() {
        public Action accumulate(ResultSet rs) throws Exception {
          ResourceRow ro = new ResourceRow(rs);
          resources.add(ro);
          return STOP;
        }
      });

      if (resources.size() == 0) {
        return null;
      }
      return resources.get(0);

    }
    catch (CMException ex) {
      String details = "error loading resource";
      VM.log(CLASS, 0, details, ex);
      throw new CMException(1128, details, ex);
    }
  }

  /**
   * Returns list of resources, optionally retrieving specific formats only if specified.
   * 
   * @param renderID
   *          The render id to return resources for
   * @param formats
   *          an optional set of formats to return
   */
  @Override
  public ResourceRow[] getResourceList(final int renderID, int[] formats) throws CMException {
    // The base query keeps only resources whose PAGE_INDEX is null or lies within 0 to RENDER_SIZE
    // - 1 of the owning render. Because of the inner join, a render id with no MOB_RENDERS row
    // returns nothing.
    final List<ResourceRow> resources = new ArrayList<ResourceRow>();
    StringBuffer sql = new StringBuffer(SQL_GET_RESOURCE_LIST);

    // filter list by specific formats if necessary
    if (formats.length > 0) {
      sql.append(" AND FORMAT IN (");
      for (int i = 0; i < formats.length; i++) {
        // can guarantee that format is of type INT
        sql.append(formats[i]);

        if (i != formats.length - 1) {
          sql.append(", ");
        }
      }
      sql.append(")");
    }

    getDatabase().executeQuery(sql.toString(), new DefaultPreparedStatementParameterizer() {
      @Override
      public boolean parameterize(PreparedStatement statement) throws Exception {
        int i = 1;

        statement.setInt(i++, renderID);
        return false;
      }
    }, new IResultSetAccumulator() {
      public Action accumulate(ResultSet rs) throws Exception {
        ResourceRow ro = new ResourceRow(rs);
        resources.add(ro);
        // CONTINUE collects every matching row; the result is an empty array, never null, when
        // nothing matches.
        return CONTINUE;
      }
    });
    return resources.toArray(new ResourceRow[resources.size()]);
  }

  /**
   * Queries the MOB_RENDERS, MOB_USER_RENDER, and MOB_RESOURCES tables
   * to determine if a hash is a member of a resource list for an MOB_USER_RENDER
   * row for a source MOB_RENDERS rows for the targeted user.
   */
  @Override
  public boolean resourceHashIsInUsersInbox(final String hash, final int userID) throws CMException {
    try {
      // Single-element arrays let the anonymous accumulator set the result from inside its
      // callback, since captured locals must be final.
      final boolean found[] = { false };
      getDatabase().executeQuery(SQL_RESOURCE_HASH_IS_IN_USERS_INBOX, new DefaultPreparedStatementParameterizer() {
        @Override
        public boolean parameterize(PreparedStatement statement) throws Exception {
          int i = 1;

          statement.setInt(i++, userID);
          // The hash is bound as a parameter with quotes doubled, so it only matches a stored hash
          // that holds the doubled quotes, as the insert methods store them.
          statement.setString(i++, CMStringHelper.replaceAll(hash, "'", "''", true));
          return false;
        }
      }, new IResultSetAccumulator() {
        public Action accumulate(ResultSet rs) throws Exception {
          found[0] = true;
          return STOP;
        }
      });
      return found[0];
    }
    catch (CMException ex) {
      String details = String.format("Error querying for resource hash ownership for hash %s and user %d",hash,userID);
      VM.log(CLASS, 0, details,ex);
      throw new CMException(1127, details, ex);
    }
  }
  
  /**
   * Returns the current maximum blob id for a given mobile render
   * 
   * @param renderID
   *          The render ID to get the max blob id for
   * @return the max blob ID
   */
  @Override
  public int getMaxBlobID(final int renderID) throws CMException {
    try {
      // MAX over no rows still returns one row holding NULL, and getInt turns NULL into 0, so a
      // render with no resources yields 0. The processed check only fails if no row comes back at
      // all.
      final int[] blobID = new int[1];
      final boolean processed[] = { false };
      getDatabase().executeQuery(SQL_MAX_BLOB_ID, new DefaultPreparedStatementParameterizer() {
        public boolean parameterize(PreparedStatement statement) throws Exception {
          int i = 1;

          statement.setInt(i++, renderID);
          return false;
        }
      }, new IResultSetAccumulator() {
        public Action accumulate(ResultSet rs) throws Exception {
          blobID[0] = rs.getInt(1);
          processed[0] = true;
          return STOP;
        }
      });

      // This CMException is thrown inside the try, so the catch below logs it a second time and
      // wraps it again with the same code 1120.
      if (!processed[0]) {
        String details = "failed to get max blob id of resource";
        VM.log(CLASS, 0, details);
        throw new CMException(1120, details);
      }
      return blobID[0];

    }
    catch (CMException ex) {
      String details = "failed to get max blob id of resource";
      VM.log(CLASS, 0, details, ex);
      throw new CMException(1120, details, ex);
    }

  }

  @Override
  public void removeResource(final int renderID, final int pageIndex) throws CMException {
    try {
      // Deletes only the resources of one page of the render. Rows whose PAGE_INDEX is null never
      // match "PAGE_INDEX = ?", so they are kept.
      getDatabase().executeUpdate(SQL_DELETE_RESOURCE_BY_RENDERID, new DefaultPreparedStatementParameterizer() {
        @Override
        public boolean parameterize(PreparedStatement statement) throws Exception {
          int i = 1;
          statement.setInt(i++, renderID);
          statement.setInt(i++, pageIndex);
          return false;
        }
      }, null, null);
    }
    catch (CMException ex) {
      String details = "Error deleting resource";
      VM.log(CLASS, 0, details, ex);
      throw new CMException(1121, details, ex);
    }
  }

  @Override
  public boolean isUIThemeResource(final String hash) throws CMException {
    final boolean[] found = new boolean[1];
    found[0] = false; // assume not found.
    // True when any resource with this hash belongs to a render in MOB_RENDERS_BY_GROUP; the hash
    // is bound without quote doubling.
    getDatabase().executeQuery(SQL_RESOURCE_IS_UITHEME_RESOURCE, new DefaultPreparedStatementParameterizer() {
      @Override
      public boolean parameterize(PreparedStatement statement) throws Exception {
        // hash is at index 1 in SQL_RESOURCE_IS_UITHEME_RESOURCE
        statement.setString(1, hash);
        return false;
      }
    }, new IResultSetAccumulator() {
      @Override
      public Action accumulate(ResultSet resultSet) throws Exception {
        found[0] = true;
        return STOP;
      }
    });

    return found[0];
  }

  /**
   * Update the MOB_RESOURCES table to reflect that an MOB_RENDER row has been changed. 
   * 
   * @param oldRenderID
   *          The RENDER_ID currently referenced by the resources
   * @param newRenderID
   *          The RENDER_ID the resources are moved to
   */
  @Override
  public void updateResourceRenderReferences(final int oldRenderID, final int newRenderID) throws CMException {
    StringBuilder sql = new StringBuilder();
    // Moves every resource of the old render to the new render in one committed update; zero
    // matching rows is not an error.
    sql.append("UPDATE MOB_RESOURCES SET RENDER_ID=? WHERE RENDER_ID = ?");

    final LinkedHashMap<String, Object> renderGroupMap = new LinkedHashMap<String, Object>();
    getDatabase().executeCommittedUpdate(sql.toString(), new DefaultPreparedStatementParameterizer() {
      @Override
      public boolean parameterize(PreparedStatement statement) throws Exception {
        statement.setInt(1, newRenderID);
        statement.setInt(2, oldRenderID);
        return false;
      }
    },null,null);
  }
}
