package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.CompressionHelper;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Stores blobs in MOB_BLOBS as numbered chunks, keyed either by user ID or by hash.
 */
public class SQLBlobDAO extends SQLBaseReportDAO implements IBlobDAO {
   
    /**
     * Despite its name, this value decides whether reading a blob decompresses it; it is never
     * used when writing.
     */
    enum CompressAction {
        doDefaultCompress,
        noCompress
    }

    private static final Class<SQLBlobDAO> CLASS = SQLBlobDAO.class;
    
    /**
     * The server configuration interface
     */
    private final IConfiguration scconfig;
    
    /**
     * Creates a new blob DAO
     * @param database the database to use
     * @param scconfig the server configuration
     */
    public SQLBlobDAO(ISQLDatabase database, IConfiguration scconfig) {
        super(database);
        this.scconfig = scconfig;
    }
    
    /**
     * Get a blob from the system.
     * 
     * @param userID
     *            The ID of the user that owns the blob.
     * @return The contents of the blob.
     * @throws CMException
     */
    @Override
    public byte[] getBlob(int userID) throws CMException {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT BLOB_VALUE, SEQUENCE, TOTAL_BLOB_SIZE FROM MOB_BLOBS WHERE USER_ID=");
        sql.append(userID);
        sql.append(" ORDER BY SEQUENCE");
        // User blobs are returned exactly as stored, with no decompression.
        return getBlobCommon(sql.toString(), CompressAction.noCompress);
    }

    /**
     * Returns the specified blob associated with the specified hash.
     * 
     * @param hash
     *            The hash associated with the blob that is to be retrieved.
     * @return A byte array containing the blob's decompressed bytes.
     * @throws CMException
     */
    @Override
    public byte[] getBlob(String hash) throws CMException {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT BLOB_VALUE, SEQUENCE, TOTAL_BLOB_SIZE FROM MOB_BLOBS WHERE HASH='");
        // Single quotes in the hash are doubled so they are read as quotes inside the SQL string
        // literal.
        sql.append(CMStringHelper.replaceAll(hash, "'", "''", true));
        sql.append("'");
        sql.append(" ORDER BY SEQUENCE");
        // Hash-keyed blobs are decompressed on read, so whatever is stored under a hash must be in
        // the compressed form CompressionHelper expects.
        return getBlobCommon(sql.toString(), CompressAction.doDefaultCompress);
    }
    
    /**
     * Joins the chunks in SEQUENCE order. The query must select columns in this order: blob value,
     * sequence, total size.
     */
    public byte[] getBlobCommon(String sql, final CompressAction compress) throws CMException
    {
        final ByteArrayOutputStream bytes[] = new ByteArrayOutputStream[1];
        final boolean found[] = new boolean[] { false };
        IResultSetAccumulator accumulator = new IResultSetAccumulator() {

            private int lastSequence = -1;
            private boolean first = true;

            @Override
            public IResultSetAccumulator.Action accumulate(ResultSet resultSet) throws Exception {
                if (first) {
                    // size the buffer from the total blob size stored with the first chunk
                    first = false;
                    int blobSize = resultSet.getInt(3);
                    // Only sequence 0 carries the total size; other rows hold NULL, which getInt
                    // reads as 0. The floor of 32 keeps the initial buffer from being zero-sized
                    // in that case.
                    blobSize = Math.max(32, blobSize); // at least 32 bytes
                    bytes[0] = new ByteArrayOutputStream(blobSize);
                }

                byte[] b = getDatabase().getBlobBytes(resultSet, 1);
                int currentSequence = resultSet.getInt(2);
                // Rows that repeat the previous sequence number are skipped, so a chunk stored
                // twice is only appended once. Empty or null chunks add nothing.
                if (b != null && b.length > 0 && currentSequence != lastSequence) {
                    bytes[0].write(b);
                }
                found[0] = true;

                // Remember the current sequence number so that repeated rows for the same sequence are skipped
                lastSequence = currentSequence;
                return IResultSetAccumulator.CONTINUE;
            }
        };
        try {
            getDatabase().executeQuery(sql, accumulator);
            // No rows at all gives null rather than an empty array, so callers can tell a missing
            // blob apart from an empty one.
            if (!found[0]) {
                return null;
            }
            if (compress == CompressAction.doDefaultCompress) {
              return CompressionHelper.decompress(bytes[0].toByteArray());
            }
            return bytes[0].toByteArray();
        } catch (CMException ex) {
            String details = "failed to read blob";
            VM.log(CLASS, 0, details, ex);
            throw new CMException(1127, details, ex);
        }
    }

