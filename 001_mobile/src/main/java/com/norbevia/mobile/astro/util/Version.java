/*
 * Server and manifest version strings, both 1.0, as interface constants.
 */
package com.norbevia.mobile.astro.util;

/**
 * shared version information
 * 
 * 
 */
public interface Version {
	String serverVersion = "1.0";
	String manifestLatestVersion = "1.0";
}
