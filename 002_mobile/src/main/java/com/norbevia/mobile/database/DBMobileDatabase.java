/*
 * Forwards each IMobileDatabase operation to one of a set of managers, each built on the same
 * ISQLDatabase and each covering one area: users, devices and keys, portal items, renders, blobs,
 * resources, history, temporary storage, drills, render groups and sync queries. Most methods are
 * one-line delegations. A few add their own logic: browseRenders can reduce the render list to one
 * row per key, the insertRender overloads create a portal item before the render that points to
 * it, and the cookie methods keep each user's cookies as that user's blob. The constructor's build
 * order matters because some managers receive other managers, and dispose releases the one shared
 * database.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.RenderRow.RenderField;
import com.norbevia.mobile.model.data.Device;
import com.norbevia.mobile.model.data.SavedOutputType;
import com.norbevia.mobile.model.data.User;
import com.norbevia.mobile.server.admin.IAdminNotifier;
import com.norbevia.mobile.server.monitoring.InteractiveReportMonitoringController;
import com.norbevia.mobile.vm.VM;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Provides access to the mobile backend database.
 * 
 */
public class DBMobileDatabase implements IMobileDatabase {

    /**
     * Passed as the source class on every VM.log call in this class.
     */
    private static final Class<DBMobileDatabase> CLASS = DBMobileDatabase.class;

    /**
     * Kept only so that dispose can release it; each manager was given this same instance.
     */
    private final ISQLDatabase database;

    private final RenderManager renderManager;

    private final UserManager userManager;

    private final PortalItemManager portalItemManager;

    private final HistoryManager historyManager;

    private final ResourceManager resourceManager;

    private final BlobManager blobManager;

    private final SyncDatabaseManager syncDatabaseManager;

    private final TempStorageManager tempStorageManager;

    private final DrillManager drillManager;

    private final DeviceManager deviceManager;

    private final RenderGroupManager renderGroupManager; 

    /**
     * Creates the managers that work on the given database.
     */
    public DBMobileDatabase(ISQLDatabase database, IConfiguration scconfig, InteractiveReportMonitoringController inQueueTracking, IAdminNotifier adminNotifier){
    	// Rejecting null here stops any manager from being built on a null database.
    	if (database == null) {
    		throw new IllegalArgumentException("database must not be null");
    	}
    	this.database = database;
    	// The portal item manager is built before the render manager and the blob manager before
    	// the resource manager because those later constructors take them; moving either later
    	// would hand a null manager to its consumer.
    	this.portalItemManager = new PortalItemManager(database);
    	this.blobManager = new BlobManager(database, scconfig, adminNotifier);
    	this.renderManager = new RenderManager(database, portalItemManager, inQueueTracking);
    	this.userManager = new UserManager(database);
    	this.historyManager = new HistoryManager(database);
    	this.resourceManager = new ResourceManager(database, blobManager, scconfig);
    	this.syncDatabaseManager = new SyncDatabaseManager(database);
    	this.tempStorageManager = new TempStorageManager(database);
    	this.drillManager = new DrillManager(database);
    	this.deviceManager = new DeviceManager(database);
    	this.renderGroupManager = new RenderGroupManager(database);
    }

    /**
     * Convenience constructor: the configuration, monitoring controller and admin notifier are all
     * null, so BlobManager, RenderManager and ResourceManager are built with nulls in those
     * places.
     */
    public DBMobileDatabase(ISQLDatabase database){
    	this(database, null, null, null);
    }

    
	/**
	 * @see com.norbevia.mobile.database.IMobileDatabase#getUser(int userID)
	 */
	@Override
	public User getUser(int userID) throws CMException {
		return userManager.getUser(userID);
	}

	/**
	 * @see com.norbevia.mobile.database.IMobileDatabase#addUser(java.lang.String)
	 */
	@Override
	public User addUser(String username) throws CMException {
		// The one-argument form supplies only the user name; the overload below also stores a
		// unique user ID at creation time.
		return userManager.addUser(username);
	}
	
    @Override
    public User addUser(String username, String uniqueUserId) throws CMException {
		return userManager.addUser(username, uniqueUserId);
	}

	/**
	 * @see com.norbevia.mobile.database.IMobileDatabase#getUser(java.lang.String)
	 */
	@Override
	public User getUser(String username) throws CMException {
		return userManager.getUser(username);
	}
	
	@Override
	public List listAllUsers() throws CMException {
		return userManager.listAllUsers();
	}
	