    /**
     * Insert a blob into database. The caller needs to deal with any distinct compression requirements, i.e. whether the
     * provided blob must be a compressed version of hash. If the given connection is null, we create the statement against
     * the database connection. Otherwise we create against the supplied connection.
     * 
     * @param hash The blob's corresponding hash
     * @param blob the blob byte array
     * @param renderID the renderID (for debugging purposes only)
     * @param detailsLog the details log passed by the caller. Only needed for debugging
     * @param connection the connection, if any, to be used for inserting the blob.
     * @return the number of records written
     * @throws CMException
     */
    @Override
    public int insertBlob(String hash, byte[] blob, int renderID, StringBuilder detailsLog, Connection connection) throws CMException {
        // Passing -1 as the user ID chooses the hash-keyed insert. The renderID argument is not
        // used on this path.
        return insertBlobCommon(hash, -1, blob, detailsLog, connection);
    }

    @Override
    public void insertBlob(int userID, byte[] blob) throws CMException {
        // A user blob has no hash, no details log, and uses a null connection, so the database
        // supplies one.
        insertBlobCommon(null, userID, blob, null, null);
    }

    /**
     * Common function employed by both insertBlob methods.
     * 
     * @param blob
     *            The bytes to write.
     * @throws CMException
     */
    private int insertBlobCommon(String hash, int userID, byte[] blob, StringBuilder detailsLog, Connection connection) throws CMException {
        // log nulled blob
        if (blob == null) {
            // set to an empty byte array if passed null
            blob = new byte[0];
            VM.log(CLASS, 0, "encountered nulled blob hash:" + hash);
        }
        // log empty blob
        else if (blob.length == 0) {
            VM.log(CLASS, 0, "encountered empty blob hash:" + hash);
        }

        // figure out how many records we need
        int recordCount = (int) java.lang.Math.ceil(((double) blob.length) / getDatabase().getMaxBlobChunkSize());

        // set up the sql
        StringBuffer sql = new StringBuffer();
        sql.append("insert into MOB_BLOBS");
        // A user ID of 0 or more selects the user-keyed columns; any negative value falls through
        // to the hash columns.
        if (userID > -1) {
            sql.append(" (USER_ID,SEQUENCE,BLOB_VALUE, TOTAL_BLOB_SIZE)");
            sql.append(" values");
            sql.append(" (");
            sql.append(userID);
        } else {
            sql.append(" (HASH, SEQUENCE, BLOB_VALUE, TOTAL_BLOB_SIZE)");
            sql.append(" values");
            sql.append(" (");
            sql.append(hash == null ? "NULL" : "'" + CMStringHelper.replaceAll(hash, "'", "''", true) + "'");
        }
        sql.append(", ");
        // The three placeholders are, in order, the sequence number, the chunk bytes, and the
        // total size, matching the setters in the parameterizer.
        sql.append("?, ?, ?)");
        // details log debugging
        if (detailsLog != null) {
            detailsLog.append("Blob length:").append(blob.length).append(" Chunk size:").append(
                    getDatabase().getMaxBlobChunkSize()).append(" Record count:").append(recordCount).append("\n")
                    .append("SQL:").append(sql.toString()).append("\n");
        }
        InsertBlobStatementParameterizer ibsp = new InsertBlobStatementParameterizer(blob, getDatabase(), recordCount,
                detailsLog);

        try {
            int blobBatchSize = 0;
            // A batch size of zero or below, or having no configuration at all, means each row is
            // executed one at a time instead of in batches.
            if (scconfig != null)
                blobBatchSize = scconfig.getInt("Reports.BlobBatchSize", 0);

            if (blobBatchSize > 0)
            {
                getDatabase().executeBatchedPreparedStatement(connection, sql.toString(), ibsp,
                        blobBatchSize, detailsLog);                
            } else {
                getDatabase().executePreparedStatement(connection, sql.toString(), ibsp, detailsLog);
            }
        } catch (CMException ex) {
            String msg = "failed to create statement";
            VM.log(CLASS, 0, msg, ex);
            throw new CMException(1125, msg, ex);
        }
        // The returned value is the number of chunks planned, not a count the database confirmed.
        return recordCount;
    }

    /**
     * This class is responsible for parameterizing the insert blob statement. It assumes that the statement has three
     * parameters, and inserts recordCount records for blob, iterating through the blob as it goes.
     *
     */
    private static class InsertBlobStatementParameterizer extends DefaultPreparedStatementParameterizer {
        private int currentRecord = 0;
        private byte[] blob;
        private final ISQLDatabase database;
        private int recordCount = 0;
        private boolean first = true;
        StringBuilder detailsLog; // only instantiated for debugging or support

        /**
         * One instance can only run through its records once; currentRecord is never reset.
         */
        public InsertBlobStatementParameterizer(byte[] blob, ISQLDatabase database, int recordCount, StringBuilder detailsLog) {
            this.blob = blob;
            this.database = database;
            this.recordCount = recordCount;
            this.detailsLog = detailsLog;
        }

