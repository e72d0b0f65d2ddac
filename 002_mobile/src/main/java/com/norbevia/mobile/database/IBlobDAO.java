/*
 * Contract for storing, reading, counting and deleting blob data, either by render or blob ID or
 * through SQL text supplied by the caller. The overloads that take a StringBuilder let callers
 * collect error details. The full insertBlob form also accepts a shared connection and returns an
 * int.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

import java.sql.Connection;

/**
 * This class encapsulates database operations on the Blobs table.
 * 
 */
public interface IBlobDAO {
	public String[] getUnusedBlobs() throws CMException;

	public void deleteUnusedBlobs() throws CMException;

	public void deleteBlob(int renderID) throws CMException;

	public void deleteBlob(String sql, StringBuilder errorData) throws CMException;

	public void insertBlob(int blobID, byte[] data) throws CMException;

	public int insertBlob(String sql, byte[] data, int srcblobID, StringBuilder errorData, Connection sharedConnection) throws CMException;

	public byte[] getBlob(int renderID) throws CMException;

	public byte[] getBlob(String sql) throws CMException;

	public boolean blobExists(String sql) throws CMException;

	public int blobRecordCount(String sql, int blobID, StringBuilder errorData) throws CMException;

}
