package com.norbevia.mobile.vm;

/**
 * The painter interface actually implements the drawing methods required to
 * "paint" a render page to the device. The painter has done things like set
 * fonts, colors, and text.
 * 
 * 
 */
public interface IVMPainter
{
    /** Adds the x,y offset to any coordinate */
    public void addOffset(int addX, int addY);

    /**
     * The painter is responsible for creating an image. The resulting image is
     * meant to be cached by the VM.
     */
    public IVMImage createImage(int imageFormat, byte[] data);

    /**
     * Creates an image from the supplied resource
     * 
     * @param filename
     *            of the resource
     */
    public IVMImage createImage(String filename);

    /**
     * Creates an image of given size. The new image should be cleared with the
     * current background color.
     */
    public IVMImage createImage(int width, int height);

    /**
     * Creates an off-screen image painter that will be targeted at the given
     * image.
     * 
     * The offset of the painter should be set to the position of the desired
     * center of rotation if the painter is expected to rotate. Note that the
     * offset is not restored when the painter is destroyed; it's still up to
     * you to reset it after use.
     * 
     * @param width
     *            in physical pixels of the image to render into.
     * @param height
     *            in physical pixels of the image to render into.
     */
    public IVMPainter createImagePainter(int width, int height);

    /** Disposes a painter */
    public void dispose();

    /** Draws the given image */
    public void drawImage(int x, int y, IVMImage image);

    /** Draws the given image stretched and clipped to a given rectangle */
    public boolean drawStretchedImage(int x, int y, int width, int height, IVMImage image);

    /** Draws a line from A to B */
    public void drawLine(int x1, int y1, int x2, int y2);

    /** Draws a string */
    public void drawString(int x, int y, String string);

    /** Draws a rectangle */
    public String drawRect(boolean[] useFill, int icons[], int x, int y, int width, int height);

    /** Draws a non-filled rectangle */
    public void drawRect(int x, int y, int width, int height);

    /** Fills a rectangle */
    public String fillRect(int x, int y, int width, int height);

    /** Returns the height of a font under the current painter */
    public int getFontHeight();

    /** Returns the actual image added if the painter is an image painter or null */
    public IVMImage getImage();

    /** Releases the image that may be owned by an image painter. */
    public IVMImage releaseImage();

    /**
     * Returns the size of a string on the current painter including the
     * remaining vertical pixels from the baseline (descent) to the bottom of
     * the string.
     */
    public VMPoint measureString(String string);

    /**
     * Returns the height of a string on the current painter excluding the
     * vertical pixels from the baseline (descent) to the bottom of the string.
     */
    public int getHeight(String string);

    /** Returns the width of a string on the current painter */
    public int getWidth(String string);

    /** Checks if the following text-scaling factor is supported. */
    public boolean isSupportedTextScale(double dblCurrentScale);

    /** Sets the current background color of the painter */
    public void setBackgroundColor(int color);

    /** Sets the current color of the painter */
    public void setColor(int color);

    /**
     * Sets and caches the current font of the painter.
     * 
     * @param flags
     *            font flags
     * @param scale
     *            the text size scale.
     */
    public void setFont(int flags, double scale);

}