        @Override
        public boolean parameterize(PreparedStatement statement) throws CMException {
            // Returning false tells the executor there are no more rows to insert.
            if (currentRecord >= recordCount) {
                if (detailsLog != null) {
                    detailsLog.append("FINISHED currentRecord:").append(currentRecord).append("\n");
                }
                return false;
            }
            // Example with a chunk size of 4,000 and a 10,000-byte blob: record 2 covers bytes
            // 8,000 up to 10,000, a length of 2,000.
            int startByte = currentRecord * database.getMaxBlobChunkSize();
            int stopByte = java.lang.Math.min(blob.length, (currentRecord + 1) * database.getMaxBlobChunkSize());
            int length = stopByte - startByte;
            if (detailsLog != null) {
                detailsLog.append("currentRecord:").append(currentRecord).append(" startByte:").append(startByte)
                        .append(" stopByte:").append(stopByte).append(" length:").append(length).append("\n");
            }
            try {
                statement.setInt(1, currentRecord);
                database.setBlobSpecial(statement, 2, blob, startByte, length, detailsLog);
                // Readers use the total size only from the first row, to size their buffer; later
                // rows store NULL.
                if (first) {
                    // only the first blob record carries the total blob size
                    first = false;
                    statement.setInt(3, blob.length);
                } else {
                    statement.setNull(3, java.sql.Types.INTEGER);
                }
                currentRecord++;
                return true;
            } catch (SQLException ex) {
                String details = "failed to insert blob! max blob chunk size used: "
                        + database.getMaxBlobChunkSize();
                VM.log(CLASS, 0, details, ex);
                throw new CMException(1126, details, ex);
            }
        }
    }

    /**
     * Get the hashes of any rendered blobs which are not referenced by any resources.
     * 
     * @return an array of unused hashes
     * @throws CMException
     */
    @Override
    public String [] getUnusedBlobs() throws CMException {
        final ArrayList<String> hashes = new ArrayList<String>();
        // Keeps the last hash read so the error message can name where the scan got to.
        final String[] hash = new String[] { "" };

        ISQLDatabase database = null;
        Connection connection = null;
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT DISTINCT HASH FROM MOB_BLOBS WHERE HASH NOT IN ( SELECT DISTINCT HASH FROM MOB_RESOURCES )");

        try {

            database = getDatabase();
            connection = database.getConnection();

            try {
                // Dirty reads mean the list may include blobs whose referencing resources are
                // still uncommitted, or miss ones still being written. A failure here is only
                // logged, and the query runs at the connection's default isolation.
                connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            } catch (SQLException se) {
                VM.log(CLASS, 0, "Error setting read uncommitted transaction isolation", se);
            }

            database.executeQuery(connection, sql.toString(), new IResultSetAccumulator() {
                @Override
                public IResultSetAccumulator.Action accumulate(ResultSet rs) throws Exception {
                    hash[0] = rs.getString(1);
                    hashes.add(hash[0]);
                    
                    return IResultSetAccumulator.CONTINUE;
                }
            });
            
            return hashes.toArray(new String[hashes.size()]);
        } catch (CMException ex) {
            String details = "Error deleting unused blob hash:" + hash[0];
            VM.log(CLASS, 0, details, ex);
            throw new CMException(1121, details, ex);
        } finally {
            // The connection is only released if it was actually obtained, whichever way the query
            // ended.
            if (database != null && connection != null) {
                database.quietlyReleaseConnection(connection);
            }
        }
    }

    /**
     * Delete any rendered blobs which are not referenced by any resources.
     * 
     * @throws CMException
     */
    @Override
    public void deleteUnusedBlobs() throws CMException {

        try {
            StringBuffer sql = new StringBuffer();
            // Also matches user blobs, since their HASH is NULL and NULL never appears in the
            // sub-select; how the database evaluates NOT IN against the NULL hashes decides
            // whether those rows are deleted.
            sql.append("DELETE FROM MOB_BLOBS WHERE HASH NOT IN ( SELECT DISTINCT HASH FROM MOB_RESOURCES )");

            getDatabase().executeUpdate(sql.toString(), new DefaultPreparedStatementParameterizer() {
                @Override
                public boolean parameterize(PreparedStatement statement) throws Exception {
                    // Nothing is bound and false is returned because the statement has no
                    // parameters.
                    return false;
                }
            }, /* New connection */null, /* No details log entries */null);

        } catch (CMException ex) {
            String details = "Error deleting unused blobs";
            VM.log(CLASS, 0, details, ex);
            throw new CMException(1121, details, ex);
        }
    }
    
