package com.norbevia.mobile.server.runner;

/**
 * Defines a thumbnail that we will cache in the persistence layer and return as a report resource
 *
 */
public class ThumbnailDefinition {

    /**
     * Shared 320 by 320 thumbnail in format 14 that ignores the page index, so every page gets a
     * thumbnail.
     */
    public static ThumbnailDefinition largeThumb = new ThumbnailDefinition(14, 320, 320, false);

    private boolean usePageIndex;
    private int resourceFormat;
    private int height;
    private int width;

    /**
     * @param usePageIndex true if we need to inspect the page-index in the url and if it is not 1, return an empty array of bytes
     * @param lfFormat the format we want
     * @param lfHeight the max height of the thumbnail
     * @param lfWidth the max width of the thumbnail
     */
    public ThumbnailDefinition(int lfFormat, int lfHeight, int lfWidth, boolean usePageIndex) {
        super();
        resourceFormat = lfFormat;
        height = lfHeight;
        width = lfWidth;
        this.usePageIndex = usePageIndex;
    }

    public int getResourceFormat() {
        return resourceFormat;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
    
    /**
     * When true, only page 1 produces thumbnail bytes and any other page index gives an empty
     * array.
     */
    public boolean usePageIndex() {
		return usePageIndex;
	}
    
}
