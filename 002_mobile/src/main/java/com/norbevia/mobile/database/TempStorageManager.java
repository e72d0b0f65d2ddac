/*
 * Facade over a SQLTempStorageDAO that is built from the given database. Each method passes its
 * arguments and result straight through, and any CMException from the DAO propagates unchanged. It
 * covers creating, finding, updating and removing temporary storage records.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

import java.util.Date;

public class TempStorageManager {

    private final ITempStorageDAO tsDAO;

    public TempStorageManager(ISQLDatabase database) {
        tsDAO = new SQLTempStorageDAO(database);
    }

    public TempStorageObject createTempStorage() throws CMException {
        return tsDAO.createTempStorage();
    }

    /**
     * The path and overwrite flag are passed unchanged, and the DAO decides what overwrite does.
     */
    public TempStorageObject createTempStorage(String path, boolean overwrite) throws CMException {
        return tsDAO.createTempStorage(path, overwrite);
    }

    public String[] findAllTempStoragePaths() throws CMException {
        return tsDAO.findAllTempStoragePaths();
    }

    public TempStorageObject findTempStorageById(int id) throws CMException {
        return tsDAO.findTempStorageById(id);
    }

    public TempStorageObject findTempStorageByPath(String path) throws CMException {
        return tsDAO.findTempStorageByPath(path);
    }

    public void removeAllTempStorage() throws CMException {
        tsDAO.removeAllTempStorage();
    }

    public void removeTempStorage(TempStorageObject ts) throws CMException {
        tsDAO.removeTempStorage(ts);
    }

    public void removeTempStorageModifiedBefore(Date modified) throws CMException {
        tsDAO.removeTempStorageModifiedBefore(modified);
    }

    /**
     * The path is an int here, which fits TempStorageObject, whose path is its id written in
     * decimal.
     */
    public boolean tempStoragePathExists(int path) throws CMException {
        return tsDAO.tempStoragePathExists(path);
    }

    public void updateTempStorage(TempStorageObject ts) throws CMException {
        tsDAO.updateTempStorage(ts);
    }

}