	@Override
	public void setUniqueUserId(int userID, String uniqueUserId) throws CMException{
		// Sets the unique ID on an existing user, for users created without one.
		userManager.setUniqueUserId(userID, uniqueUserId);
	}

	/*****************************************************/
	/********* Keys                             **********/
	/*****************************************************/
	
	@Override
	public void setKey (String deviceID, int userID, String key, byte[] value)  throws CMException {
		// The key and its byte value are stored against the pair of device ID and user ID, not
		// against the device alone.
		deviceManager.setKey(deviceID, userID, key, value);
	}


	/*****************************************************/
	/********* Devices                          **********/
	/*****************************************************/
	
	@Override
	public Device addDevice(String deviceID, int userID, String pushID, String syncMethod) throws CMException {
		// Device rows are keyed by the pair of device ID and user ID, as in the other device calls
		// below.
		return deviceManager.addDevice(deviceID, userID, pushID, syncMethod);
	}

	/*****************************************************/
	/********* Render History                   **********/
	/*****************************************************/
	
	@Override
	public IRenderRow[] browseRenders(int userID, boolean latestVersionsOnly, List<Integer> supportedOutputFormats) throws CMException {
		// The manager filters by the supported output formats; the reduction to latest versions
		// below happens only in this class.
		IRenderRow [] renders = renderManager.browseRenders(userID, supportedOutputFormats) ;
		
		// When no reduction is asked for, or the list is empty, the manager's array is returned
		// unchanged.
		if (latestVersionsOnly && renders.length != 0){
			// A LinkedHashMap keeps rows in the order the manager returned them, so the result
			// keeps that order minus the dropped rows.
			LinkedHashMap<String, IRenderRow> keepRenders = new LinkedHashMap<String, IRenderRow>();
			for(IRenderRow renderRow :  renders){		
				String storeID = renderRow.getStringField(RenderField.STOREID);
				String burstValue = renderRow.getStringField(RenderField.BURST_VALUE);
				String drillParms =  renderRow.getStringField(RenderField.DRILLPARAMS);
				// Rows with a saved output type are grouped by type, store ID and burst value; the
				// drill parameters are left out of this key.
				if ( renderRow.getSavedOutputType() != SavedOutputType.NONE.getType() ) {
					// Only the first row met for a key is kept, so which version survives depends
					// on the order renderManager returns. Example: a saved row of type 3 with
					// storeID "S1" and burst "B" gives the key "3S1B", and a later row with the
					// same three values is skipped.
					if ( !keepRenders.containsKey(Integer.toString(renderRow.getSavedOutputType()) + storeID + burstValue) ) {
						keepRenders.put(Integer.toString(renderRow.getSavedOutputType()) + storeID + burstValue, renderRow);
					}
				}else {
					// Rows whose SOURCECODE is 4 are keyed by their own render ID with a
					// "rescontrib:" prefix, so every such row with a distinct ID is kept; a
					// repeated ID replaces the earlier value but keeps its position.
					if ( renderRow.getIntField(RenderField.SOURCECODE ) == 4 ){
						keepRenders.put("rescontrib:" + renderRow.getIntField(RenderField.RENDERID), renderRow);
					}
					else if ( !keepRenders.containsKey(storeID + drillParms + burstValue) ) {
						keepRenders.put(storeID + drillParms + burstValue, renderRow);
					}
				}
			}			
			Collection<IRenderRow> values = keepRenders.values();  
			// The array is sized exactly to the number of kept rows.
			return values.toArray(new IRenderRow[values.size()]);	
		}
		else
		{
			return renders;		
		}
	}

    @Override
    public PortalItemRow addFavourite(int userId, C8.PortalItem item)
            throws CMException {
		// Adds the item as a favourite of the user and returns the row the portal item manager
		// produced for it.
		return portalItemManager.addFavourite(userId, item);
	}

	@Override
	public void deleteFavourite(int userId, PortalItemRow pi)
            throws CMException {
		portalItemManager.deleteFavourite(userId, pi);
	}

	@Override
	public void deleteFavourites(int userId)
            throws CMException {
		// Removes all favourites of the user in one call, unlike deleteFavourite, which takes a
		// single row.
		portalItemManager.deleteFavourites(userId);
	}

    @Override
    public void deletePortalItem(int id)
            throws CMException {
        portalItemManager.deletePortalItem(id);
    }

    @Override
    public PortalItemRow[] listFavourites(int userId)
            throws CMException {
        return portalItemManager.listFavourites(userId);
    }

