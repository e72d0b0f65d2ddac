/*
 * Wraps another IMobileDatabase and times calls to it. Each database method implemented here
 * forwards to the wrapped instance held in db. Most of them first check a cached level flag for
 * the "Perf.MOB.DB" logger. When that flag is on, they build a text description of their
 * arguments, start a PerfTimer through PerfLoggerUtil, call the delegate inside try, and stop the
 * timer in finally. The level flags are static and read from PerfLoggerFactory once, when the
 * class is initialised, so every instance shares them. The PerfLogger is made in the constructor
 * from the wrapped object's class, and results and exceptions from the delegate come back to the
 * caller unchanged.
 */
package com.norbevia.mobile.server.perflog;

import com.norbevia.mobile.c8.perflog.PerfLoggerConstants;
import com.norbevia.mobile.c8.perflog.PerfLoggerFactory;
import com.norbevia.mobile.c8.perflog.PerfLoggerUtil;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.DrillRow;
import com.norbevia.mobile.database.HistoryObject;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.ISyncDatabase;
import com.norbevia.mobile.database.PortalItemRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.database.RenderStatus;
import com.norbevia.mobile.database.ResourceRow;
import com.norbevia.mobile.database.TempStorageObject;
import com.norbevia.mobile.model.data.Device;
import com.norbevia.mobile.model.data.SavedOutputType;
import com.norbevia.mobile.model.data.User;
import com.norbevia.pogo.util.PerfLogger;
import com.norbevia.pogo.util.PerfTimer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Implements PerfLoggerConstants so that the level identifiers fatal, error, warn, info and debug
 * can be used unqualified. They appear both in the flag initialisers and in the startTimer calls
 * below, because no static import supplies them.
 */
public class TimedMobileDatabase implements IMobileDatabase, PerfLoggerConstants {

	/**
	 * This one name is used both by the enabled checks and by getPerfLogger. The flags therefore
	 * answer for the same logger that records the timings.
	 */
	static private final String loggerName = "Perf.MOB.DB";

	/**
	 * Each flag is evaluated once in the static initialiser. A level enabled or disabled for this
	 * logger later has no effect on the wrapper for the life of the class. infoEnabled gates
	 * almost every timed method, warnEnabled gates one insertResource overload, and fatalEnabled
	 * is what isLoggerEnabled reports.
	 */
	static boolean fatalEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(fatal, loggerName);
	static boolean errorEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(error, loggerName);
	static boolean warnEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(warn,  loggerName);
	static boolean infoEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(info,  loggerName);
	static boolean debugEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(debug, loggerName);

	/**
	 * Answers from the cached fatal-level flag alone. It says nothing directly about whether the
	 * info-level timing used by most methods here is active.
	 */
	public static boolean isLoggerEnabled() {
		return fatalEnabled;
	}

	/**
	 * Wrapped database that receives every forwarded call. It is set in the constructor and must
	 * be non-null, because getPerfLogger calls getClass on it during construction.
	 */
	IMobileDatabase db;
	/**
	 * Logger that is handed every started timer and stops it again; it is created from the
	 * delegate's class, not from this wrapper's class.
	 */
	PerfLogger perfLogger;
	
	/**
	 * db is assigned before getPerfLogger is called because that method reads it. With the two
	 * lines reversed, getPerfLogger would call getClass on a null field and construction would
	 * fail.
	 */
	public TimedMobileDatabase(IMobileDatabase db) {
		this.db = db;
		this.perfLogger = getPerfLogger();
	}

	/**
	 * Protected so that a subclass can supply another logger. Because it runs from this
	 * constructor, an override executes before the subclass's own field initialisers. At that
	 * point the override can rely only on db.
	 */
	protected PerfLogger getPerfLogger() {
		return PerfLoggerFactory.getInstance().makeLogger(loggerName, db.getClass());
	}
	
	/**
	 * Fixes the logger argument to this instance's perfLogger. Callers pass a level, an indent
	 * string (six spaces for the info calls, four for the warn call), the method name and the
	 * argument description. Each returned timer must reach perfLogger.stopTimer, which the callers
	 * ensure with finally.
	 */
	private PerfTimer startTimer(PerfLogger.Level level, String indent, String method, String descriptionBase) {
		return PerfLoggerUtil.startTimer(perfLogger, level, indent, method, descriptionBase);
	}

