/*
 * Cuts a blob into consecutive chunks of at most the database's maximum chunk size and binds one
 * chunk per parameterize call, as storage id, chunk index and bytes, returning false once every
 * chunk is bound.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;

class InsertBlobStatementParameterizer extends DefaultPreparedStatementParameterizer {

  private final static Class CLASS = InsertBlobStatementParameterizer.class;

  private byte blob[];
  private int currentRecord = 0;
  private int recordCount;
  private int tsId;
  private final ISQLDatabase database;

  public InsertBlobStatementParameterizer(int tsId, byte[] blob, final ISQLDatabase database) {
    if (blob == null) {
      blob = new byte[0];
    }

    // Ceiling division: 2500 bytes with chunk size 1000 give 3 records, while a null or empty blob
    // gives 0, so the first parameterize call returns false.
    this.recordCount = ((blob.length + database.getMaxBlobChunkSize() - 1) / database.getMaxBlobChunkSize());
    this.blob = blob;
    this.tsId = tsId;
    this.database = database;
  }


  /**
   * Set the parameters on the prepared statement before executing.
   *
   * @param ps
   * @return true if the parameters were set, false if you should not execute this prepared statement.
   * @throws CMException on any problem.
   */
  @Override
  public boolean parameterize(PreparedStatement ps) throws CMException {
    if (currentRecord >= recordCount) {
      return false;
    }

    int startByte = currentRecord * database.getMaxBlobChunkSize();
    // The last chunk stops at the blob end: with chunk size 1000 and 2500 bytes, record 2 spans
    // bytes 2000 to 2500, length 500.
    int stopByte = Math.min(blob.length, (currentRecord + 1) * database.getMaxBlobChunkSize());
    int length = (stopByte - startByte);
    InputStream is = new ByteArrayInputStream(blob, startByte, length);
    try {
      int i = 1;
      ps.setInt(i++, tsId);
      ps.setInt(i++, currentRecord);
      ps.setBinaryStream(i++, is, length);
      // Advances only after all three binds succeed.
      currentRecord++;
      return true;
    }
    catch (Exception ex) {
      String details = "failed to insert blob! max blob chunk size used: " + database.getMaxBlobChunkSize();
      VM.log(CLASS, 0, details, ex);
      throw new CMException(1126, details, ex);
    }
  }
}
