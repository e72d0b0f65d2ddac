/*
 * Returns a render page as a serialized in-memory database, either whole or as a byte range,
 * optionally compressed. handleRequest requires a render ID and that the render is in the caller's
 * inbox, then may cap the requested length from configuration for two platform IDs. It first looks
 * for the serialized bytes in a weak cache shared across requests. On a miss it loads the page
 * blob through SCReader, sets the page count, serializes it and caches the result. The bytes are
 * cut to the requested range and sent with the total size, and a history entry is written when the
 * range reaches the end.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.CompressionHelper;
import com.norbevia.mobile.common.IHistoryLogger;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.database.DBHistoryLogger;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.ReportRenderer;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCReader;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMMemDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class DownloadDBHandler implements IHandler {

	private static Class CLASS = DownloadDBHandler.class;
	private final ReportRenderer reportRenderer;
	private final SCConfiguration configuration;
	private final IMobileDatabase database;
	private final IHistoryLogger historyLogger;
	private final Object lock = new Object();
	/**
	 * Maps "renderID_pageIndex_compressed" to a WeakReference of the serialized bytes, so the
	 * garbage collector may drop an entry at any time; every read and write of this map happens
	 * inside synchronized(lock).
	 */
	private final Hashtable renders = new Hashtable();
	
	public DownloadDBHandler(
			SCConfiguration configuration,
			IMobileDatabase database,
			IInputStreamFactory inputFactory,
			IC8Configuration c8Configuration,
			IPersistenceStore tempStore){
		this.configuration = configuration;
		this.database=database;
		this.reportRenderer = new ReportRenderer(this.configuration, database, 
				inputFactory, c8Configuration, tempStore);
		
		this.historyLogger = new DBHistoryLogger(database);
	}
	
	
	@Override
	public String getName() {
		return "get DB";
	}

	@Override
	public SCResponse handleRequest(SCUserSession authSession, ISCRequest request) throws CMException {
		SCReportManager manager=null;
		try {
			int renderID = request.getIntParameter(CMUrlConstants.PARAM_RENDERID, -1);
			// Defaults to -1 and is never checked; it goes into both SCReader and the cache key as
			// given.
			int pageIndex = request.getIntParameter(CMUrlConstants.PARAM_PAGE_INDEX, -1);
			if(renderID == -1) {
				String details = "missing render ID";
				VM.log(CLASS, 3, details);
				throw new CMException(
					1136,
					new String[] {String.valueOf(renderID)},
					details);
			}
			
			// check whether user has access to render or not.
			if(!database.renderIsInUsersInbox(renderID, authSession.getUserId())) {
				throw new CMException(1165, "user does not have permission to view report");
			}
			
			int offset = request.getIntParameter(CMUrlConstants.PARAM_OFFSET, 0);
			// -1 means no length was requested; if no platform cap replaces it, it becomes the
			// full render length further down.
			int len = request.getIntParameter(CMUrlConstants.PARAM_LENGTH, -1);
			boolean compressed = request.getBooleanParameter(CMUrlConstants.PARAM_COMPRESSED, false);
			
			try {
				String platformID = authSession.getPlatformID();
				if(platformID != null && platformID.length() > 0) {
					String configKey = null;
					if(platformID.equals("RIM")) {
						configKey = "Reports.BlackBerryMaxMessageSizeBytes";
					} else if(platformID.equals("SWT")) {
						configKey = "Reports.SWTMaxMessageSizeBytes";
					}
					if(configKey != null) {
						int maxSize = configuration.getInt(configKey, 0);
						// A missing or zero config value leaves len alone. Example: a max of 65536
						// with len -1 or 100000 gives 65536, while len 4000 stays 4000.
						if(maxSize > 0 && (len == -1 || len > maxSize)) {
							len = maxSize;
							VM.log(CLASS, 0, "capped length at " + len
								+ " based on " + configKey);
						}
					}
				}
				
				// create bytes
				byte render[] = null;
				
				// check for cached copy
				String key = renderID + "_" + pageIndex + "_" + compressed;
				// The weak cache is keyed by render, page and compression. A cleared reference is removed so
				// the map does not keep dead keys; a live one skips rebuilding the database.
				synchronized(lock) {
					WeakReference ref = (WeakReference)this.renders.get(key);
					if(ref != null) {
						byte b[] = (byte[])ref.get();
						if( b == null) {
							renders.remove(key);
						} else {
							render = b;
							VM.log(CLASS, 0, "found render in weak cache");
						}
					}
				}
				if(render == null) {
					SCReader reader = new SCReader(database, renderID, pageIndex);
					VMMemDatabase db;
					// The page is read as a single blob from index 0 and parsed back into a
					// VMMemDatabase; any failure here is rethrown as a CMException carrying the
					// cause.
					try {
						byte blob[] = reader.onReaderLoadBlob(0);
						db = VMMemDatabase.fromInputStream(new ByteArrayInputStream(blob));
					} catch (Exception e) {
						throw new CMException(
							1165,
							"problem getting render:" + renderID,
							e );
					}
					// The page count written into the serialized database comes from the render's
					// size in the database, not from the loaded page.
					int renderSize = database.getRenderSize(renderID);
					db.setPageCount(renderSize);
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					if(compressed) {
						OutputStream o = CompressionHelper.getCompressionStream(b);
						db.serialize(o);
						// Closing the compression stream before b.toByteArray() lets it write out
						// whatever it still holds, so the cached bytes are complete.
						o.close();
					} else {
						db.serialize(b);
					}
					b.close();
					render = b.toByteArray();
					// The lock is not held while building, so two requests for the same key may
					// both build and the later put replaces the earlier reference.
					synchronized(lock) {
						renders.put(key, new WeakReference(render));
					}
				}
				
				// calculate min/max bytes
				int totalRenderSize = render.length;
				if(len == -1) {
					len = render.length;
				}
				// Clamping keeps arraycopy in bounds. Example with 1000 bytes: offset 900 and len
				// 500 become len 100, bytes 900-999, logged as 901-1000 of 1000; offset 1200
				// becomes 1000 with len 0, an empty body.
				offset = Math.max(0, Math.min(offset, totalRenderSize));
				len = Math.max(0, Math.min(len, totalRenderSize - offset));
				// The array is copied only when a proper sub-range is asked for; otherwise the
				// cached array is sent as is.
				if(offset != 0 || len != render.length) {
					byte small[] = new byte[len];
					System.arraycopy(render, offset, small, 0, len);
					render = small;
				}
				VM.log(CLASS, 0,
					"returning render " + renderID + " page " + pageIndex + ", bytes "
					+ (offset+1) + "-" + (offset+len) + " of " + totalRenderSize);
				
				// return content
				SCResponse response = SCResponse.fromBytes(render, CMUrlConstants.CONTENT_TYPE_MOB_DB);
				// The full serialized size lets the client work out how many more ranges it must
				// request.
				response.addHeader(CMUrlConstants.HEADER_DB_LENGTH, Integer.toString(totalRenderSize));
				if(offset > 0) {
					response.addHeader(CMUrlConstants.HEADER_OFFSET, Integer.toString(offset));
				}
				// History is written for the request whose range reaches the last byte, so a
				// download split into chunks logs on its final chunk, and again if that chunk is
				// requested again.
				if(offset+len >= totalRenderSize) {
					historyLogger.logActivity(authSession.getUserId(), 4, renderID, "");
				}
				
				return response;
			}
			catch (IOException ex) {
				// An IOException from serialization becomes an error response, while a CMException
				// from the checks above propagates to the caller.
				return SCResponse.fromException(ex);
			}
		} finally {
			if(manager != null) {
				manager.dispose();
			}
		}
	}
}
