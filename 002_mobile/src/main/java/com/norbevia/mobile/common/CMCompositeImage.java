/*
 * Splits one large image into a grid of tiles, each an IVMImage made by the image factory and
 * stored in a table keyed by column and row. init works out the grid from width, height and tile
 * size and fills every cell with a blank image; set swaps a tile and disposes the one it replaces.
 * Saving writes a format byte, width, height and tile size, then each tile column by column;
 * loading reads the same fields after the format byte and replaces the blank tiles in that order.
 */
package com.norbevia.mobile.common;

import com.norbevia.mobile.vm.IVMImage;
import com.norbevia.mobile.vm.VMPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An image that consists of a grid of image tiles. This class handles the tile bookkeeping, disposal and serialization; subclasses supply the pixel
 * operations and encoding.
 * 
 * 
 */
public abstract class CMCompositeImage implements IVMImage {

	/**
	 * Written ahead of the size fields by onSerializableSave but not read by onSerializableLoad.
	 */
	static final byte FORMAT = 4;

    /**
     * Tile images keyed by VMPoint(column, row); null until init runs.
     */
    private Hashtable m_images;
    /**
     * Blank images from createBlankImage keyed by VMPoint(width, height), created on first use.
     */
    private Hashtable m_blankImageCache;
    private int m_tileSize;
    private int m_numRows;
    private int m_numColumns;
    private VMPoint m_size;
    private final ICMImageFactory m_imageFactory;

    /**
     * Leaves size, grid and tile table unset, so init or onSerializableLoad must run before tiles
     * are used.
     */
    public CMCompositeImage(final ICMImageFactory imageFactory) {
        m_imageFactory = imageFactory;
    }

    /**
     * The stream must already be past the format byte, since loading starts at the width.
     */
    public CMCompositeImage(final ICMImageFactory imageFactory, DataInputStream din) throws IOException {
        m_imageFactory = imageFactory;
        onSerializableLoad(din);
    }

    public CMCompositeImage(final ICMImageFactory imageFactory, int width, int height, int tileSize) {
        m_imageFactory = imageFactory;
        init(width, height, tileSize);
    }

    protected void setSize(VMPoint newSize) {
        m_size = newSize;
    }

    public final int getTileSize() {
        return m_tileSize;
    }

    public final VMPoint onImageGetSize() {
        return m_size;
    }

    protected ICMImageFactory getImageFactory() {
        return m_imageFactory;
    }

    protected synchronized void init(int width, int height, int maxTileSize) {
        setSize(new VMPoint(width, height));
        m_tileSize = maxTileSize;

        // Partial tiles round up: a 250 by 120 image with tile size 100 has 3 columns and 2 rows.
        m_numColumns = (int) Math.ceil((double) width / m_tileSize);
        m_numRows = (int) Math.ceil((double) height / m_tileSize);

        // build up our tiles
        m_images = initTiles();
    }

    private Hashtable initTiles() {
        Hashtable images = new Hashtable();
        for (int x = 0; x < getNumColumns(); x++) {
            for (int y = 0; y < getNumRows(); y++) {
                VMPoint dim = calcTileSize(x, y);
                images.put(new VMPoint(x, y), createBlankImage(dim.x, dim.y));
            }
        }

        return images;
    }

    private VMPoint calcTileSize(int tileX, int tileY) {
        if (tileX < 0 || tileX >= getNumColumns() || tileY < 0 || tileY >= getNumRows())
            throw new IllegalArgumentException("Tile doesn't exist at (" + tileX + ", " + tileY + ")");

        int width = m_tileSize;
        // An edge tile gets the remainder: column 2 of a 250-wide image with tile size 100 would
        // end at 300, past 250, so its width is 250 % 100 = 50; an exact multiple keeps the full
        // size.
        if ((tileX * m_tileSize + m_tileSize) > (onImageGetSize().x))
            width = onImageGetSize().x % m_tileSize;

        int height = m_tileSize;
        if ((tileY * m_tileSize + m_tileSize) > (onImageGetSize().y))
            height = onImageGetSize().y % m_tileSize;

        return new VMPoint(width, height);
    }

    public final int getNumRows() {
        return m_numRows;
    }

