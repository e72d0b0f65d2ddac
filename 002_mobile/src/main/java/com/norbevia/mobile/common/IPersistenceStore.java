package com.norbevia.mobile.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Path-keyed storage abstraction; callers address files only by the string paths it returns or
 * accepts.
 */
public interface IPersistenceStore
{
    /** Special subdirectory string for use in createTempPath(), indicating the default temporary file folder. */
    public static final String TEMP_SUBDIR = "";

    /** Default prefix string for use in createTempPath(). */
    public static final String TEMP_PREFIX = "mob";
    
    /**
     * Creates a path for a temporary file.
     * 
     * @param prefix a string with the prefix for the path of the file.
     * @param suffix a string with the suffix (i.e. extension - e.g. "zip") for the path of the file.
     * @param subdirectory the subdirectory in which to place the file.
     * @param newPath a boolean flag for creating the path.
     * @return the path.
     * @throws IOException for a variety of reasons.
     */
    public String createTempPath(String prefix, String suffix, String subdirectory, boolean newPath) throws IOException;
    
    /**
     * Opens a OutputStream used to write to the given path.
     * 
     * @param path the full path of the file (or directory) to open for writing.
     * @param toEndOfFile if true, append the buffer to the end of the file; otherwise, reset the file.
     * 
     * @return OutputStream used to write to the given path.
     * @throws IOException for a variety of reasons.
     */
    public OutputStream create(String path, boolean toEndOfFile) throws IOException;

    /**
     * Opens an InputStream used to read from the given path.
     * 
     * @param path the full path of the file (or directory) to open for reading.
     * @return InputStream used to read from the given path.
     * @throws IOException for a variety of reasons.
     */
    public InputStream get(String path) throws IOException;

    /**
     * Returns true if the given path is found in the persistence store.
     * @param path The path to search for.
     * @return true if the path exists, false if not.  This method will not throw an exception.
     */
    public boolean exists(String path);

    /**
     * Finds all of the paths that have been used in this persistence store.
     * @return a list of Strings of saved paths, or null if there are no saved paths.
     * @throws IOException If there is a problem getting the paths.
     */
    public String[] findAllPaths() throws IOException;

    /**
     * Removes the given path from the persistence store.
     * @param path The path to remove.
     * @return true if something was removed, false if not.
     * @throws IOException If there is a problem removing the path.
     */
    public boolean remove(String path) throws IOException;

    /**
     * Opens an OutputStream used to write a temporary file.
     * 
     * @return OutputStream used to write the temporary file.
     * @throws IOException for a variety of reasons.
     */
    public OutputStream createFileTempWriter(StringBuffer path, String reset) throws IOException;
}
