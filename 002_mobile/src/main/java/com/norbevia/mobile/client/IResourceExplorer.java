package com.norbevia.mobile.client;

import java.io.IOException;
import java.util.Hashtable;

public interface IResourceExplorer {

	/**
	 * Host type.
	 * @return A populated String.
	 */
	public String getHostType();

	/**
	 * Has the collection of roots been acquired?
	 * @param path Path to test.
	 * @return true if acquired
	 */
	public boolean isCached(String path);

	/**
	 * List of root resources.
	 * @return An array of file names.  May return null if no roots.
	 * @throws IOException
	 */
	public String[] listRoots() throws IOException;

	/**
	 * List resources at specified path.
	 * @param path
	 * @return An array of resource names.  May return null if not children.
	 * @throws IOException
	 */
	public String[] list(String path) throws IOException;
	
	/**
	 * Return parent.
	 * @param path 
	 * @return parent path
	 */
	public String getParent(String path);

	/**
	 * Connect to resource at specified path.
	 * @param path
	 * @return connected resource 
	 * @throws IOException
	 */
	public Object connect(String path) throws IOException;

	/**
	 * Describe resource at specified path.
	 * @param path
	 * @return A populated Hashtable.
	 * @throws IOException
	 */
	public Hashtable describe(String path) throws IOException;
}