    @Override
    public IRenderRow getDashboard(int userID) throws CMException {
		// The dashboard render and its ID are looked up per user by the render manager.
		return renderManager.getDashboard(userID);
	}
	
	@Override
	public int getDashboardID(int userID) throws CMException {
		return renderManager.getDashboardID(userID);
	}
	
	/**
	 * Not part of the interface; passes -1 as the user ID, and the render manager decides what -1
	 * means.
	 */
	public void deleteRender(int renderID) throws CMException {
		VM.log(CLASS, 0, "deleted render " + renderID);
		// The log line above is written before the delete, so it appears even if the delete then
		// throws.
		renderManager.deleteRender(renderID, -1);
	}
	
	@Override
	public String[] getUnusedBlobs() throws CMException{
		// Lists blob identifiers the blob manager considers unused; deleteUnusedBlobs removes them
		// in a separate call.
		return blobManager.getUnusedBlobs();
	}
	
	@Override
	public void deleteUnusedBlobs() throws CMException{
		blobManager.deleteUnusedBlobs();
	}

	@Override
	public void deleteRender(int renderID, int userID) throws CMException {
		VM.log(CLASS, 0, "deleted render " + renderID  + " for user " + userID);
		// Same as the single-argument form but scoped to one user's ID.
		renderManager.deleteRender(renderID, userID);
	}

	/**
	 * Not used; always returns null.
	 */
	@Override
	public List<IRenderRow> getPreviousRenders(String path, int userId, int renderSourceSavedOutput, String drillparams, String burstValue,
			SavedOutputType savedOutputType, List<Integer> supportedOutputFormats) throws CMException {
		return null;
	}

	@Override
	public void flushOldRenders(int daysOld) throws CMException {
		// The age limit in days is interpreted by the render manager.
		renderManager.flushOldRenders(daysOld);
	}

	/**
	 * Not used; always returns null.
	 */
	@Override
	public Integer[] getExpiredRenders( int daysOld) throws CMException{
        return null;
	}

	@Override
	public IRenderRow loadRender(int renderID) throws CMException {
		return renderManager.loadRender(renderID);
	}

	
	