	public ResourceRow[] getResourceList(int renderID, int[] formats) throws CMException {
		// Pattern shared by the timed methods. The description is built only when info is on, so
		// the direct branch pays for no string concatenation. The delegate runs inside try so that
		// finally stops the timer whether the call returns or throws.
		if (infoEnabled) {
			// formats is an int array concatenated as an object. The text shows its type and
			// identity hash rather than the format values.
			PerfTimer timer = startTimer(info, "      ", "getResourceList", "renderID: " + renderID + ", formats: " + formats);
			// A return inside try still runs the finally block before the value leaves the method.
			// The measured span is therefore exactly the delegate call.
			try { return db.getResourceList(renderID, formats); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getResourceList(renderID, formats);
	}

	public boolean blobExists(String hash) throws CMException {
		if (infoEnabled) {
			// The hash is concatenated as it is, so a null hash appears as the text "null" and is
			// still forwarded to the delegate.
			PerfTimer timer = startTimer(info, "      ", "blobExists", "hash: " + hash);
			try { return db.blobExists(hash); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.blobExists(hash);
	}

	/**
	 * Keeps the delegate's count in a local so that both branches share one return. If the
	 * delegate throws, finally stops the timer and the exception skips the return entirely.
	 */
	public int insertBlob(String hash, byte[] blob, int renderID, StringBuilder detailsLog, Connection connection) throws CMException {
		int recordCount = 0;
		if (infoEnabled) {
			// Reading blob.length makes a null blob throw before the timer starts, but only on
			// this timed branch; the direct branch passes null through. detailsLog and connection
			// are forwarded without being described.
			PerfTimer timer = startTimer(info, "      ", "insertBlob", "hash: " + hash + ", blob length: " + blob.length);
			try { recordCount = db.insertBlob(hash, blob, renderID, detailsLog, connection); }
			finally { perfLogger.stopTimer(timer); }
		} else
			recordCount = db.insertBlob(hash, blob, renderID, detailsLog, connection);

		return recordCount;
	}
	
	/**
	 * The detailsLog builder is handed to the delegate as the same object and is left out of the
	 * description, so whatever the delegate appends stays visible to the caller.
	 */
	public void deleteBlob(String hash, StringBuilder detailsLog) throws CMException {
		if (infoEnabled) {
			PerfTimer timer = startTimer(info, "      ", "deleteBlob", "hash: " + hash);
			try { db.deleteBlob(hash, detailsLog); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.deleteBlob(hash, detailsLog);
	}
	
	/**
	 * Shares the name getBlob with the int overload. In the timing log, only the "hash:" versus
	 * "userID:" prefix tells the two apart.
	 */
	public byte[] getBlob(String hash) throws CMException {
		if (infoEnabled) {
			PerfTimer timer = startTimer(info, "      ", "getBlob", "hash: " + hash);
			try { return db.getBlob(hash); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getBlob(hash);
	}
	
	/**
	 * Per-user overload of insertBlob. Like the hash overload, it reads blob.length for the
	 * description, so a null blob fails only when info timing is on.
	 */
	public void insertBlob(int userID, byte[] blob) throws CMException {
		if (infoEnabled) {
			PerfTimer timer = startTimer(info, "      ", "insertBlob", "userID: " + userID + ", blob lenght: " + blob.length);
			try { db.insertBlob(userID, blob); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.insertBlob(userID, blob);
	}
	
	/**
	 * User-keyed read. The description carries only the userID, and the returned array is passed
	 * back without being copied by this wrapper.
	 */
	public byte[] getBlob(int userID) throws CMException {
		if (infoEnabled) {
			PerfTimer timer = startTimer(info, "      ", "getBlob", "userID: " + userID);
			try { return db.getBlob(userID); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getBlob(userID);
	}
	
	/**
	 * Takes no detailsLog, unlike deleteBlob(String, StringBuilder), so only the id reaches the
	 * delegate.
	 */
	public void deleteBlob(int userID) throws CMException {
		if (infoEnabled) {
			PerfTimer timer = startTimer(info, "      ", "deleteBlob", "userID: " + userID);
			try { db.deleteBlob(userID); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.deleteBlob(userID);
	}
	
	/**
	 * maxAgeDays is logged and forwarded as given. Zero or negative values are not checked here.
	 */
	public void flushOldRenders(int maxAgeDays) throws CMException {
		if (infoEnabled) {
			PerfTimer timer = startTimer(info, "      ", "flushOldRenders", "maxAgeDays: " + maxAgeDays);
			try { db.flushOldRenders(maxAgeDays); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.flushOldRenders(maxAgeDays);
	}

	/**
	 * Calls getPath and getId to build the description. When info is on, a null tempStorage
	 * therefore throws before the delegate is reached, while the direct branch forwards it.
	 */
	public void updateTempStorage(TempStorageObject tempStorage) throws CMException {
		if (infoEnabled) {
			PerfTimer timer = startTimer(info, "      ", "updateTempStorage", "TempStorageObject: " + tempStorage.getPath() + ", ID: " + tempStorage.getId());
			try { db.updateTempStorage(tempStorage); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.updateTempStorage(tempStorage);
	}

	public void removeAllTempStorage() throws CMException {
		if (infoEnabled) {
			// No arguments, so the description is the empty string and the log line is identified
			// by the method name alone.
			PerfTimer timer = startTimer(info, "      ", "removeAllTempStorage", "");
			try { db.removeAllTempStorage(); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.removeAllTempStorage();
	}

	/**
	 * Returns the delegate's array as received; the wrapper neither copies nor inspects it.
	 */
	public String[] getUnusedBlobs() throws CMException {
		if (infoEnabled) {
			PerfTimer timer = startTimer(info, "      ", "getUnusedBlobs", "");
			try { return db.getUnusedBlobs(); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getUnusedBlobs();
	}
	
	/**
	 * Timed as a single call, so the log shows the total time of the delegate's deletion rather
	 * than one entry per blob.
	 */
	public void deleteUnusedBlobs() throws CMException {
		if (infoEnabled) {
			PerfTimer timer = startTimer(info, "      ", "deleteUnusedBlobs", "");
			try { db.deleteUnusedBlobs(); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.deleteUnusedBlobs();
	}
	
	/**
	 * Example: renderID 4, path "a.png", hash "h", a 10-byte blob, format 2, height 30 and width
	 * 40 give "renderID: 4, path: a.png, hash: h, blob length: 10, format: 2, height: 30, width:
	 * 40". blob.length makes a null blob fail on the timed branch only.
	 */
	public void insertResource(int renderID, String path, String hash, byte[] blob, int format, int height, int width) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "renderID: " + renderID + ", path: " + path + ", hash: " + hash + ", blob length: " + blob.length + ", format: " + format + ", height: " + height + ", width: " + width;
			PerfTimer timer = startTimer(info, "      ", "insertResource", descriptionBase);
			try { db.insertResource(renderID, path, hash, blob, format, height, width); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.insertResource(renderID, path, hash, blob, format, height, width);
	}

	/**
	 * Extends the seven-argument description with blobID, objectIndex and pageIndex. Both
	 * blob-taking overloads log under the name insertResource, so the field list is what
	 * distinguishes their lines.
	 */
	public void insertResource(int renderID, String path, String hash, byte[] blob, int format, int height, int width, int blobID, int objectIndex, int pageIndex) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "renderID: " + renderID + ", path: " + path + ", hash: " + hash + ", blob length: " + blob.length + ", format: " + format + ", height: " + height + ", width: " + width + ", blobID: " + blobID + ", objectIndex: " + objectIndex + ", pageIndex: " + pageIndex;
			PerfTimer timer = startTimer(info, "      ", "insertResource", descriptionBase);
			try { db.insertResource(renderID, path, hash, blob, format, height, width, blobID, objectIndex, pageIndex); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.insertResource(renderID, path, hash, blob, format, height, width, blobID, objectIndex, pageIndex);
	}

	/**
	 * The description carries only the hash; format is forwarded but not logged.
	 */
	public void insertResource(String hash, int format) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "hash: " + hash;
			PerfTimer timer = startTimer(info, "      ", "insertResource", descriptionBase);
			try { db.insertResource(hash, format); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.insertResource(hash, format);
	}

	/**
	 * Logs both the hash and the userID, since the delegate's answer depends on the pair.
	 */
	public boolean resourceHashIsInUsersInbox(String hash, int userID) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "hash: " + hash + ", userID: " + userID;
			PerfTimer timer = startTimer(info, "      ", "resourceHashIsInUsersInbox", descriptionBase);
			try { return db.resourceHashIsInUsersInbox(hash, userID); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.resourceHashIsInUsersInbox(hash, userID);
	}

	public ResourceRow getResource(int renderID, int blobID, int format, int objectIndex, int page) throws CMException {
		if (infoEnabled) {
			// For renderID 12, blobID 3, format 1, objectIndex 0 and page 2, the text reads
			// "renderID: 12, blobID: 3, format: 1, objectIndex: 0, page: 2".
			String resultBase = "renderID: " + renderID + ", blobID: " + blobID + ", format: " + format + ", objectIndex: " + objectIndex + ", page: " + page;
			PerfTimer timer = startTimer(info, "      ", "getResource", resultBase);
			try { return db.getResource(renderID, blobID, format, objectIndex, page); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getResource(renderID, blobID, format, objectIndex, page);
	}

	/**
	 * Unlike the other methods, this one declares SQLException, which passes through the finally
	 * block untouched. The ResultSet is described through its toString, and reading from it is
	 * left wholly to the delegate.
	 */
	public byte[] getBlobBytes(ResultSet resultSet, int column) throws SQLException {
		if (infoEnabled) {
			String resultBase = "rs: " + resultSet + ", column: " + column;
			PerfTimer timer = startTimer(info, "      ", "getBlobBytes", resultBase);
			try { return db.getBlobBytes(resultSet, column); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getBlobBytes(resultSet, column);
	}

	/**
	 * Takes an int path, unlike the String path of findTempStorageByPath and createTempStorage.
	 * The value is logged and forwarded as an int.
	 */
	public boolean tempStoragePathExists(int path) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "path: " + path;
			PerfTimer timer = startTimer(info, "      ", "tempStoragePathExists", descriptionBase);
			try { return db.tempStoragePathExists(path); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.tempStoragePathExists(path);
	}

	/**
	 * Hash-keyed overload. It shares its log name with the five-key overload below, so only the
	 * field list separates the two.
	 */
	public byte[] getResourceBytes(String hash) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "hash: " + hash;
			PerfTimer timer = startTimer(info, "      ", "getResourceBytes", descriptionBase);
			try { return db.getResourceBytes(hash); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getResourceBytes(hash);
	}

	/**
	 * Uses the same five keys and description layout as getResource. Timings for the row lookup
	 * and the byte lookup can therefore be compared entry for entry.
	 */
	public byte[] getResourceBytes(int renderID, int blobID, int format, int objectIndex, int page) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "renderID: " + renderID + ", blobID: " + blobID + ", format: " + format + ", objectIndex: " + objectIndex + ", page: " + page;
			PerfTimer timer = startTimer(info, "      ", "getResourceBytes", descriptionBase);
			try { return db.getResourceBytes(renderID, blobID, format, objectIndex, page); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getResourceBytes(renderID, blobID, format, objectIndex, page);
	}

	/**
	 * The int result passes straight through; the wrapper applies no default or range check.
	 */
	public int getMaxBlobID(int renderID) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "renderID: " + renderID;
			PerfTimer timer = startTimer(info, "      ", "getMaxBlobID", descriptionBase);
			try { return db.getMaxBlobID(renderID); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getMaxBlobID(renderID);
	}

	public int getRenderSize(int renderID) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "renderID: " + renderID;
			PerfTimer timer = startTimer(info, "      ", "getRenderSize", descriptionBase);
			try { return db.getRenderSize(renderID); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getRenderSize(renderID);
	}

	/**
	 * The description joins hash and userID with a space and no comma, e.g. "hash: h userID: 9".
	 * This differs from the comma-separated lists elsewhere, so a log search by separator must
	 * allow for it.
	 */
	public int blobRecordCount(String hash, int userID,
			StringBuilder detailsLog) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "hash: " + hash + " userID: " + userID;
			PerfTimer timer = startTimer(info, "      ", "blobRecordCount", descriptionBase);
			try { return db.blobRecordCount(hash, userID, detailsLog); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.blobRecordCount(hash, userID, detailsLog);
	}

	public void removeResource(int renderID, int pageIndex) throws CMException {
		if (infoEnabled) {
			// The labels are "render:" and "page index:" rather than the parameter names, so a log
			// search for "renderID" does not match these lines.
			String descriptionBase = "render: " + renderID + ", page index: " + pageIndex;
			PerfTimer timer = startTimer(info, "      ", "removeResource", descriptionBase);
			try { db.removeResource(renderID, pageIndex); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.removeResource(renderID, pageIndex);
	}
	
	/**
	 * A single timed call covers all of the user's favourites. Nothing about how many were removed
	 * is returned or logged.
	 */
	public void deleteFavourites(int userId) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "userId: " + userId;
			PerfTimer timer = startTimer(info, "      ", "deleteFavourites", descriptionBase);
			try { db.deleteFavourites(userId); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.deleteFavourites(userId);
	}

	/**
	 * The returned array comes from the delegate unchanged; an empty result is timed the same way
	 * as a full one.
	 */
	public PortalItemRow[] listFavourites(int userId) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "userId: " + userId;
			PerfTimer timer = startTimer(info, "      ", "listFavourites", descriptionBase);
			try { return db.listFavourites(userId); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.listFavourites(userId);
	}

	/**
	 * The id overload and the three-string overload below both log as getPortalItem. Only the
	 * "portalItemID:" prefix marks this one.
	 */
	public PortalItemRow getPortalItem(int portalItemID) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "portalItemID: " + portalItemID;
			PerfTimer timer = startTimer(info, "      ", "getPortalItem", descriptionBase);
			try { return db.getPortalItem(portalItemID); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getPortalItem(portalItemID);
	}

	public PortalItemRow getPortalItem(String storeID, String cmPath, String sourcePath) throws CMException {
		if (infoEnabled) {
			// All three keys are shown. A null key prints as "null" and is still forwarded, so
			// lookups on partial keys remain visible in the log.
			String descriptionBase = "storeID: " + storeID + ", cmPath: " + cmPath + ", sourcePath: " + sourcePath;
			PerfTimer timer = startTimer(info, "      ", "getPortalItem", descriptionBase);
			try { return db.getPortalItem(storeID, cmPath, sourcePath); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getPortalItem(storeID, cmPath, sourcePath);
	}

	/**
	 * Only the storeID is described; the label String returned by the delegate is not logged.
	 */
	public String getPortalItemLabel(String storeID) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "storeID: " + storeID;
			PerfTimer timer = startTimer(info, "      ", "getPortalItemLabel", descriptionBase);
			try { return db.getPortalItemLabel(storeID); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getPortalItemLabel(storeID);
	}

	/**
	 * The raw List type means no element type is checked at this layer; the list is returned
	 * exactly as the delegate built it.
	 */
	public List listAllUsers() throws CMException {
		if (infoEnabled) {
			PerfTimer timer = startTimer(info, "      ", "listAllUsers", "");
			try { return db.listAllUsers(); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.listAllUsers();
	}

	/**
	 * number is logged and forwarded without a bounds check; any limit on the result size comes
	 * from the delegate.
	 */
	public HistoryObject[] getMostRecentViewedByUser(int userID, int number) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "userID: " + userID + ", number: " + number;
			PerfTimer timer = startTimer(info, "      ", "getMostRecentViewedByUser", descriptionBase);
			try { return db.getMostRecentViewedByUser(userID, number); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getMostRecentViewedByUser(userID, number);
	}

	/**
	 * The id is forwarded unchanged; deleting a portal item is timed as one call regardless of
	 * what the delegate removes with it.
	 */
	public void deletePortalItem(int id) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "id: " + id;
			PerfTimer timer = startTimer(info, "      ", "deletePortalItem", descriptionBase);
			try { db.deletePortalItem(id); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.deletePortalItem(id);
	}

	/**
	 * Both the user and the item type are logged, because the returned id depends on the pair.
	 */
	public int getPortalItemID(int userId, int userPortalItemType) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "userId: " + userId + ", userPortalItemType: " + userPortalItemType;
			PerfTimer timer = startTimer(info, "      ", "getPortalItemID", descriptionBase);
			try { return db.getPortalItemID(userId, userPortalItemType); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getPortalItemID(userId, userPortalItemType);
	}

	public void deleteFavourite(int userId, PortalItemRow portalItem) throws CMException {
		if (infoEnabled) {
			// portalItem.getLabel() is read to build the description, so a null portalItem throws
			// before the delegate runs, but only on the timed branch.
			String descriptionBase = "userId: " + userId + ", pi: " + portalItem.getLabel();
			PerfTimer timer = startTimer(info, "      ", "deleteFavourite", descriptionBase);
			try { db.deleteFavourite(userId, portalItem); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.deleteFavourite(userId, portalItem);
	}

	public PortalItemRow addFavourite(int userId, C8.PortalItem item) throws CMException {
		if (infoEnabled) {
			// Uses sourcePath when it is not null and storeID otherwise. For example, sourcePath
			// null, storeID "s1" and userId 5 give "user: 5, item: s1". A null item throws here
			// when its fields are read.
			String descriptionBase = "user: " + userId + ", item: " + (item.sourcePath != null ? item.sourcePath : item.storeID);
			PerfTimer timer = startTimer(info, "      ", "addFavourite", descriptionBase);
			try { return db.addFavourite(userId, item); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.addFavourite(userId, item);
	}

	public void setKey(String deviceId, int userId, String keyType, byte[] key) throws CMException {
		if (infoEnabled) {
			// The description holds the key's length rather than its bytes, and omits deviceId.
			// key.length makes a null key throw on the timed branch only.
			String descriptionBase = "userId: " + userId + ", keyType: " + keyType + ", key length: " + key.length;
			PerfTimer timer = startTimer(info, "      ", "setKey", descriptionBase);
			try { db.setKey(deviceId, userId, keyType, key); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.setKey(deviceId, userId, keyType, key);
	}

	public void setLastSynced(String deviceId, int userId, Date syncTime) throws CMException {
		if (infoEnabled) {
			// deviceId is forwarded but not logged, and the Date is printed through its toString.
			String descriptionBase = "userID: " + userId + ", syncTime: " + syncTime;
			PerfTimer timer = startTimer(info, "      ", "setLastSynced", descriptionBase);
			try { db.setLastSynced(deviceId, userId, syncTime); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.setLastSynced(deviceId, userId, syncTime);
	}

	public void setPushID(String deviceId, int userId, String pushID) throws CMException {
		if (infoEnabled) {
			// All three arguments appear in the description; a null pushID prints as "null" and is
			// forwarded unchanged.
			String descriptionBase = "deviceID: " + deviceId + ", userID: " + userId + ", pushID: " + pushID;
			PerfTimer timer = startTimer(info, "      ", "setPushID", descriptionBase);
			try { db.setPushID(deviceId, userId, pushID); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.setPushID(deviceId, userId, pushID);
	}

	public void setSyncMethod(String deviceId, int userId, String syncMethod) throws CMException {
		if (infoEnabled) {
			// Same layout as setPushID, with the method string as the third field.
			String descriptionBase = "deviceId: " + deviceId + ", userID: " + userId + ", syncMethod: " + syncMethod;
			PerfTimer timer = startTimer(info, "      ", "setSyncMethod", descriptionBase);
			try { db.setSyncMethod(deviceId, userId, syncMethod); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.setSyncMethod(deviceId, userId, syncMethod);
	}

	/**
	 * The int parameter is named id but appears under the label "userID:" in the description.
	 */
	public void setUniqueUserId(int id, String uniqueUserId) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "userID: " + id + ", uniqueUserId: " + uniqueUserId;
			PerfTimer timer = startTimer(info, "      ", "setUniqueUserId", descriptionBase);
			try {db.setUniqueUserId(id, uniqueUserId);}
			finally { perfLogger.stopTimer(timer); }
		} else
			db.setUniqueUserId(id, uniqueUserId);
	}

	public void insertDrill(int sourceRenderID, int targetRenderID, String drillContext, int drillType) throws CMException {
		if (infoEnabled) {
			// Both render ids, the context string and the type are logged, so each drill link can
			// be traced from the log.
			String descriptionBase = "sourceRenderID: " + sourceRenderID + ", targetRenderID: " + targetRenderID + ", drillContext: " + drillContext + ", drillType: " + drillType;
			PerfTimer timer = startTimer(info, "      ", "insertDrill", descriptionBase);
			try { db.insertDrill(sourceRenderID, targetRenderID, drillContext, drillType); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.insertDrill(sourceRenderID, targetRenderID, drillContext, drillType);
	}

	/**
	 * Returns a single DrillRow for the source-and-type pair exactly as the delegate produced it.
	 */
	public DrillRow getDrills(int sourceRenderID, int drillType) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "sourceRenderID: " + sourceRenderID + ", drillType: " + drillType;
			PerfTimer timer = startTimer(info, "      ", "getDrills", descriptionBase);
			try { return db.getDrills(sourceRenderID, drillType); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getDrills(sourceRenderID, drillType);
	}

	public HistoryObject[] queryHistoryByUser(int userID, int[] eventID, int start, int end) throws CMException {
		if (infoEnabled) {
			// eventID is an int array, so its concatenation shows type and identity hash rather
			// than the event ids. start and end are logged as given.
			String descriptionBase = "userID: " + userID + ", eventID: " + eventID + ", start: " + start + ", end: " + end;
			PerfTimer timer = startTimer(info, "      ", "queryHistoryByUser", descriptionBase);
			try { return db.queryHistoryByUser(userID, eventID, start, end); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.queryHistoryByUser(userID, eventID, start, end);
	}

	public HistoryObject createHistory(int[] userID, int eventID, java.util.Date timeStamp, String argumentws, int[] renderID) throws CMException {
		if (infoEnabled) {
			// Both userID and renderID are arrays and print as identity strings. The argument
			// string is logged under the parameter's own name.
			String descriptionBase = "userID: " + userID + ", eventID: " + eventID + ", timeStamp: " + timeStamp + ", argumentws: " + argumentws + ", renderID: " + renderID;
			PerfTimer timer = startTimer(info, "      ", "createHistory", descriptionBase);
			try { return db.createHistory(userID, eventID, timeStamp, argumentws, renderID); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.createHistory(userID, eventID, timeStamp, argumentws, renderID);
	}

	public void removeHistoryBefore(Date modified) throws CMException {
		if (infoEnabled) {
			// The cutoff Date is logged under the label "modified:".
			String descriptionBase = "modified: " + modified;
			PerfTimer timer = startTimer(info, "      ", "removeHistoryBefore", descriptionBase);
			try { db.removeHistoryBefore(modified); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.removeHistoryBefore(modified);
	}

	public Device addDevice(String udid, int userid, String pushID, String syncType) throws CMException {
		if (infoEnabled) {
			// Logs the user and device id only. pushID and syncType go to the delegate without
			// appearing in the description.
			String descriptionBase = "userID: " + userid + ", deviceID: " + udid;
			PerfTimer timer = startTimer(info, "      ", "addDevice", descriptionBase);
			try { return db.addDevice(udid, userid, pushID, syncType); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.addDevice(udid, userid, pushID, syncType);
	}

	/**
	 * Looks a device up by the device-and-user pair; a missing device comes back as whatever the
	 * delegate returns.
	 */
	public Device getDevice(String udid, int userid) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "userID: " + userid + ", deviceID: " + udid;
			PerfTimer timer = startTimer(info, "      ", "getDevice", descriptionBase);
			try { return db.getDevice(udid, userid); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getDevice(udid, userid);
	}

	/**
	 * Parameter order is udid, userid, syncType, pushID, and the delegate is called in that same
	 * order. addDevice takes pushID before syncType, so the two methods are not interchangeable by
	 * position. The log labels syncType as "syncMethod:".
	 */
	public void updateDevice(String udid, int userid, String syncType, String pushID) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "deviceID: " + udid + ", userID: " + userid + ", syncMethod: " + syncType + ", pushID: " + pushID;
			PerfTimer timer = startTimer(info, "      ", "updateDevice", descriptionBase);
			try { db.updateDevice(udid, userid, syncType, pushID); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.updateDevice(udid, userid, syncType, pushID);
		
	}

	public void resetPushIdsForDevice(String uniqueDeviceId) throws CMException {
		if (infoEnabled) {
			// Keyed by device id alone, so one call covers every user registered on that device as
			// far as this wrapper is concerned.
			String descriptionBase = "deviceID: " + uniqueDeviceId;
			PerfTimer timer = startTimer(info, "      ", "resetPushIdsForDevice", descriptionBase);
			try { db.resetPushIdsForDevice(uniqueDeviceId); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.resetPushIdsForDevice(uniqueDeviceId);
	}

	public List<Device> getDevicesByCamID(String camID) throws CMException {
		if (infoEnabled) {
			// The returned generic List is passed back unchanged.
			String descriptionBase = "camID: " + camID;
			PerfTimer timer = startTimer(info, "      ", "getDevicesByCamID", descriptionBase);
			try { return db.getDevicesByCamID(camID); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getDevicesByCamID(camID);
	}

	public void deleteExpiredDevices(long expiryAgeInDays) throws CMException {
		if (infoEnabled) {
			// Takes a long day count, unlike the int maxAgeDays of flushOldRenders and
			// getExpiredRenders.
			String descriptionBase = "expiryAgeInDays: " + expiryAgeInDays;
			PerfTimer timer = startTimer(info, "      ", "deleteExpiredDevices", descriptionBase);
			try { db.deleteExpiredDevices(expiryAgeInDays); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.deleteExpiredDevices(expiryAgeInDays);
	}

	public void removeDeviceRegisteredBefore(String pushID, Date date) throws CMException {
		if (infoEnabled) {
			// Both the pushID and the cutoff Date are logged and forwarded in the order they
			// arrive.
			String descriptionBase = "pushID: " + pushID + ", date: " + date;
			PerfTimer timer = startTimer(info, "      ", "removeDeviceRegisteredBefore", descriptionBase);
			try { db.removeDeviceRegisteredBefore(pushID, date); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.removeDeviceRegisteredBefore(pushID, date);
	}

	/**
	 * Argument order is device, then user, matching setLastSynced. The description lists the user
	 * first.
	 */
	public Date getLastSynced(String uniqueDeviceId, int userId)
			throws CMException {
		if (infoEnabled) {
			String descriptionBase = "userID: " + userId + ", deviceID: " + uniqueDeviceId;
			PerfTimer timer = startTimer(info, "      ", "getLastSynced", descriptionBase);
			try { return  db.getLastSynced(uniqueDeviceId, userId); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return  db.getLastSynced(uniqueDeviceId, userId);
		
	}
	
	/**
	 * Create a temp storage entry in the database.
	 */
	public TempStorageObject createTempStorage() throws CMException {
		// Description is empty. This no-argument overload and the path overload log under the same
		// name, so only an empty versus non-empty description separates them.
		if (infoEnabled) {
			PerfTimer timer = startTimer(info, "      ", "createTempStorage", "");
			try { return db.createTempStorage(); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.createTempStorage();
	}

	/**
	 * Create a temp storage entry in the database with a path to a temp file on disk.
	 */
	public TempStorageObject createTempStorage(String path, boolean overwrite) throws CMException {
		if (infoEnabled) {
			// overwrite is forwarded unchanged; the wrapper does not check whether path already
			// exists.
			String descriptionBase = "path: " + path + ", overwrite: " + overwrite;
			PerfTimer timer = startTimer(info, "      ", "createTempStorage", descriptionBase);
			try { return db.createTempStorage(path, overwrite); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.createTempStorage(path, overwrite);
	}

	public void removeTempStorage(TempStorageObject tempStorage) throws CMException {
		if (infoEnabled) {
			// Builds the same text as updateTempStorage, so entries for both methods can be
			// matched by path and ID. A null tempStorage throws on the timed branch.
			String descriptionBase = "TempStorageObject: " + tempStorage.getPath() + ", ID: " + tempStorage.getId();
			PerfTimer timer = startTimer(info, "      ", "removeTempStorage", descriptionBase);
			try { db.removeTempStorage(tempStorage); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.removeTempStorage(tempStorage);
	}

	public void removeTempStorageModifiedBefore(Date time) throws CMException {
		if (infoEnabled) {
			// The Date is logged under "modified:", the same label removeHistoryBefore uses for
			// its cutoff.
			String descriptionBase = "modified: " + time;
			PerfTimer timer = startTimer(info, "      ", "removeTempStorageModifiedBefore", descriptionBase);
			try { db.removeTempStorageModifiedBefore(time); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.removeTempStorageModifiedBefore(time);
	}

	public ResourceRow getResource(String hash) throws CMException {
		if (infoEnabled) {
			// Hash-keyed getResource. It shares its log name with the five-key overload and the
			// two untimed overloads further down.
			String descriptionBase = "hash: " + hash;
			PerfTimer timer = startTimer(info, "      ", "getResource", descriptionBase);
			try { return db.getResource(hash); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getResource(hash);
	}

	/**
	 * Standard search for a Temp Storage by ID
	 */
	public TempStorageObject findTempStorageById(int id) throws CMException {
		// The id is logged and forwarded; a lookup that finds nothing is timed the same way as one
		// that succeeds.
		if (infoEnabled) {
			String descriptionBase = "id: " + id;
			PerfTimer timer = startTimer(info, "      ", "findTempStorageById", descriptionBase);
			try { return db.findTempStorageById(id); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.findTempStorageById(id);
	}

	/**
	 * Standard search for a Temp Storage by temp file path.
	 */
	public TempStorageObject findTempStorageByPath(final String path) throws CMException {
		// final on the parameter only prevents reassignment inside this method; it has no effect
		// on callers.
		if (infoEnabled) {
			String descriptionBase = "path: " + path;
			PerfTimer timer = startTimer(info, "      ", "findTempStorageByPath", descriptionBase);
			try { return db.findTempStorageByPath(path); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.findTempStorageByPath(path);
	}

	/**
	 * List all the paths in temp storage.
	 */
	public String[] findAllTempStoragePaths() throws CMException {
		// No arguments. The returned array comes straight from the delegate.
		if (infoEnabled) {
			PerfTimer timer = startTimer(info, "      ", "findAllTempStoragePaths", "");
			try { return db.findAllTempStoragePaths(); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.findAllTempStoragePaths();
	}
	
	/**
	 * The String overload is logged with "searchPath:" and the int overload below with "id:"; both
	 * use the name getUser.
	 */
	public User getUser(String searchPath) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "searchPath: " + searchPath;
			PerfTimer timer = startTimer(info, "      ", "getUser", descriptionBase);
			try { return db.getUser(searchPath); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getUser(searchPath);
	}

	public User getUser(int id) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "id: " + id;
			PerfTimer timer = startTimer(info, "      ", "getUser", descriptionBase);
			try { return db.getUser(id); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getUser(id);
	}

	/**
	 * Single-argument addUser. The overload below also logs uniqueUserId, so the field count tells
	 * the two apart.
	 */
	public User addUser(String searchPath) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "searchPath: " + searchPath;
			PerfTimer timer = startTimer(info, "      ", "addUser", descriptionBase);
			try { return db.addUser(searchPath); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.addUser(searchPath);
	}

	public User addUser(String searchPath, String uniqueUserId) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "searchPath: " + searchPath + ", uniqueUserId: " + uniqueUserId;
			PerfTimer timer = startTimer(info, "      ", "addUser", descriptionBase);
			try { return db.addUser(searchPath, uniqueUserId); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.addUser(searchPath, uniqueUserId);
	}

	public IRenderRow[] browseRenders(int userID, boolean latestVersionsOnly, List<Integer> withOutputFormats) throws CMException {
		if (infoEnabled) {
			// withOutputFormats is passed to the delegate but left out of the description.
			String descriptionBase = "userID: " + userID + ", latestVersionsOnly: " + latestVersionsOnly;
			PerfTimer timer = startTimer(info, "      ", "browseRenders", descriptionBase);
			try { return db.browseRenders(userID, latestVersionsOnly, withOutputFormats); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.browseRenders(userID, latestVersionsOnly, withOutputFormats);
	}

	public String getLastUpdated(int userId) throws CMException {
		if (infoEnabled) {
			// Returns the delegate's String unchanged; its format is not interpreted here.
			String descriptionBase = "userID: " + userId;
			PerfTimer timer = startTimer(info, "      ", "getLastUpdated", descriptionBase);
			try { return db.getLastUpdated(userId); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getLastUpdated(userId);
	}

	public List<IRenderRow> getPreviousRenders(String cmPath, int userId, int sourceCode, String drillParams, String burstKey, SavedOutputType savedOutputType, List<Integer> withOutputFormats) throws CMException {
		if (infoEnabled) {
			// savedOutputType.getType() is called while building the description, so a null
			// savedOutputType throws on the timed branch only. burstKey and withOutputFormats are
			// not logged.
			String descriptionBase = "cmPath: " + cmPath + ", userId: " + userId + ", sourceCode: " + sourceCode + ", drillParams: " + drillParams + ", savedOutputType: " + savedOutputType.getType();
			PerfTimer timer = startTimer(info, "      ", "getPreviousRenders", descriptionBase);
			try { return db.getPreviousRenders(cmPath, userId, sourceCode, drillParams, burstKey, savedOutputType, withOutputFormats); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getPreviousRenders(cmPath, userId, sourceCode, drillParams, burstKey, savedOutputType, withOutputFormats);
	}

	public IRenderRow getDashboard(int userID) throws CMException {
		if (infoEnabled) {
			// getDashboard and getDashboardID below log the same userID text; only the method name
			// differs.
			String descriptionBase = "userID: " + userID;
			PerfTimer timer = startTimer(info, "      ", "getDashboard", descriptionBase);
			try { return db.getDashboard(userID); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getDashboard(userID);
	}

	public int getDashboardID(int userID) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "userID: " + userID;
			PerfTimer timer = startTimer(info, "      ", "getDashboardID", descriptionBase);
			try { return db.getDashboardID(userID); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getDashboardID(userID);
	}

	public IRenderRow getLatestDrillTargetRender(int userID, String storeID, String drillParams) throws CMException {
		if (infoEnabled) {
			// All three keys are logged; drillParams is printed as the raw string it arrives as.
			String descriptionBase = "userID: " + userID + ", storeID: " + storeID + ", drillParams: " + drillParams;
			PerfTimer timer = startTimer(info, "      ", "getLatestDrillTargetRender", descriptionBase);
			try { return db.getLatestDrillTargetRender(userID, storeID, drillParams); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getLatestDrillTargetRender(userID, storeID, drillParams);
	}

	public int insertPortalItem(String label, String storeID, String cmPath, String sourcePath, String description, int portalItemType) throws CMException {
		if (infoEnabled) {
			// Every argument appears in the description. The int id returned by the delegate is
			// passed back but not logged.
			String descriptionBase = "label: " + label + ", storeID: " + storeID + ", cmPath: " + cmPath + ", sourcePath: " + sourcePath + ", description: " + description + ", portalItemType: " + portalItemType;
			PerfTimer timer = startTimer(info, "      ", "insertPortalItem", descriptionBase);
			try { return db.insertPortalItem(label, storeID, cmPath, sourcePath, description, portalItemType); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.insertPortalItem(label, storeID, cmPath, sourcePath, description, portalItemType);
	}

	public IRenderRow insertRender(int outputTypeMask, int ownerID, String label, String storeID, String cmPath, String sourcePath, String description, int sourceCode, String drillParams, String burstKey, String saveName, String baseDoc, String smallThumb, String mediumThumb, String largeThumb, int portalItemType, Date creationDate) throws CMException {
		if (infoEnabled) {
			// The description lists every argument except outputTypeMask and burstKey. It is fully
			// built before startTimer, so the time spent concatenating is not part of the measured
			// call.
			String descriptionBase = "ownerID: " + ownerID + ", label: " + label + ", storeID: " + storeID + ", cmPath: " + cmPath + ", sourcePath: " + sourcePath + ", description: " + description + ", sourceCode: " + sourceCode + ", drillParams: " + drillParams + ", saveName: " + saveName + ", baseDoc: " + baseDoc + ", smallThumb: " + smallThumb + ", mediumThumb: " + mediumThumb + ", largeThumb: " + largeThumb + ", portalItemType: " + portalItemType + ", creationDate: " + creationDate;
			PerfTimer timer = startTimer(info, "      ", "insertRender", descriptionBase);
			try { return db.insertRender(outputTypeMask, ownerID, label, storeID, cmPath, sourcePath, description, sourceCode, drillParams, burstKey, saveName, baseDoc, smallThumb, mediumThumb, largeThumb, portalItemType, creationDate); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.insertRender(outputTypeMask, ownerID, label, storeID, cmPath, sourcePath, description, sourceCode, drillParams, burstKey, saveName, baseDoc, smallThumb, mediumThumb, largeThumb, portalItemType, creationDate);
	}

	public IRenderRow insertRender(int outputTypeMask, int ownerID, String label, String storeID, String cmPath, String sourcePath, String description, int sourceCode, String drillParams, String burstKey, String saveName, String baseDoc, String smallThumb, String mediumThumb, String largeThumb, int portalItemType, SavedOutputType savedOutputType, Date creationDate) throws CMException {
		if (infoEnabled) {
			// Differs from the overload above only by savedOutputType. Here it is printed through
			// its toString rather than through getType as in getPreviousRenders, so a null value
			// prints "null" instead of throwing.
			String descriptionBase = "ownerID: " + ownerID + ", label: " + label + ", storeID: " + storeID + ", cmPath: " + cmPath + ", sourcePath: " + sourcePath + ", description: " + description + ", sourceCode: " + sourceCode + ", drillParams: " + drillParams + ", saveName: " + saveName + ", baseDoc: " + baseDoc + ", smallThumb: " + smallThumb + ", mediumThumb: " + mediumThumb + ", largeThumb: " + largeThumb + ", portalItemType: " + portalItemType + ", savedOutputType: " + savedOutputType + ", creationDate: " + creationDate;
			PerfTimer timer = startTimer(info, "      ", "insertRender", descriptionBase);
			try { return db.insertRender(outputTypeMask, ownerID, label, storeID, cmPath, sourcePath, description, sourceCode, drillParams, burstKey, saveName, baseDoc, smallThumb, mediumThumb, largeThumb, portalItemType, savedOutputType, creationDate); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.insertRender(outputTypeMask, ownerID, label, storeID, cmPath, sourcePath, description, sourceCode, drillParams, burstKey, saveName, baseDoc, smallThumb, mediumThumb, largeThumb, portalItemType, savedOutputType, creationDate);
	}

	public IRenderRow insertRender(int outputTypeMask, int ownerID, String label, String storeID, String cmPath, String sourcePath, String description, int sourceCode, String drillParams, String burstKey, String saveName, String baseDoc, String smallThumb, String mediumThumb, String largeThumb, int portalItemType, Date creationDate, int[] targetUserIDs) throws CMException {
		if (infoEnabled) {
			// targetUserIDs is an int array and prints as an identity string rather than as the
			// list of users.
			String descriptionBase = "ownerID: " + ownerID + ", label: " + label + ", storeID: " + storeID + ", cmPath: " + cmPath + ", sourcePath: " + sourcePath + ", description: " + description + ", sourceCode: " + sourceCode + ", drillParams: " + drillParams + ", saveName: " + saveName + ", baseDoc: " + baseDoc + ", smallThumb: " + smallThumb + ", mediumThumb: " + mediumThumb + ", largeThumb: " + largeThumb + ", portalItemType: " + portalItemType + ", creationDate: " + creationDate + ", targetUserIDs: " + targetUserIDs;
			PerfTimer timer = startTimer(info, "      ", "insertRender", descriptionBase);
			try { return db.insertRender(outputTypeMask, ownerID, label, storeID, cmPath, sourcePath, description, sourceCode, drillParams, burstKey, saveName, baseDoc, smallThumb, mediumThumb, largeThumb, portalItemType, creationDate, targetUserIDs); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.insertRender(outputTypeMask, ownerID, label, storeID, cmPath, sourcePath, description, sourceCode, drillParams, burstKey, saveName, baseDoc, smallThumb, mediumThumb, largeThumb, portalItemType, creationDate, targetUserIDs);
	}

	public IRenderRow[] getReportRecentRenders(int userID, String storeID) throws CMException {
		if (infoEnabled) {
			// getReportRecentRenders and getReportSavedRenders below build identical descriptions;
			// only the method name separates them in the log.
			String descriptionBase = "userID: " + userID + ", storeID: " + storeID;
			PerfTimer timer = startTimer(info, "      ", "getReportRecentRenders", descriptionBase);
			try { return db.getReportRecentRenders(userID, storeID); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getReportRecentRenders(userID, storeID);
	}

	public IRenderRow[] getReportSavedRenders(int userID, String storeID) throws CMException {
		if (infoEnabled) {
			String descriptionBase = "userID: " + userID + ", storeID: " + storeID;
			PerfTimer timer = startTimer(info, "      ", "getReportSavedRenders", descriptionBase);
			try { return db.getReportSavedRenders(userID, storeID); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getReportSavedRenders(userID, storeID);
	}

	public IRenderRow insertRender(int outputTypeMask, int ownerID, int sourceCode, String drillParams, String burstKey, int portalItemID, String baseDoc, String smallThumb, String mediumThumb, String largeThumb, SavedOutputType savedOutputType, Date creationTime, String execId) throws CMException {
		if (infoEnabled) {
			// Keyed by portalItemID rather than by label and paths. execId, outputTypeMask and
			// burstKey are forwarded but not logged.
			String descriptionBase = "ownerID: " + ownerID + ", sourceCode: " + sourceCode + ", drillParams: " + drillParams + ", portalItemID: " + portalItemID + ", baseDoc: " + baseDoc + ", smallThumb: " + smallThumb + ", mediumThumb: " + mediumThumb + ", largeThumb: " + largeThumb + ", savedOutputType: " + savedOutputType + ", creationTime: " + creationTime;
			PerfTimer timer = startTimer(info, "      ", "insertRender", descriptionBase);
			try { return db.insertRender(outputTypeMask, ownerID, sourceCode, drillParams, burstKey, portalItemID, baseDoc, smallThumb, mediumThumb, largeThumb, savedOutputType, creationTime, execId); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.insertRender(outputTypeMask, ownerID, sourceCode, drillParams, burstKey, portalItemID, baseDoc, smallThumb, mediumThumb, largeThumb, savedOutputType, creationTime, execId);
	}

	/**
	 * Passes straight to the delegate with no timer whatever the flags say, so row-based inserts
	 * never appear in the timing log.
	 */
	@Override
	public IRenderRow insertRender(IRenderRow row) throws CMException {
		return db.insertRender(row);
	}

	/**
	 * Also untimed. The target user ids and the row go to the delegate in the order received.
	 */
	@Override
	public IRenderRow insertRender(int[] targetUserIds, IRenderRow row) throws CMException {
		return db.insertRender(targetUserIds, row);
	}

	public IRenderRow loadRender(int renderID) throws CMException {
		if (infoEnabled) {
			// The int id is the only described field; the loaded row is returned as the delegate
			// built it.
			String descriptionBase = "renderID: " + renderID;
			PerfTimer timer = startTimer(info, "      ", "loadRender", descriptionBase);
			try { return db.loadRender(renderID); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.loadRender(renderID);
	}

	/**
	 * The same row object goes to the delegate; this wrapper does not modify it.
	 */
	public void updateRenderRow(IRenderRow render) throws CMException {
		if (infoEnabled) {
			// Reads SOURCEPATH and STOREID from the row for logging only; a null render fails here
			// on the timed path.
			String descriptionBase = "render: " + render.getStringField(RenderRow.RenderField.SOURCEPATH) + ", store ID: " + render.getStringField(RenderRow.RenderField.STOREID);
			PerfTimer timer = startTimer(info, "      ", "updateRenderRow", descriptionBase);
			try { db.updateRenderRow(render); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.updateRenderRow(render);
	}

	public void deleteRender(int renderID, int userid) throws CMException {
		if (infoEnabled) {
			// The label reads "renderId:" here, a different casing from "renderID:" elsewhere,
			// which matters for case-sensitive log searches.
			String descriptionBase = "renderId: " + renderID + ", userID: " + userid;
			PerfTimer timer = startTimer(info, "      ", "deleteRender", descriptionBase);
			try { db.deleteRender(renderID, userid); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.deleteRender(renderID, userid);
	}

	public List<RenderStatus> findRenderStatusByRenderId(int renderId) throws CMException {
		if (infoEnabled) {
			// The returned list comes back from the delegate unchanged.
			String descriptionBase = "renderId: " + renderId;
			PerfTimer timer = startTimer(info, "      ", "findRenderStatusByRenderId", descriptionBase);
			try { return db.findRenderStatusByRenderId(renderId); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.findRenderStatusByRenderId(renderId);
	}

	public void insertRenderIntoInbox(IRenderRow render, int userID) throws CMException {
		if (infoEnabled) {
			// RENDERID is read from the row for the description, so a null render throws on the
			// timed branch while the direct branch forwards it.
			String descriptionBase = "renderID: " + render.getIntField(RenderRow.RenderField.RENDERID) + ", userID: " + userID;
			PerfTimer timer = startTimer(info, "      ", "insertRenderIntoInbox", descriptionBase);
			try { db.insertRenderIntoInbox(render, userID); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.insertRenderIntoInbox(render, userID);
	}

	public boolean renderIsInUsersInbox(int renderID, int userID) throws CMException {
		if (infoEnabled) {
			// Render and user are both logged, because the answer concerns the pair.
			String descriptionBase = "renderID: " + renderID + ", userID: " + userID;
			PerfTimer timer = startTimer(info, "      ", "renderIsInUsersInbox", descriptionBase);
			try { return db.renderIsInUsersInbox(renderID, userID); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.renderIsInUsersInbox(renderID, userID);
	}

	public void setRenderLastViewed(int renderID, int userID) throws CMException {
		if (infoEnabled) {
			// Same description as renderIsInUsersInbox, so a check and a later update for one pair
			// can be matched in the log.
			String descriptionBase = "renderID: " + renderID + ", userID: " + userID;
			PerfTimer timer = startTimer(info, "      ", "setRenderLastViewed", descriptionBase);
			try { db.setRenderLastViewed(renderID, userID); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.setRenderLastViewed(renderID, userID);
	}

	public ISyncDatabase.SyncResultSet getAddedRenders(Connection connection, int userID, int beginRevision, int endRevision) throws CMException {
		if (infoEnabled) {
			// The caller's Connection goes to the delegate and its toString appears in the
			// description. getRecentRenders leaves the connection out of its text.
			String descriptionBase = "connection: " + connection + ", userID: " + userID + ", beginRevision: " + beginRevision + ", endRevision: " + endRevision;
			PerfTimer timer = startTimer(info, "      ", "getAddedRenders", descriptionBase);
			try { return db.getAddedRenders(connection, userID, beginRevision, endRevision); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getAddedRenders(connection, userID, beginRevision, endRevision);
	}

	public ISyncDatabase.SyncRecentRenders getRecentRenders(Connection connection, int userID, int beginRevision, int endRevision, int maxVersions) throws CMException {
		if (infoEnabled) {
			// maxVersions is logged alongside the revision range and forwarded unchanged.
			String descriptionBase = "userID: " + userID + ", beginRevision: " + beginRevision + ", endRevision: " + endRevision + ", maxVersions: " + maxVersions;
			PerfTimer timer = startTimer(info, "      ", "getRecentRenders", descriptionBase);
			try { return db.getRecentRenders(connection, userID, beginRevision, endRevision, maxVersions); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getRecentRenders(connection, userID, beginRevision, endRevision, maxVersions);
	}

	public Integer[] getExpiredRenders(int maxAgeDays) throws CMException {
		if (infoEnabled) {
			// Returns boxed Integer ids exactly as the delegate built the array.
			String descriptionBase = "maxAgeDays: " + maxAgeDays;
			PerfTimer timer = startTimer(info, "      ", "getExpiredRenders", descriptionBase);
			try { return db.getExpiredRenders(maxAgeDays); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getExpiredRenders(maxAgeDays);
	}

	public byte[] readCookies(int userid) throws CMException {
		if (infoEnabled) {
			// The cookie bytes returned are not described; only the user id is logged.
			String descriptionBase = "userid: " + userid;
			PerfTimer timer = startTimer(info, "      ", "readCookies", descriptionBase);
			try { return db.readCookies(userid); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.readCookies(userid);
	}

	public void writeCookies(int userid, byte[] cookies) throws CMException {
		if (infoEnabled) {
			// Only the length of the cookie array is logged, and cookies.length makes a null array
			// throw on the timed branch only.
			String descriptionBase = "userid: " + userid + ", cookies length: " + cookies.length;
			PerfTimer timer = startTimer(info, "      ", "writeCookies", descriptionBase);
			try { db.writeCookies(userid, cookies); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.writeCookies(userid, cookies);
	}

	public Connection getTransactionConnection() throws CMException {
		if (infoEnabled) {
			// The timer measures only acquiring the connection. Work done later on the returned
			// connection is not timed here.
			PerfTimer timer = startTimer(info, "      ", "getTransactionConnection", "");
			try { return db.getTransactionConnection(); }
			finally { perfLogger.stopTimer(timer); }
		} else
			return db.getTransactionConnection();
	}

	/**
	 * Declares no checked exception, so a failure here can only leave as an unchecked one; finally
	 * still stops the timer.
	 */
	public void releaseTransactionConnection(Connection connection) {
		if (infoEnabled) {
			PerfTimer timer = startTimer(info, "      ", "releaseTransactionConnection", "");
			try { db.releaseTransactionConnection(connection); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.releaseTransactionConnection(connection);
	}

	public void dispose() {
		if (infoEnabled) {
			// Times the delegate's dispose. The wrapper keeps its db and perfLogger references
			// afterwards, so later calls still reach the disposed delegate.
			PerfTimer timer = startTimer(info, "      ", "dispose", "");
			try { db.dispose(); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.dispose();
	}
	
	/**
	 * This overload and the three methods below it forward with no timer whatever the flags, so
	 * they never appear in the timing log.
	 */
	public ResourceRow getResource(int renderId, String path, String hash) throws CMException {
		return db.getResource(renderId, path, hash);
	}

	@Override
	public ResourceRow getResource(String path, int renderId) throws CMException {
		return db.getResource(path, renderId);
	}

	/**
	 * Returns the delegate's answer directly; no description is built even when info is on.
	 */
	@Override
	public boolean hasResource(int renderId, String path, String hash) throws CMException {
		return db.hasResource(renderId, path, hash);
	}

	/**
	 * The list is handed to the delegate as the same object, untimed.
	 */
	@Override
	public void insertExternalResources(List<ResourceRow> rr) throws CMException {
		db.insertExternalResources(rr);
	}
	
	public void insertResource(int renderID, String path, String hash, int format, int height, int width, Connection connection) throws CMException {
		// Timed at the warn level with a four-space indent rather than at info. Whether this call
		// is timed follows warnEnabled, independent of the info flag used everywhere else. The
		// caller's Connection is forwarded but not logged.
		if (warnEnabled) {
			String descriptionBase = "renderID: " + renderID + ", path: " + path + ", hash: " + hash + ", format: " + format + ", height: " + height + ", width: " + width;
			PerfTimer timer = startTimer(warn, "    ", "insertResource", descriptionBase);
			try { db.insertResource(renderID, path, hash, format, height, width, connection); }
			finally { perfLogger.stopTimer(timer); }
		} else
			db.insertResource(renderID, path, hash, format, height, width, connection);
	}

	public void insertResource(int renderID, String path, String hash,
			int format, int height, int width, int blobID, int objectIndex,
			int pageIndex) throws CMException {
		// Blob-less counterpart of the ten-argument insertResource. It uses the info flag, and its
		// description matches that overload except for the missing blob length.
		if (infoEnabled) {
			String descriptionBase = "renderID: " + renderID + ", path: " + path + ", hash: " + hash + ", format: " + format + ", height: " + height + ", width: " + width + ", blobID: " + blobID + ", objectIndex: " + objectIndex + ", pageIndex: " + pageIndex;
			PerfTimer timer = startTimer(info, "      ", "insertResource", descriptionBase);
			try { db.insertResource(renderID, path, hash, format, height, width, blobID, objectIndex, pageIndex); }
			finally { perfLogger.stopTimer(timer); }
		} else
		db.insertResource(renderID, path, hash, format, height, width, blobID, objectIndex, pageIndex);
	}

	@Override
	public void insertUserPortalItem(int userID, int portalItemID, int resType)
			throws CMException {
		// This method and the remove and update methods below take the same triple and build
		// identical descriptions. Only the method name in the log tells the three apart.
		if (infoEnabled) {
			String descriptionBase = "userID: " + userID + ", portalItemID: " + portalItemID + ", resType: " + resType;
			PerfTimer timer = startTimer(info, "      ", "insertUserPortalItem", descriptionBase);
			try { db.insertUserPortalItem(userID, portalItemID, resType); }
			finally { perfLogger.stopTimer(timer); }
		} else
		db.insertUserPortalItem(userID, portalItemID, resType);
	}

	@Override
	public void removeUserPortalItem(int userID, int portalItemID, int resType)
			throws CMException {
		if (infoEnabled) {
			String descriptionBase = "userID: " + userID + ", portalItemID: " + portalItemID + ", resType: " + resType;
			PerfTimer timer = startTimer(info, "      ", "removeUserPortalItem", descriptionBase);
			try { db.removeUserPortalItem(userID, portalItemID, resType); }
			finally { perfLogger.stopTimer(timer); }
		} else
		db.removeUserPortalItem(userID, portalItemID, resType);
	}

	@Override
	public void updateUserPortalItem(int userID, int portalItemID, int resType)
			throws CMException {
		if (infoEnabled) {
			String descriptionBase = "userID: " + userID + ", portalItemID: " + portalItemID + ", resType: " + resType;
			PerfTimer timer = startTimer(info, "      ", "updateUserPortalItem", descriptionBase);
			try { db.updateUserPortalItem(userID, portalItemID, resType); }
			finally { perfLogger.stopTimer(timer); }
		} else
		db.updateUserPortalItem(userID, portalItemID, resType);
	}

	@Override
	public LinkedHashMap<String, IRenderRow> getGroupToRenders()
			throws CMException {
		// Untimed: the map comes straight from the delegate. Its LinkedHashMap type keeps whatever
		// insertion order the delegate produced.
		return db.getGroupToRenders();
	}

	@Override
	public void deleteRenderGrouping(int[] renderRenderIDs) throws CMException {
		// Untimed pass-through; the id array is not logged anywhere.
		db.deleteRenderGrouping(renderRenderIDs);
	}

	@Override
	public void updateResourceRenderReferences(int oldRenderID, int newRenderID)
			throws CMException {
		// Untimed. The old and new render ids go to the delegate in the order given.
		db.updateResourceRenderReferences(oldRenderID, newRenderID);
	}

	@Override
	public IRenderRow[] getRendersBySource(int sourceID) throws CMException {

		// Timed under info like most methods, unlike the untimed grouping methods around it.
		if (infoEnabled) {
			String descriptionBase = "sourceID: " + sourceID;
			PerfTimer timer = startTimer(info, "      ", "getRendersBySource",descriptionBase);
			try { return db.getRendersBySource(sourceID); }
			finally { perfLogger.stopTimer(timer); }
		} else
		return db.getRendersBySource(sourceID);
	}

	@Override
	public boolean isUIThemeResource(String hash) throws CMException {
		// Untimed pass-through for the hash check.
		return db.isUIThemeResource(hash);
	}

	@Override
	public void insertRenderToGroupMapping(int renderID, List<String> groups)
			throws CMException {
		// This method and the two below forward group lists untimed; the lists are handed over as
		// the same objects.
		db.insertRenderToGroupMapping(renderID, groups);
	}

	@Override
	public List<IRenderRow> getRendersForGroup(List<String> groups)
			throws CMException {
		return db.getRendersForGroup(groups);
	}

	@Override
	public void deleteRendersForGroups(List<String> groups) throws CMException {
		db.deleteRendersForGroups(groups);		
	}
}
