/*
 * Declares the package-private operations on temp storage records: finding them by id or path,
 * listing every path, creating, updating and removing them, with each method able to throw
 * CMException.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

import java.util.Date;

interface ITempStorageDAO {

  /**
   * Removes a specified temp storage. By default, also erase the file from the
   * device.
   * 
   * @param tempStorage
   * @throws CMException
   */
  public void removeTempStorage(TempStorageObject tempStorage)
    throws CMException;

  public String[] findAllTempStoragePaths()
    throws CMException;

  public TempStorageObject findTempStorageById(int id)
    throws CMException;

  public TempStorageObject findTempStorageByPath(String path)
    throws CMException;

  /**
   * Two creation overloads exist: this one takes a path and a zip flag, the one below takes no
   * arguments.
   */
  public TempStorageObject createTempStorage(String path, boolean doZip)
    throws CMException;

  public TempStorageObject createTempStorage()
    throws CMException;

  public void updateTempStorage(TempStorageObject tempStorage)
    throws CMException;

  public void removeTempStorageModifiedBefore(Date date)
    throws CMException;

  public void removeAllTempStorage()
    throws CMException;

  public boolean tempStoragePathExists(int id)
    throws CMException;

}
