package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.server.admin.IAdminNotifier;
import com.norbevia.mobile.vm.VM;

import java.sql.Connection;
import java.util.LinkedHashMap;

/**
 * Delegates to SQLBlobDAO and adds a verified insert with retries and admin notification.
 */
public class BlobManager {
    private static Class<BlobManager> CLASS = BlobManager.class;

    private final IBlobDAO blobDAO;

    private final IConfiguration scconfig;

    private final IAdminNotifier adminNotifier;

    /**
     * scconfig may be null; debug details and combined commit are then both off.
     */
    public BlobManager(ISQLDatabase database, IConfiguration scconfig, IAdminNotifier adminNotifier) {
        this.blobDAO = new SQLBlobDAO(database, scconfig);
        this.scconfig = scconfig;
        this.adminNotifier = adminNotifier;
    }

    public void deleteBlob(int userID) throws CMException {
        blobDAO.deleteBlob(userID);
    }

    public void deleteBlob(String hash, StringBuilder detailsLog) throws CMException {
        blobDAO.deleteBlob(hash, detailsLog);
    }

    public String[] getUnusedBlobs() throws CMException {
        return blobDAO.getUnusedBlobs();
    }

    public void deleteUnusedBlobs() throws CMException {
        blobDAO.deleteUnusedBlobs();
    }

    public void insertBlob(int userID, byte[] blob) throws CMException {
        blobDAO.insertBlob(userID, blob);
    }

    /**
     * Inserts a blob unless one with the same hash already exists. Unless combined commits are configured, the number of
     * stored blob records is checked after each insert; on a mismatch the blob is deleted and inserted again, up to a
     * limited number of attempts. Problems and recovered retries are reported to the admin notifier.
     * 
     * @param hash
     * @param blob
     * @param renderID
     * @param connection
     * @return The number of blob records found after the insert, or 0 if no verified insert took place
     * @throws CMException
     */
    public int insertBlob(String hash, byte[] blob, int renderID, Connection connection) throws CMException {

        int actualRecords = 0;

        StringBuilder detailsLog = null;

        try {

            //
            // check to see if the blob already exists
            //

            if (!blobDAO.blobExists(hash)) {

                String problemMsg = "Problematic blob render:" + renderID + " hash:" + hash + " RESULT:";

                //
                // make sure we have a valid blob
                //

                if (blob == null) {
                    problemMsg += "SKIPPED - NULL BLOB";
                    throw new CMException(1126, problemMsg);
                } else if (blob.length == 0) {
                    problemMsg += "SKIPPED - EMPTY BLOB";
                    throw new CMException(1126, problemMsg);
                }

                boolean done = false;
                int count = 0;

                if (scconfig != null && scconfig.getBoolean("Debug.OutputDetails", false)) {
                    detailsLog = new StringBuilder();
                }

                // combined commit: insert once without verifying the record count
                if (scconfig != null && scconfig.getBoolean("Reports.CombinedResourceBlobCommit", false)){
                    blobDAO.insertBlob(hash, blob, renderID, detailsLog, connection);
                } else {
                    // count rises on each mismatch, and the sixth mismatch throws. That allows at
                    // most 6 inserts and 5 deletes.
                    while (!done) {
                        int expectedRecords = blobDAO.insertBlob(hash, blob, renderID, detailsLog, connection);
                        actualRecords = blobDAO.blobRecordCount(hash, -1, detailsLog);
                        if (detailsLog != null) {
                            detailsLog.append("Attempt:").append(count).append(" Expected records:").append(expectedRecords).append(" Actual records:").append(actualRecords).append("\n").append("*******").append("\n");
                        }
                        // Zero records after an insert fails at once, without a retry.
                        if (actualRecords == 0) {
                            problemMsg += "RESULT - EMPTY BLOB";
                            throw new CMException(1126, problemMsg);
                        } else if (expectedRecords != actualRecords) {
                            if (++count > 5) {
                                done = true;
                                problemMsg += "FAILED expected:" + expectedRecords + " actual:" + actualRecords;
                                throw new CMException(1126, problemMsg);
                            }
                            // The hash's records are deleted before the next insert, so the next
                            // count reflects only that insert.
                            blobDAO.deleteBlob(hash, detailsLog);
                        } else {
                            done = true;
                        }
                    }
                    // A success that needed retries is still reported, with "SUCCESS" appended to
                    // the message.
                    if (count > 0) {
                        problemMsg += "SUCCESS";
                        sendAdminNotification(renderID, null, problemMsg, detailsLog);
                    }
                }
            }
            return actualRecords;
        } catch (CMException ex) {
            // Every CMException, including those thrown by the DAO, is reported with the collected
            // details before it is rethrown.
            sendAdminNotification(renderID, ex, null, detailsLog);
            throw ex;
        }
    }

    /**
     * @param hash
     * @param userID
     * @param detailsLog
     * @return Count of blob records
     * @throws CMException
     */
    public int blobRecordCount(String hash, int userID, StringBuilder detailsLog) throws CMException {
        return blobDAO.blobRecordCount(hash, userID, detailsLog);
    }

    public byte[] getBlob(int userID) throws CMException {
        return blobDAO.getBlob(userID);
    }

    public byte[] getBlob(String hash) throws CMException {
        return blobDAO.getBlob(hash);
    }

    public boolean blobExists(String hash) throws CMException {
        return blobDAO.blobExists(hash);
    }

    /**
     * A LinkedHashMap keeps the keys in the order they were added. Notifier failures are logged
     * and swallowed so they never replace the original exception.
     */
    private void sendAdminNotification(int renderID, CMException ex, String comments, StringBuilder detailsLog) {
        if (adminNotifier != null) {
            LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
            info.put("Render ID", Integer.toString(renderID));
            if (ex != null) {
                info.put("Error Message", ex.getMessage());
            }
            if (comments != null) {
                info.put("Comments", comments);
            }
            if (detailsLog != null) {
                info.put("Error Details", detailsLog.toString());
            }
            try {
                adminNotifier.notify(info);
            } catch (Exception e) {
                VM.log(CLASS, 2, "Failed admin notification", e);
            }
        }
    }
}
