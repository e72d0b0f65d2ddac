/*
 * Declares callbacks that receive generated resources: either raw bytes with their content, node,
 * page and style metadata, or a static resource path with an alias.
 */
package com.norbevia.mobile.c8;

public interface IResourceProcessor
    {
		public void processResource( byte[] resource, String mimeType, String contentID, String nodeID, String modelSetID, int contentSize, int promptID, int pageCount, int stylesIndex, int flags, int resourceIndex );
		public void processStaticResource( String resourcePath, String alias, int flags, int resourceInex );
}
