package com.norbevia.mobile.server.irot;

/**
 * Reads the IROT version string from a version file.
 */
public interface IIrotVersionExtractor {

	/**
	 * Retrieves the current IROT version from a file in the iROT resource directory
	 */
	public String getIrotVersion(String irotVersionFilePath);
}
