/*
 * Contract for turning a resource path into a generated resource name.
 */
package com.norbevia.mobile.server.html;

public interface IResourceNameGenerator {
	
	public String generateResourceName(String resourcePath);
}
