/*
 * Keeps temporary storage records in two SQL tables through the injected ISQLDatabase. One row per
 * record in MOB_TEMPSTORAGE holds the timestamps and path. The record's byte content lives as
 * BLOB_VALUE rows in MOB_TEMPSTOREBLOBS, keyed by TS_ID and ordered by SEQUENCE. Creation inserts
 * the main row first, then calls updateTempStorage, which writes the path and replaces the blob
 * rows. Finders build the object from the main row and then attach the content, concatenated from
 * the blob rows. Each failure is logged and rethrown as a CMException carrying a numeric code.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SQLTempStorageDAO implements ITempStorageDAO {
	private static final Class CLASS = SQLTempStorageDAO.class;
	private static final String TABLE = "MOB_TEMPSTORAGE";
	/**
	 * Blob rows carry no timestamps or path; they are found, replaced and deleted only through the
	 * TS_ID of their main row.
	 */
	private static final String BLOBTABLE = "MOB_TEMPSTOREBLOBS";
	
	private static final String DELETE_BLOB = 
			"DELETE FROM " + BLOBTABLE + " WHERE TS_ID=?";
	private static final String DELETE = 
			"DELETE FROM " + TABLE + " WHERE TS_ID=?";
	private static final String DELETE_ALL_BLOBS = 
			"DELETE FROM " + BLOBTABLE;
	private static final String DELETE_ALL = 
			"DELETE FROM " + TABLE;
	private static final String INSERT = 
			"INSERT INTO " + TABLE + "(CREATED, MODIFIED) VALUES(?, ?)";
	private static final String INSERT_BLOB =
			"INSERT INTO " + BLOBTABLE + "(TS_ID, SEQUENCE, BLOB_VALUE) VALUES(?, ?, ?)";
	private static final String DELETE_TEMPSTORE_BEFORE =
			"DELETE FROM " + TABLE + " WHERE MODIFIED <=?";
	/**
	 * The column order here and in FIND_BY_PATH must match the positional reads in
	 * create(ResultSet): CREATED, MODIFIED, TS_ID, PATH.
	 */
	private static final String FIND_BY_ID = 
			"SELECT CREATED, MODIFIED, TS_ID, PATH FROM " + TABLE + " WHERE TS_ID=?";
	/**
	 * LIKE treats % and _ in the bound path as wildcards, so a path containing them can match
	 * other rows; only the first row returned is used.
	 */
	private static final String FIND_BY_PATH = 
			"SELECT CREATED, MODIFIED, TS_ID, PATH FROM " + TABLE + " WHERE PATH LIKE ?";
	private static final String FIND_ALL_ITEMS =
			"SELECT TS_ID FROM " + TABLE;
	private static final String FIND_BLOB = 
			"SELECT BLOB_VALUE FROM " + BLOBTABLE + " WHERE TS_ID=? ORDER BY SEQUENCE";
	private static final String FIND_MODIFIED_BEFORE = 
			"SELECT TS_ID FROM " + TABLE + " WHERE MODIFIED <=?";
	private static final String UPDATE = 
			"UPDATE " + TABLE + " SET PATH=?, MODIFIED=? WHERE TS_ID=?";
	
	private final ISQLDatabase db;
	
	public SQLTempStorageDAO(ISQLDatabase database) {
		this.db = database;
	}

	/**
	 * Matches the argument against TS_ID through FIND_BY_ID, so this reports whether a record with
	 * that id exists; blob content is not read.
	 */
	@Override
	public boolean tempStoragePathExists(final int path) throws CMException {
		VM.log(CLASS, 0, "checking if path exists in temp storage: " + path);
		final List l = new ArrayList();
		try {
			db.executeQuery(FIND_BY_ID, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setInt(i++, path);
					return false;
				}
			}, new IResultSetAccumulator() {
				@Override
				public Action accumulate(ResultSet resultSet) throws Exception {
					l.add(create(resultSet));
					return IResultSetAccumulator.STOP;
				}
			});
			
			if (l.size() != 0)
				return true;
			
			return false;
		}
		catch(Exception ex) {
			String details = "Error loading record";
			VM.log(CLASS,0,details,ex);
			throw new CMException(1120,details,ex);
		}
	}
	
	/**
	 * Same check by PATH using LIKE; true as soon as one matching row is seen, since the
	 * accumulator stops after the first row.
	 */
	public boolean tempStoragePathExists(final String path) throws CMException {
		VM.log(CLASS, 0, "checking if path exists in temp storage: " + path);
		final List l = new ArrayList();
		try {
			db.executeQuery(FIND_BY_PATH, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setString(i++, path);
					return false;
				}
			}, new IResultSetAccumulator() {
				@Override
				public Action accumulate(ResultSet resultSet) throws Exception {
					l.add(create(resultSet));
					return IResultSetAccumulator.STOP;
				}
			});
			
			if (l.size() != 0)
				return true;
			
			return false;
		}
		catch(Exception ex) {
			String details = "Error loading record";
			VM.log(CLASS,0,details,ex);
			throw new CMException(1120,details,ex);
		}
	}
	
	/**
	 * Inserts a main row with no path, builds the object from the id that executeUpdate returns,
	 * then calls updateTempStorage to store its path and content.
	 */
	@Override
	public TempStorageObject createTempStorage() throws CMException {
		VM.log(CLASS, 0, "creating tso");
		try {
			final Date now = new Date();			
			// CREATED and MODIFIED are both bound from the single now value, so a fresh record has
			// equal timestamps.
			int newId = db.executeUpdate(INSERT, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setTimestamp(i++, new Timestamp(now.getTime()));
					statement.setTimestamp(i++, new Timestamp(now.getTime()));
					return false;
				}
			}, TABLE, "TS_ID");
			TempStorageObject _tso = new TempStorageObject(now, now, newId, null);
			updateTempStorage(_tso);
			VM.log(CLASS, 0, "created new tso " + _tso + " with id" + _tso.getId());
			return _tso;
		}
		catch(Exception ex) {
			String details = "error inserting temp storage object";
			VM.log(CLASS,0,details,ex);
			throw new CMException(1120,details,ex);
		}
	}
	
	/**
	 * When a record with this path exists and overwrite is false, that record is returned with its
	 * content loaded. When overwrite is true, the old record and its blobs are deleted and a new
	 * row with a new id is inserted, so callers holding the old id lose it.
	 */
	@Override
	public TempStorageObject createTempStorage(String path, boolean overwrite) throws CMException {
		VM.log(CLASS, 0, "creating tso with path: " + path + " overwrite: " + overwrite);
		TempStorageObject tso = findTempStorageByPath(path);
		if (tso != null) {
			if (overwrite == false) {
				return tso;
			}
			VM.log(CLASS, 0, "overwriting tso: " + tso);
			remove(tso.getId());
		}
		
		try {
			final Date now = new Date();			
			int newId = db.executeUpdate(INSERT, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setTimestamp(i++, new Timestamp(now.getTime()));
					statement.setTimestamp(i++, new Timestamp(now.getTime()));
					return false;
				}
			}, TABLE, "TS_ID");
			TempStorageObject _tso = new TempStorageObject(now, now, newId, null);
			// The path is set on the object before updateTempStorage, because the insert leaves
			// PATH unset and only the UPDATE writes it.
			_tso.setTempName(path);
			updateTempStorage(_tso);
			VM.log(CLASS, 0, "created new tso " + _tso);
			return _tso;
		}
		catch(Exception ex) {
			String details = "error inserting temp storage object";
			VM.log(CLASS,0,details,ex);
			throw new CMException(1120,details,ex);
		}
	}
	
	/**
	 * Reads columns by position, so it works only on result sets whose first four columns are
	 * CREATED, MODIFIED, TS_ID, PATH; the content is left for the caller to attach.
	 */
	private TempStorageObject create(ResultSet rs) throws SQLException, CMException {
		int i = 1;
		TempStorageObject tso = new TempStorageObject(rs.getTimestamp(i++), rs.getTimestamp(i++), rs.getInt(i++), null);
		tso.setTempName(rs.getString(i++));
		return tso;		
	}
	
	/**
	 * Deletes main rows whose MODIFIED is at or before the cutoff; the bound is inclusive, so a
	 * row modified exactly at modified is removed too.
	 */
	@Override
	public void removeTempStorageModifiedBefore(final Date modified) throws CMException {
		VM.log(CLASS, 0, "removing all temp storage objects modified before " + modified);
		final List l = new ArrayList();
		try {
			db.executeUpdate(DELETE_TEMPSTORE_BEFORE, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setTimestamp(i++, new Timestamp(modified.getTime()));
					return false;
				}
			}, null, null);
		}
		catch(Exception ex) {
			String details = "Error loading record";
			VM.log(CLASS,0,details,ex);
			throw new CMException(1120,details,ex);
		}
	}
	
	/**
	 * Returns null when no row has this id; otherwise the record is returned with its content
	 * concatenated from the blob rows.
	 */
	@Override
	public TempStorageObject findTempStorageById(final int id) throws CMException {
		final List l = new ArrayList();
		try {
			db.executeQuery(FIND_BY_ID, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setInt(i++, id);
					return false;
				}				
			}, new IResultSetAccumulator() {
				@Override
				public Action accumulate(ResultSet resultSet) throws Exception {
					l.add(create(resultSet));
					return IResultSetAccumulator.STOP;
				}
			});
			
			if(l.size() == 0) {
				return null;
			}
			
			TempStorageObject tso = (TempStorageObject) l.get(0);
			byte[] b = findBlobValue(tso);
			tso.setContent(b);
			
			return tso;
		}
		catch(Exception ex) {
			String details = "Error loading record";
			VM.log(CLASS,0,details,ex);
			throw new CMException(1120,details,ex);
		}
	}
	
	/**
	 * Returns the first row that LIKE matches, or null; the object returned is the same one whose
	 * content was just set.
	 */
	@Override
	public TempStorageObject findTempStorageByPath(final String path) throws CMException {
		VM.log(CLASS, 0, "finding by path: " + path);
		final List l = new ArrayList();
		try {
			db.executeQuery(FIND_BY_PATH, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setString(i++, path);
					return false;
				}
			}, new IResultSetAccumulator() {
				@Override
				public Action accumulate(ResultSet resultSet) throws Exception {
					l.add(create(resultSet));
					return IResultSetAccumulator.STOP;
				}
			});
			
			if(l.size() == 0) {
				return null;
			}
			
			TempStorageObject tso = (TempStorageObject) l.get(0);
			VM.log(CLASS, 0, "found " + tso);
			byte[] b = findBlobValue(tso);
			tso.setContent(b);
			return (TempStorageObject) l.get(0);
		}
		catch(Exception ex) {
			String details = "Error loading record";
			VM.log(CLASS,0,details,ex);
			throw new CMException(1120,details,ex);
		}
	}
	
	/**
	 * Despite the name, this collects TS_ID values read as strings, for example id 7 becomes "7";
	 * without ORDER BY the order is whatever the database returns.
	 */
	@Override
	public String[] findAllTempStoragePaths() throws CMException {
		final List l = new ArrayList();
		try {
			db.executeQuery(FIND_ALL_ITEMS, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception {
					return false;
				}
			}, new IResultSetAccumulator() {
				@Override
				public Action accumulate(ResultSet resultSet) throws Exception {
					l.add(resultSet.getString(1));
					return IResultSetAccumulator.CONTINUE;
				}
			});
			return (String[]) l.toArray(new String[l.size()]);
		}
		catch(Exception ex) {
			String details = "Error loading record";
			VM.log(CLASS,0,details,ex);
			throw new CMException(1120,details,ex);
		}
	}

	/**
	 * Wraps remove, which already throws CMException; such an exception is wrapped again with the
	 * same code.
	 */
	@Override
	public void removeTempStorage(TempStorageObject o) throws CMException {
		try {
			remove(o.getId());
		}
		catch(Exception ex) {
			String details = "Error deleting";
			VM.log(CLASS,0,details,ex);
			throw new CMException(1121, details, ex);
		}
	}

	/**
	 * Blob rows are deleted before the main row, so a failure in the blob delete leaves the main
	 * row in place.
	 */
	private void remove(final int id) throws CMException {
		VM.log(CLASS, 0, "removing tso.id = " + id);
		try {
			removeBlob(id);
			db.executeUpdate(DELETE, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setInt(i++, id);
					return false;
				}
			}, null, null);
		}
		catch(Exception ex) {
			String details = "Error deleting";
			VM.log(CLASS,0,details,ex);
			throw new CMException(1121, details, ex);
		}
	}
	
	private void removeBlob(final int id) throws CMException {
		VM.log(CLASS, 0, "removing blobs for tso id = " + id);
		try {
			db.executeUpdate(DELETE_BLOB, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setInt(i++, id);
					return false;
				}
			}, null, null);
		}
		catch(Exception ex) {
			String details = "Error deleting";
			VM.log(CLASS,0,details,ex);
			throw new CMException(1121, details, ex);
		}
	}
	
	/**
	 * The id, content and database are handed to InsertBlobStatementParameterizer, which binds the
	 * INSERT_BLOB parameters; executePreparedStatement runs it with no accumulator.
	 */
	private void insertBlob(TempStorageObject o) throws CMException {
		try {
			InsertBlobStatementParameterizer ps = new InsertBlobStatementParameterizer(o.getId(), o.getContent(), db);
			db.executePreparedStatement(INSERT_BLOB, ps, null);
		}
		catch (Exception ex) {
			String details = "error updating " + BLOBTABLE;
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1121, details, ex);
		}
	}
	
	/**
	 * Appends each BLOB_VALUE in SEQUENCE order into one array, for example chunks of 3 and 2
	 * bytes give 5 bytes. With no blob rows the result is a zero-length array, not null.
	 */
	private byte[] findBlobValue(final TempStorageObject o) throws CMException {
		VM.log(CLASS, 0, "finding blob content for tso: " + o);
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			db.executeQuery(FIND_BLOB, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setInt(i++, o.getId());
					return false;
				}				
			}, new IResultSetAccumulator() {
				@Override
				public Action accumulate(ResultSet resultSet) throws Exception {
					bytes.write(db.getBlobBytes(resultSet, 1));
					return IResultSetAccumulator.CONTINUE;
				}
			});
			byte[] b = bytes.toByteArray();
			VM.log(CLASS, 0, "found " + b.length + "bytes for tso: " + o);
			return b;
		}
		catch(Exception ex) {
			String details = "Error loading record";
			VM.log(CLASS,0,details,ex);
			throw new CMException(1127,details,ex);
		}
	}
	
	/**
	 * Clears both tables without a condition: main rows first, then every blob row.
	 */
	@Override
	public void removeAllTempStorage() throws CMException {
		VM.log(CLASS, 0, "removing all temp storage.");
		try {
			db.executeUpdate(DELETE_ALL, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception {
					return false;
				}
			}, null, null);
			
			db.executeUpdate(DELETE_ALL_BLOBS, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception {
					return false;
				}
			}, null, null);
		}
		catch(Exception ex) {
			String details = "Error deleting";
			VM.log(CLASS,0,details,ex);
			throw new CMException(1121, details, ex);
		}		
	}
	
	/**
	 * MODIFIED is taken from the object, not set to the current time here, so callers must update
	 * it themselves if it should change. A missing id updates no row, and the blob rows are still
	 * replaced.
	 */
	@Override
	public void updateTempStorage(final TempStorageObject o) throws CMException {
		VM.log(CLASS, 0, "updating " + o);
		try {
			db.executeUpdate(UPDATE, new DefaultPreparedStatementParameterizer() {
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception {
					int i = 1;
					statement.setString(i++, o.getTempName());
					statement.setTimestamp(i++, new Timestamp(o.getModified().getTime()));
					statement.setInt(i++, o.getId());
					return false;
				}
			}, null, null);
			
			// delete old blob value if any
			removeBlob(o.getId());
			// insert new blob value
			insertBlob(o);
		}
		catch (Exception ex) {
			String details = "error updating " + TABLE;
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1121, details, ex);
		}
	}
}