    public final int getNumColumns( ) {
        return m_numColumns;
    }

    private synchronized Hashtable getBlankImageCache() {
        if (m_blankImageCache == null) {
            m_blankImageCache = new Hashtable(3);
        }

        return m_blankImageCache;
    }

    private synchronized IVMImage createBlankImage(int width, int height) {
        VMPoint p = new VMPoint(width, height);
        if (getBlankImageCache().contains(p))
            return (IVMImage) getBlankImageCache().get(p);
        try {
            // A factory failure surfaces as an unchecked RuntimeException, so init and the
            // constructors calling it declare no IOException.
            IVMImage blank = getImageFactory().create(width, height);
            getBlankImageCache().put(p, blank);
            return blank;
        } catch (IOException ioe) {
            throw new RuntimeException("Can't create blank image from imageFactory: " + ioe.toString());
        }
    }

    /**
     * Disposes all tiles and all cached blank images.
     */
    public final synchronized void onImageDispose() {
        // Tiles are disposed and the table emptied first, then the cached blanks; afterwards get
        // returns null for every cell.
        Enumeration enm = m_images.keys();
        while (enm.hasMoreElements()) {
            VMPoint p = (VMPoint) enm.nextElement();
            IVMImage im = (IVMImage) m_images.get(p);
            if (im != null)
                im.onImageDispose();
        }
        m_images.clear();

        enm = getBlankImageCache().keys();
        while (enm.hasMoreElements()) {
            VMPoint p = (VMPoint) enm.nextElement();
            IVMImage im = (IVMImage) getBlankImageCache().get(p);
            if (im != null)
                im.onImageDispose();
        }
        getBlankImageCache().clear();
    }

    protected synchronized IVMImage get(int tileX, int tileY) {
        // Returns null for coordinates outside the grid rather than throwing.
        return (IVMImage) m_images.get(new VMPoint(tileX, tileY));
    }

    /**
     * This will set a new image for the given tile and dispose the old image. Note: passing null leaves the tile unchanged.
     */
    public final synchronized void set(int tileX, int tileY, IVMImage image) {
        IVMImage old = (IVMImage) m_images.get(new VMPoint(tileX, tileY));
        // Only existing cells can be replaced, so coordinates outside the grid throw.
        if (old == null)
            throw new IllegalArgumentException("Tile doesn't exist at (" + tileX + ", " + tileY + ")");

        if (image != null) {
            m_images.put(new VMPoint(tileX, tileY), image);
            old.onImageDispose();
        }
    }

    public abstract void onImageGetRGB(int[] rgbData, int offset, int scansize, int x, int y, int width, int height);

    public abstract void onImageSetRGB(int[] rgbData, int offset, int scansize, int x, int y, int width, int height);

    public final void onSerializableSave(DataOutputStream out) throws IOException {
        // Locks the tile table, not this object, while the header and tiles are written.
        synchronized (m_images) {
            // first, write the format and the overall size information, then each tile
            out.writeByte(FORMAT);
            // The header is 13 bytes: one format byte and three ints for width, height and tile
            // size.
            out.writeInt(onImageGetSize().x);
            out.writeInt(onImageGetSize().y);
            out.writeInt(m_tileSize);

            // Column-major order, x outer and y inner, matching the order onSerializableLoad
            // reads.
            for (int x = 0; x < getNumColumns(); x++) {
                for (int y = 0; y < getNumRows(); y++) {
                    IVMImage img = get(x, y);
                    img.onSerializableSave(out);
                }
            }
        }
    }

    public synchronized final void onSerializableLoad(DataInputStream in) throws IOException {

        // read the overall size information, then each tile; the format byte is not read here
        int width = in.readInt();
        int height = in.readInt();
        int tileSize = in.readInt();
        // init rebuilds the grid with blank tiles, each of which the loop below replaces through
        // set, disposing the blank.
        init(width, height, tileSize);

        for (int x = 0; x < getNumColumns(); x++) {
            for (int y = 0; y < getNumRows(); y++) {
                set(x, y, m_imageFactory.create(in));
            }
        }
    }

    public abstract void onImageSaveEncodedImage(int formatType, OutputStream out) throws CMException;
}