	@Override
	public IRenderRow insertRender(int formatTypes, int version, String label, String storeID, String cmPath,
		String sourcePath, String description, int sourceCode, String drillParams, String burstValue, String saveName, String baseDoc,
		String s1, String s2, String s3, int portalItemType, Date runTime, int[] users) throws CMException { 

		// The portal item is inserted first so that its new ID can be stored on the render; this
		// method does nothing to remove that portal item if the render insert then throws. The
		// saved output type and PIN go through as null.
		int portalItemID = portalItemManager.insertPortalItem(label, storeID, cmPath, sourcePath, description, portalItemType);

		return renderManager.insertRender(formatTypes, version, label, storeID, cmPath,
			sourcePath, description, sourceCode, drillParams, burstValue, saveName, portalItemID, baseDoc, s1, s2, s3,
			portalItemType, null, runTime, users, null);
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.mobile.database.IMobileDatabase#insertRender(int, int, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, java.util.Date)
	 */
	@Override
	public IRenderRow insertRender(int formatTypes, int version, String label, String storeID, String cmPath, String sourcePath, String description, int sourceCode, String drillParams, String burstValue, String saveName,
			String baseDoc, String s1, String s2, String s3,
			int portalItemType, Date runTime)
			throws CMException {
		// Same as the overload above with no user list.
		return insertRender( formatTypes, version, label, storeID, cmPath, sourcePath, description, sourceCode, drillParams, burstValue, 
				saveName, baseDoc, s1, s2, s3, portalItemType, runTime, null);
	}

	@Override
	public IRenderRow insertRender(int formatTypes, int version, String label, String storeID, String cmPath, String sourcePath, 
			String description, int sourceCode, String drillParams, String burstValue, String saveName, String baseDoc, String s1, String s2, String s3,
			int portalItemType, SavedOutputType savedOutputType, Date runTime )
			throws CMException {

		// Like the first overload, but it passes the saved output type and no user list.
		int portalItemID = portalItemManager.insertPortalItem(label, storeID, cmPath, sourcePath, description, portalItemType);

		return renderManager.insertRender(formatTypes, version, label, storeID, cmPath, sourcePath, 
				description, sourceCode, drillParams, burstValue, saveName, portalItemID, baseDoc, s1, s2, s3,
				portalItemType, savedOutputType, runTime, null, null);
	}

	@Override
	public IRenderRow insertRender(int formatTypes, int version, int sourceCodeValue, String
			jsonParams, String burstValue, int portalItemID, String baseDoc, String s1, String s2, String s3,
			SavedOutputType savedOutputType, Date runTime, String pin) throws CMException {

		// For renders of an existing portal item: label, store ID, paths, description and save
		// name are null and the portal item type is -1, and the JSON parameters go into the drill
		// parameters slot.
		IRenderRow row = renderManager.insertRender(formatTypes, version, null, null, null, null, 
				null, sourceCodeValue, jsonParams, burstValue, null,
				portalItemID, baseDoc, s1, s2, s3, -1, savedOutputType, runTime, null, pin);
		
		return row;
	}
	
	/**
	 * Not part of the interface; same as the first overload but also passes a PIN.
	 */
	public IRenderRow insertRender(int formatTypes, int version, String label, String storeID, String cmPath, String sourcePath, String description, int sourceCode, String drillParams,
			String burstValue, String saveName, String baseDoc, String s1, String s2, String s3, int portalItemType, Date runTime, int[] users, String pin) throws CMException {

		// Creates the portal item before the render, as in the other overloads that take a label.
		int portalItemID = portalItemManager.insertPortalItem(label, storeID, cmPath, sourcePath, description, portalItemType);

		return renderManager.insertRender(formatTypes, version, label, storeID, cmPath,
		    sourcePath, description, sourceCode, drillParams, burstValue, saveName, portalItemID, baseDoc, s1, s2, s3,
		    	portalItemType, null, runTime, users, pin);
	}
	
	/**
	 * This will not insert any resources. It is assumed the row has been preconstructed from existing data and if that
	 * is the case the resources are valid.
	 * A portal item is created first if the row's portal item is -1.
	 */
	@Override
	public IRenderRow insertRender(int[] userIDs, IRenderRow row) throws CMException{

		// -1 marks a row with no portal item yet; setField changes the caller's row, so it carries
		// the new portal item ID after this call.
		if ( row.getIntField(RenderField.PORTALITEM_ID ) == -1 ){
			int portalItemID = portalItemManager.insertPortalItem( row.getStringField(RenderField.LABEL), 
					row.getStringField(RenderField.STOREID), row.getStringField(RenderField.CMPATH),
					row.getStringField(RenderField.SOURCEPATH), row.getStringField(RenderField.DESCRIPTION),
					row.getIntField(RenderField.PORTALITEM_TYPE) );
			row.setField(RenderField.PORTALITEM_ID  , portalItemID);
		}
		
		// The user ID array may be null, as the one-argument overload below passes.
		IRenderRow result = renderManager.insertRender(userIDs, row);
		// The logged render ID is read from the passed row, not from the returned result.
		VM.log(CLASS, 0, "inserted render " + row.getIntField(RenderField.RENDERID) + " storeID: " + row.getStringField(RenderField.STOREID)  + " CMPath: " +  row.getStringField(RenderField.CMPATH));
		return result;
	}
	
	@Override
	public IRenderRow insertRender(IRenderRow row) throws CMException {
		// A null user ID array is passed; how that is handled is left to the render manager.
		return insertRender(null, row);
	}

	
	@Override
	public void deleteBlob(int userID) throws CMException{
		// The int overloads of the blob calls address a blob by user ID, and the String overloads
		// by identifier.
		blobManager.deleteBlob(userID);
	}
	
	@Override
	public void deleteBlob(String identifier, StringBuilder sqlLog) throws CMException{
		blobManager.deleteBlob(identifier, sqlLog);
	}
	
	@Override
	public void insertBlob(int userID, byte[] imgdata) throws CMException{
		// Cookies are stored through this same per-user blob; see writeCookies.
		blobManager.insertBlob(userID, imgdata);
	}
	
	@Override
	public int insertBlob(String identifier, byte[] imgData, int index, StringBuilder sqlLog, Connection connection) throws CMException{
		// Passes the caller's connection through, so the blob insert can take part in a
		// transaction from getTransactionConnection.
		return blobManager.insertBlob(identifier, imgData, index, connection);
	}
	
	@Override
	public byte[] getBlob(int userID) throws CMException{
		return blobManager.getBlob(userID);
	}
	
	@Override
	public byte[] getBlob(String identifier) throws CMException{
		return blobManager.getBlob(identifier);
	}
	
	@Override
	public boolean blobExists(String identifier) throws CMException{
		return blobManager.blobExists(identifier);
	}
	
	@Override
	public int blobRecordCount(String identifier, int userID, StringBuilder log) throws CMException{
		return blobManager.blobRecordCount(identifier, userID, log);
	}

	@Override
	public byte[] getBlobBytes(ResultSet rs, int colIndex) throws SQLException{
		// Reads a blob column through the sync database manager, not the blob manager.
		return syncDatabaseManager.getBlobBytes(rs, colIndex);
	}
	
	/*
	 * Resources
	 */
	
	@Override
	public Connection getTransactionConnection() throws CMException{
		// A connection taken here is used by the callers of the Connection overloads of insertBlob
		// and insertResource and then handed back through releaseTransactionConnection.
		return resourceManager.getTransactionConnection();
	}

	@Override
	public void releaseTransactionConnection(Connection connection){
		resourceManager.releaseTransactionConnection(connection);
	}
	
	@Override
	public void insertResource(int renderID, String name, String identifier, byte[] data, int index, int width, int height) throws CMException{
		resourceManager.insertResource(renderID, name, identifier, data, index, width, height);
	}
	
	@Override
	public void insertResource(int renderID, String name, String identifier, byte[] data, int index, int width, int height, int blobIndex, int objectIndex, int blobIsZip) throws CMException{
		resourceManager.insertResource(renderID, name, identifier, data, index, width, height, blobIndex, objectIndex, blobIsZip);
	}
	
	@Override
	public void insertResource(int renderID, String name, String identifier, int index, int width, int height, Connection connection) throws CMException{
		// Overload that works on the caller's transaction connection and passes no data bytes.
		resourceManager.insertResource(renderID, name, identifier, index, width, height, connection);
	}
	
	@Override
	public void insertResource(int renderID, String name, String identifier, int index, int width, int height, int blobIndex, int objectIndex, int blobIsZip) throws CMException{
		// Overload with blob index, object index and zip flag but no data bytes.
		resourceManager.insertResource(renderID, name, identifier, index, width, height, blobIndex, objectIndex, blobIsZip);
	}
	
	@Override
	public boolean resourceHashIsInUsersInbox(String identifier, int userID) throws CMException{
		// True or false as the resource manager decides for this resource identifier and user.
		return resourceManager.resourceHashIsInUsersInbox( identifier,  userID);
	}
	
	@Override
	public ResourceRow[] getResourceList(int renderID, int[] types) throws CMException{
		// The types array selects which resource types of the render are listed.
		return resourceManager.getResourceList(renderID, types);
	}
	
	@Override
	public ResourceRow getResource(String identifier) throws CMException{
		return resourceManager.getResource(identifier);
	}
	
    @Override
    public boolean hasResource(int renderId, String path, String hash)
            throws CMException {
	    // True exactly when the three-key lookup below returns a row; the row itself is discarded.
	    return getResource(renderId, path, hash) != null;
	}

    @Override
    public ResourceRow getResource(int renderId, String path, String hash)
            throws CMException {
	    return resourceManager.getResource(renderId, path, hash);
	}
	
	@Override
	public ResourceRow getResource(int renderID, int blobID, int objectIndex, int type, int isZipped) throws CMException{
		// The five values together select one resource: render, blob, object index, type and zip
		// flag.
		return resourceManager.getResource(renderID, blobID, objectIndex, type, isZipped);
	}

    @Override
    public ResourceRow getResource(String hash, int type)
            throws CMException {
        return resourceManager.getResource(hash, type);
    }

    @Override
    public byte[] getResourceBytes(String identifier) throws CMException{
		return resourceManager.getResourceBytes(identifier);
	}
	
	@Override
	public byte[] getResourceBytes(int renderID, int blobID, int objectIndex, int type, int isZipped) throws CMException{
		return resourceManager.getResourceBytes(renderID, blobID, objectIndex, type, isZipped);
	}
	
	@Override
	public int getMaxBlobID(int renderID) throws CMException{
		// The highest blob ID stored for the render, as computed by the resource manager.
		return resourceManager.getMaxBlobID(renderID);
	}

	@Override
	public ISyncDatabase.SyncResultSet getAddedRenders(Connection connection, int userID, int min, int max) throws CMException{
		// Runs on the caller's connection; min and max are passed through unchanged as the bounds
		// of the query.
		return syncDatabaseManager.getAddedRenders(connection, userID, min, max);
	}

	@Override
	public ISyncDatabase.SyncRecentRenders getRecentRenders(Connection connection, int userID, int min, int max, int maxVersions) throws CMException{
		// Also limits the result with maxVersions; the meaning of the limit is left to the sync
		// manager.
		return syncDatabaseManager.getRecentRenders(connection, userID, min, max, maxVersions);
	}
	
	@Override
	public void insertRenderIntoInbox(IRenderRow row, int userID) throws CMException{
		// Adds an already inserted render to one user's inbox; it does not insert a new render
		// row.
		renderManager.insertRenderIntoInbox(row, userID);
	
	}

	@Override
	public void setRenderLastViewed(int renderID, int userID) throws CMException{
		// Records a view of the render by the user.
		renderManager.setRenderLastViewed(renderID, userID);
	}
	
	@Override
	public IRenderRow[] getReportRecentRenders(int adminUser, String storeID) throws CMException{
		// Recent and saved renders of one report are both looked up by store ID on behalf of an
		// admin user.
		return renderManager.getReportRecentRenders(adminUser, storeID);
	}
	
	@Override
	public IRenderRow[] getReportSavedRenders(int adminUser, String storeID) throws CMException{
		return renderManager.getReportSavedRenders(adminUser, storeID);
	}

	/**
	 * (non-Javadoc)
	 * @see com.norbevia.mobile.database.IMobileDatabase#getRenderSize(int)
	 */
	@Override
	public int getRenderSize(int renderID) throws CMException{
		return renderManager.getRenderSize(renderID);
	}
	
    @Override
    public void dispose() {
    	// Only the shared database is released; every manager holds it, so none of them should be
    	// used afterwards.
    	database.dispose();
	}
	
	@Override
	public List<RenderStatus> findRenderStatusByRenderId(int renderId) throws CMException {
		// Returns the status records the render manager holds for one render.
		return renderManager.findRenderStatusByRenderId(renderId);
	}

	@Override
	public TempStorageObject createTempStorage() throws CMException{
		return tempStorageManager.createTempStorage();
	}
	
	@Override
	public TempStorageObject createTempStorage(String identifier, boolean loadOnly) throws CMException{
		// The loadOnly flag is passed through and its meaning is left to the temp storage manager.
		return tempStorageManager.createTempStorage(identifier, loadOnly);
	}
	
	@Override
	public String[] findAllTempStoragePaths() throws CMException
	{
		// Lists all temporary storage paths; the find methods below fetch single entries by ID or
		// path.
		return tempStorageManager.findAllTempStoragePaths();
	}
	
	@Override
	public TempStorageObject findTempStorageById(int id) throws CMException
	{
		return tempStorageManager.findTempStorageById(id);
	}
	
	@Override
	public TempStorageObject findTempStorageByPath(String path) throws CMException
	{
		return tempStorageManager.findTempStorageByPath( path);
	}
	
	@Override
	public boolean tempStoragePathExists(int id) throws CMException
	{
		return tempStorageManager.tempStoragePathExists(id);
	}
	
	@Override
	public void removeTempStorage(TempStorageObject object) throws CMException
	{
		tempStorageManager.removeTempStorage(object);
	}
	
	@Override
	public void removeAllTempStorage() throws CMException
	{
		tempStorageManager.removeAllTempStorage();
	}
	
	@Override
	public void removeTempStorageModifiedBefore(Date before) throws CMException
	{
		// Removes temporary storage last modified before the given date.
		tempStorageManager.removeTempStorageModifiedBefore( before);
	}
	
	@Override
	public void updateTempStorage(TempStorageObject object) throws CMException
	{
		tempStorageManager.updateTempStorage(object);
	}

	@Override
	public boolean renderIsInUsersInbox(int renderID, int userID) throws CMException {
		// Logs only when the render is in the inbox; a false result is returned without a log
		// line.
		boolean is = renderManager.renderIsInUsersInbox(renderID, userID);
		if ( is ){
			VM.log(CLASS, 0, "renderID " + renderID + " is in users " + userID + " inbox");
		}
		
		return is;
	}

	@Override
	public void setSyncMethod(String deviceID, int userID, String syncMethod) throws CMException {
		deviceManager.setSyncMethod(deviceID, userID, syncMethod);
	}

	@Override
	public void setLastSynced(String deviceID, int userID, Date timestamp) throws CMException{
		deviceManager.setLastSynced(deviceID, userID, timestamp);
	}

	@Override
	public String getLastUpdated(int userID) throws CMException {
		return userManager.getLastUpdated(userID);
	}

	@Override
	public Date getLastSynced(String deviceID, int userID) throws CMException {
		return deviceManager.getLastSynced(deviceID, userID);
	}

	@Override
	public byte[] readCookies(int userid) throws CMException {
		// Cookies are the user's blob, so they are the same bytes that getBlob(int) returns.
		byte[] b = blobManager.getBlob(userid);
		// Null and empty arrays both count as having no cookies for logging; either is returned as
		// is.
		if (b == null || b.length == 0)
			VM.log(CLASS, 0, "no cached cookies for user " + userid);
		else
			VM.log(CLASS, 0, "retrieved cookies (" + b.length + " bytes) for user " + userid);
		return b;
	}

	@Override
	public void writeCookies(int userId, byte[] cookies) throws CMException {
		// User ID 0 is refused with a log line and no exception, so the caller cannot tell the
		// write was skipped.
		if (userId == 0)
		{
			VM.log(CLASS, 0, "User ID 0 is not allowed for writeCookies !");
			return;
		}
		// Deleting first makes the insert replace any earlier cookies; the two calls are separate,
		// so a failed insert leaves the user with no cookie blob.
		blobManager.deleteBlob(userId);
		blobManager.insertBlob(userId, cookies);
		// If insertBlob accepts a null array, this line then throws NullPointerException on
		// cookies.length.
		VM.log(CLASS, 0, "wrote cookies (" + cookies.length + " bytes) for user " + userId);
	}
	
	@Override
	public HistoryObject createHistory(int[] userIDs, int eventType, Date timeStamp, String status, int[] renderIDs) throws CMException{
		// One history entry can cover several users and several renders at once.
		return historyManager.createHistory(userIDs, eventType, timeStamp, status, renderIDs);
	}
	
	@Override
	public void removeHistoryBefore(Date before) throws CMException{
		historyManager.removeHistoryBefore(before);
	}
	
	@Override
	public HistoryObject[] queryHistoryByUser(int userID, int[] events, int first, int max) throws CMException
	{
		// first and max page through the user's history for the given event types.
		return historyManager.queryHistoryByUser(userID, events, first, max);
	}
	
	@Override
	public HistoryObject[] getMostRecentViewedByUser(int userID, int max) throws CMException
	{
		// max caps how many recently viewed entries are returned.
		return historyManager.getMostRecentViewedByUser(userID, max);
	}
	
	@Override
	public IRenderRow getLatestDrillTargetRender(int userID, String sourceStoreID, String drillParams) throws CMException{
		// Finds the newest render reached by a drill from the source store ID with these drill
		// parameters.
		return renderManager.getLatestDrillTargetRender(userID, sourceStoreID, drillParams);
	}
	
	@Override
	public void insertUserPortalItem(int userID, int portalItemID, int itemType) throws CMException{
		// Links a user to a portal item under an item type; removeUserPortalItem undoes that link.
		portalItemManager.insertUserPortalItem(userID, portalItemID, itemType);
	}

	@Override
	public void removeUserPortalItem(int userID, int portalItemID, int itemType) throws CMException{
		portalItemManager.removeUserPortalItem(userID, portalItemID, itemType);
	}
	
	@Override
	public PortalItemRow getPortalItem(int portalItemID) throws CMException{
		return portalItemManager.getPortalItem(portalItemID);
	}

	@Override
	public PortalItemRow getPortalItem(String storeID, String cmPath, String sourcePath) throws CMException{
		// Looks the portal item up by store ID, path and source path, the same fields
		// insertPortalItem stores.
		return portalItemManager.getPortalItem(storeID, cmPath, sourcePath);
	}
	
	@Override
	public String getPortalItemLabel(String storeID) throws CMException{
		return portalItemManager.getPortalItemLabel(storeID);
	}
	
	@Override
	public int insertPortalItem(String label, String storeID, String path, String schPath, String schParams, int type) throws CMException{
		// Returns the new portal item's ID, the same value the insertRender overloads store on the
		// render.
		return portalItemManager.insertPortalItem(label, storeID, path, schPath, schParams, type);
	}
	
	@Override
	public int getPortalItemID(int userID, int lookupType ) throws CMException{
		// Returns the portal item ID linked to the user under the lookup type.
		return portalItemManager.getPortalItemID(userID, lookupType );
	}
	
	@Override
	public void updateUserPortalItem(int userID, int newItem, int type) throws CMException {
		// Points the user's link of the given type to a new portal item.
		portalItemManager.updateUserPortalItem(userID, newItem, type);
	}
	
	@Override
	public void insertDrill(int renderID, int targetRowID, String params, int attribs) throws CMException{
		// Records a drill from the render to a target row, with its parameters and attributes.
		drillManager.insertDrill(renderID, targetRowID, params, attribs);
	}
	
	@Override
	public DrillRow getDrills(int renderID, int attribs) throws CMException{
		// The attribs value selects which drills of the render are returned.
		return drillManager.getDrills(renderID, attribs);
	}

	@Override
	public void insertResource(String identifer, int format) throws CMException{
		// Registers a resource by identifier and format alone, with no render or data.
		resourceManager.insertResource(identifer, format);
	}
	
	@Override
	public void insertExternalResources(List<ResourceRow> list) throws CMException{
		// Inserts every row of the list through the resource manager.
		resourceManager.insertExternalResources(list);
	}

	@Override
	public void updateRenderRow(IRenderRow render)
			throws CMException {
		// Writes the fields of an existing render row back to the database.
		renderManager.updateRenderRow(render); 
	}
	
	@Override
	public void removeResource(int renderID, int pageIndex) throws CMException{
		// Removes the resources of one page index of a render.
		resourceManager.removeResource(renderID, pageIndex);
	}

	@Override
	public List<Device> getDevicesByCamID(String camID) throws CMException {
		// A CAM ID can map to several devices, so a list is returned.
		return deviceManager.getDevicesByCamID(camID);
	}

	@Override
	public Device getDevice(String deviceID, int userID)
			throws CMException {
		return deviceManager.getDevice(deviceID, userID);
	}

	@Override
	public void removeDeviceRegisteredBefore(String pushID, Date date) throws CMException {
		// Removes registrations of the push ID made before the given date.
		deviceManager.removeDeviceRegisteredBefore(pushID, date);
	}

	@Override
	public void setPushID(String deviceID, int userID, String pushID) throws CMException {
		deviceManager.setPushID(deviceID, userID, pushID);
	}

	@Override
	public void deleteExpiredDevices(long expire) throws CMException {
		// The expire value is passed through as a long; its unit is set by the device manager.
		deviceManager.deleteExpiredDevices(expire);
	}

	@Override
	public void updateDevice(String deviceID, int userID, String syncMethod, String pushID) throws CMException {
		deviceManager.updateDevice(deviceID, userID, syncMethod, pushID);
	}
	
	@Override
	public void resetPushIdsForDevice(String deviceID) throws CMException {
		// Clears push IDs for the device ID across every user it is registered with.
		deviceManager.resetPushIdsForDevice(deviceID);
	}

	@Override
	public void insertRenderToGroupMapping(int renderID,
			List<String> listOfGroups) throws CMException {
		// Maps one render to every group in the list.
		renderGroupManager.insertRenderToGroupMapping(renderID, listOfGroups);		
	}

	@Override
	public List<IRenderRow> getRendersForGroup (List<String> listOfGroups) throws CMException {
		// Renders mapped to any of the listed groups, as the render group manager defines the
		// match.
		return renderGroupManager.getRendersForGroup(listOfGroups);
	}

	@Override
	public void deleteRendersForGroups(List<String> listOfGroups)
			throws CMException {
		renderGroupManager.deleteRendersForGroups(listOfGroups);
	}

    @Override
    public boolean isUIThemeResource(String hash) throws CMException {
        // True when the resource manager treats the hash as a UI theme resource.
        return resourceManager.isUIThemeResource(hash);
    }

	@Override
	public LinkedHashMap<String, IRenderRow> getGroupToRenders()
			throws CMException {
		// Keyed by group name; a LinkedHashMap keeps the order the render group manager builds.
		return renderGroupManager.getGroupToRenders();
	}

	@Override
	public void deleteRenderGrouping(int[] ids) throws CMException {
		// Deletes render group mappings by their IDs.
		renderGroupManager.deleteRenderGrouping(ids);
	}

	@Override
	public void updateResourceRenderReferences(int oldRenderID, int newRenderID)
			throws CMException {
		// Moves resource references from the old render ID to the new one, so they follow a
		// replaced render.
		resourceManager.updateResourceRenderReferences(oldRenderID, newRenderID);
		
	}

    @Override
    public IRenderRow [] getRendersBySource(int sourceID) throws CMException {
        // All renders recorded against one source ID.
        return renderManager.getRendersBySource(sourceID);
    }
	

}
