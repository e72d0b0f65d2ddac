/*
 * Holds a downloadable resource's URL, path and a cache hash. The hash changes whenever the path
 * or its last-modified value changes.
 */
package com.norbevia.mobile.server.runner.cw;

import java.util.Calendar;

import org.apache.commons.codec.digest.DigestUtils;

public class CWStaticResource {

	private String path;
	private String hash;
	private String downloadUrl;

	public CWStaticResource(String _downloadUrl, String _path, String lastModified) {
		downloadUrl = _downloadUrl.trim();
		path = _path.trim();
		// Hashes the path as given, before trimming, so surrounding spaces change the hash.
		hash = calculateHash(_path, lastModified);
	}
	
	public String getPath() {
		return path;
	}

	public String getHash() {
		return hash;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

    /**
     * Set once when the class loads, so it stays fixed for the process's lifetime.
     */
    private final static String timeStamp = String.format("%d", Calendar.getInstance().getTimeInMillis());
	
	/**
	 * With a lastModified value, the hash is the MD5 hex of path plus that value. Without one, it
	 * uses path plus the load-time stamp.
	 */
	private static String calculateHash(String _path, String lastModified) {
		String ret = null;
		// lastModified is CES's method of getting cache references.
		if (lastModified != null)
			ret = DigestUtils.md5Hex(_path + lastModified);
		else 
			// no cache!
			ret = DigestUtils.md5Hex(_path + timeStamp);
		return ret;
	}
}