    /**
     * Deletes a blob associated with the specified user ID from the database.
     * 
     * @param userID
     *            The ID of the user that owns the blob.
     * @throws CMException
     */
    @Override
    public void deleteBlob(final int userID) throws CMException {

        try {
            StringBuffer sql = new StringBuffer();
            sql.append("DELETE FROM MOB_BLOBS WHERE (USER_ID = ?)");
            getDatabase().executeUpdate(sql.toString(), new DefaultPreparedStatementParameterizer() {
                @Override
                public boolean parameterize(PreparedStatement statement) throws Exception {
                    int i = 1;
                    statement.setInt(i++, userID);
                    // Returning false after binding ends parameterizing after this single
                    // execution.
                    return false;
                }
            }, /* New connection */null, /* No details log entries */null);

        } catch (CMException ex) {
            String details = "Error deleting cookie blob";
            VM.log(CLASS, 0, details, ex);
            throw new CMException(1121, details, ex);
        }
    }

    /**
     * Deletes a blob associated with the specified hash from the database.
     * 
     * @param hash
     *            The hash associated with the blob that is to be deleted.
     * @param detailsLog
     *            The details log, only needed for debugging.
     * @throws CMException
     */
    @Override
    public void deleteBlob(final String hash, final StringBuilder detailsLog) throws CMException {

        try {
            // The hash is passed as a bound parameter here, so it needs no quote doubling.
            VM.log(CLASS, 0, "deleting blob hash:" + hash);
            StringBuffer sql = new StringBuffer();
            sql.append("DELETE FROM MOB_BLOBS WHERE (HASH = ?)");
            if (detailsLog != null) {
                detailsLog.append("deleteBlob hash:").append(hash).append(" SQL:").append(sql.toString()).append("\n");
            }
            getDatabase().executeUpdate(sql.toString(), new DefaultPreparedStatementParameterizer() {
                @Override
                public boolean parameterize(PreparedStatement statement) throws Exception {
                    int i = 1;
                    statement.setString(i++, hash);
                    return false;
                }
            }, /* New connection */null, /* No details log entries */null);

        } catch (CMException ex) {
            String msg = "Error deleting blob hash: " + hash;
            VM.log(CLASS, 0, msg, ex);
            throw new CMException(1121, msg, ex);
        }
    }

    /**
     * Checks whether a blob corresponding to the specified hash is stored.
     * 
     * @param hash
     *            The hash associated with the blob thats existence we are checking.
     * @return True or False to indicate whether the blob exists or not, respectively.
     * @throws CMException
     */
    @Override
    public boolean blobExists(String hash) throws CMException {
        final boolean[] found = new boolean[] { false };
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT HASH FROM MOB_BLOBS WHERE HASH='");
        sql.append(CMStringHelper.replaceAll(hash, "'", "''", true));
        sql.append("'");
        try {
            getDatabase().executeQuery(sql.toString(), new IResultSetAccumulator() {
                @Override
                public IResultSetAccumulator.Action accumulate(ResultSet rs) throws Exception {
                    found[0] = true;
                    // One row is enough to prove the blob exists, so the scan stops at the first
                    // match.
                    return IResultSetAccumulator.STOP;
                }
            });
        } catch (CMException ex) {
            String details = "Error querying for blob existance: " + hash + "";
            VM.log(CLASS, 0, details, ex);
            throw new CMException(1127, details, ex);
        }

        return found[0];
    }

    /**
     * Checks how many records exist for a blob
     * 
     * @param hash
     *            the hash association with the blob we are checking
     * @param userID
     *            the user associated with the blob we are checking. If this is not set to -1 then the hash is ignored.
     * @return the number of records
     * @throws CMException
     * 
     */
    @Override
    public int blobRecordCount(String hash, int userID, StringBuilder detailsLog) throws CMException {
        final int[] count = new int[] { 0 };
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT COUNT(*) FROM MOB_BLOBS WHERE ");
        // Any user ID of 0 or more takes priority, and the hash is then ignored.
        if (userID > -1) {
            sql.append("USER_ID=");
            sql.append(userID);
        } else {
            sql.append("HASH='");
            sql.append(CMStringHelper.replaceAll(hash, "'", "''", true));
            sql.append("'");
        }
        if (detailsLog != null) {
            detailsLog.append("blobRecordCount SQL:").append(sql.toString()).append("\n");
        }
        try {
            getDatabase().executeQuery(sql.toString(), new IResultSetAccumulator() {
                @Override
                public IResultSetAccumulator.Action accumulate(ResultSet rs) throws Exception {
                    count[0] = rs.getInt(1);
                    return IResultSetAccumulator.STOP;
                }
            });
        } catch (CMException ex) {
            String msg = "Error querying for blob record count: " + hash + "";
            VM.log(CLASS, 0, msg, ex);
            throw new CMException(1127, msg, ex);
        }

        return count[0];
        
    }
}
