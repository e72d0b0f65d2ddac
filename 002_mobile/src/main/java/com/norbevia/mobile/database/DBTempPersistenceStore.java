/*
 * Presents database temp-storage rows as a file-like persistence store through ITempStorageDAO. A
 * path that parses as an int after trimming is a row id; any other path is the name the row was
 * created with. Writes collect in memory and reach the database only when the returned stream is
 * closed. DAO failures become IOExceptions, except in exists, where they become false.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBTempPersistenceStore implements IPersistenceStore
{
	private static final Class CLASS = DBTempPersistenceStore.class;
	
	private final ITempStorageDAO tsDAO;

	

	public DBTempPersistenceStore(ITempStorageDAO tsDAO) {
		this.tsDAO = tsDAO;
	}

	/**
	 * The arguments appear only in the error message. The row's own generated path is returned.
	 */
	public String createTempPath(String prefix, String suffix, String path, boolean overwrite) throws IOException {
		try { 
			TempStorageObject tso = tsDAO.createTempStorage();
			return tso.getPath();
		} catch (CMException cme) {
			throw new IOException("Couldn't create TempPath from prefix: " + prefix + " suffix: " + suffix + " path: " + path);
		}
	}
	

	/**
	 * Buffers every write in memory. Nothing is stored until close.
	 */
	class PersistenceStoreDBOutputStream extends OutputStream {
		private TempStorageObject tso;
		private final ByteArrayOutputStream baos = new ByteArrayOutputStream();

		PersistenceStoreDBOutputStream(TempStorageObject tso) {
			this.tso = tso;
		}
		
		@Override
		public void close() throws IOException {
			baos.close();
			// Replaces the row's whole content with everything written so far, then saves it.
			// Calling close again saves the same bytes again.
			tso.setContent(baos.toByteArray());
			try {
				tsDAO.updateTempStorage(tso);
			} catch (CMException cme) {
				throw new IOException("Couldn't update content: " + cme);
			}
		}

		@Override
		public void flush() throws IOException {
			super.flush();
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			baos.write(b, off, len);
		}

		@Override
		public void write(byte[] b) throws IOException {
			baos.write(b);
		}

		@Override
		public void write(int b) throws IOException {
			baos.write(b);
		}
	}

	/**
	 * An existing row is reused and overwrite is ignored. A numeric path with no row creates a row
	 * with a generated path, not the requested id; a named path creates a row under that name.
	 */
	public OutputStream create(String path, boolean overwrite) throws IOException {
		try {
			TempStorageObject tso = getTempObject(path);
			boolean useId = true;
			int id = 0;
			try {
				id = Integer.parseInt(path.trim());
			} catch (NumberFormatException e) {
				useId = false;
			}
			if (tso == null) {
				if (useId)
					tso = tsDAO.createTempStorage();
				else
					tso = tsDAO.createTempStorage(path, overwrite);		
			}
			return new PersistenceStoreDBOutputStream(tso);
		} catch (Exception cme) {
			throw new IOException("Couldn't create TempPath from path: " + path);
		}
	}

	public boolean exists(String path) {
		try {
			// A numeric path is a row id; any other path is the name a row was created with.
			int id = Integer.parseInt(path.trim());
			return tsDAO.tempStoragePathExists(id);
		} catch (NumberFormatException e) {
			try {
				return getTempObject(path) != null;
			} catch (IOException ioe) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}	
	}

	public String[] findAllPaths() throws IOException {	
		try {
			return tsDAO.findAllTempStoragePaths();
		} catch (CMException cme) {
			throw new IOException("Cannot list paths " + cme);
		}
	}

	/**
	 * Only the numeric test trims the path; a name lookup uses the path exactly as given.
	 */
	private TempStorageObject getTempObject(String path) throws IOException {
		boolean useId = true;
		int id = 0;
		try {
			id = Integer.parseInt(path.trim());
		} catch (NumberFormatException e) {
			useId = false;
		}

		try {
			if (useId)
				return tsDAO.findTempStorageById(id);
			else
				return tsDAO.findTempStorageByPath(path);
		} catch (Exception e) {
			throw new IOException("Couldn't get Temp Object from path: " + path);
		}
	}
	

	public InputStream get(String path) throws IOException {
		TempStorageObject tso = getTempObject(path);
		// A missing row and a row with null content both give null rather than an exception.
		if (tso == null || tso.getContent() == null) {
			VM.log(CLASS, 0, "content for path: " + path + " is null");
			return null;
		} else {
			return new ByteArrayInputStream(tso.getContent());
		}
	}

	/**
	 * Returns false when no row matches. A failure to delete becomes an IOException.
	 */
	public boolean remove(String path) throws IOException {
		try {
			boolean useId = true;
			int id = 0;
			try {
				id = Integer.parseInt(path.trim());
			} catch (NumberFormatException e) {
				useId = false;
			}
			TempStorageObject tso;
			if (useId)
				tso = tsDAO.findTempStorageById(id);
			else
				tso= tsDAO.findTempStorageByPath(path);
			if (tso == null) {
				return false;
			} else {
				tsDAO.removeTempStorage(tso);
				return true;
			}
		} catch (CMException cme) {
			throw new IOException("Couldn't remove Temp Object from path: " + path);
		}
	}

	/**
	 * Appends the new row's path to the caller's buffer, which is how the caller learns the path.
	 * A buffer that already holds text yields a joined path that create then looks up or creates.
	 */
	public OutputStream createFileTempWriter(StringBuffer path, String tempSuffix) throws IOException {
		path.append(createTempPath("mob", tempSuffix, "", true));
		return create(path.toString(), true);
	}
}
