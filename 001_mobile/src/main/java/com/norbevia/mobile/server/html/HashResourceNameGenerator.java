/*
 * Names a resource by an optional prefix, the MD5 hex digest of its path joined with the current
 * time in milliseconds, and the extension of the path's URI path part. Because the time is part of
 * the digest, the same path generally gets a different name at a different millisecond.
 */
package com.norbevia.mobile.server.html;

import com.norbevia.mobile.common.CMPathHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;

import org.apache.commons.codec.digest.DigestUtils;

public class HashResourceNameGenerator implements IResourceNameGenerator{
	
	private final String mPrefix;
	
	public HashResourceNameGenerator(String prefix) {
		mPrefix = prefix;
		
	}

	@Override
	public String generateResourceName(String resourcePath) {		
		
		String timeStamp = getCurrentTimeStamp();
		String pathHash = DigestUtils.md5Hex(resourcePath + timeStamp);
		StringBuilder newName = new StringBuilder();
		if(mPrefix != null){
			newName.append(mPrefix);
		}
		
		newName.append(pathHash);
		String ext = getExtension(resourcePath);
		if(ext != null){
			newName.append(ext);
		}

		return newName.toString();
	}
	
	/**
	 * Protected so a subclass can supply a fixed stamp and make names repeatable.
	 */
	protected String getCurrentTimeStamp(){
		return String.format("%d",Calendar.getInstance().getTimeInMillis());
	}

	/**
	 * A path that is not a valid URI gives null, so no extension is appended; query and fragment
	 * are ignored because only the URI path is examined.
	 */
	private String getExtension(String path){
		String extension = null;
		try {
			URI uri = new URI(path);
			extension = CMPathHelper.getPathExt(uri.getPath());
		} catch (URISyntaxException e) {}	
		
		return extension;
	}

	
}
