/*
 * Holds an image's blob id together with its width and height, with -1 marking unknown dimensions.
 * A static helper reads the dimensions of encoded image bytes through ImageIO.
 */
package com.norbevia.mobile.common;

import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageInfo
{
    private static final Class CLASS = ImageInfo.class;

    /**
     * Index constants into the two-element array that getDimensions returns.
     */
    public static final int WIDTH = 0;
    public static final int HEIGHT = 1;

    private int blobID;
    private int width, height;

    public ImageInfo(int blobID, int width, int height)
    {
        this.blobID = blobID;
        this.width = width;
        this.height = height;
    }

    /**
     * If we have an image id but no height/width.
     * @param blobID
     */
    public ImageInfo(int blobID)
    {
        this.blobID = blobID;
        // -1 matches the value getDimensions leaves in place when it cannot read an image.
        width = -1;
        height = -1;
    }
    
    /**
     * Picks the first reader ImageIO offers for the bytes and asks it for the size of the image at
     * its minimum index. Any exception is logged and leaves the result as {-1, -1}. This covers
     * null bytes and bytes that no reader recognises, where next() throws.
     */
    public static int[] getDimensions(byte[] precachedBytes) { 
        int[] dimensions = new int[] { -1, -1 };
        Iterator<ImageReader> imageReaderIt = null;
        ImageInputStream imageIn = null;
        ImageReader imageReader = null;
        try {
            imageIn = ImageIO.createImageInputStream(new ByteArrayInputStream(precachedBytes));
            imageReaderIt = ImageIO.getImageReaders( imageIn );
            imageReader = imageReaderIt.next();
            // The reader must be given its input before getWidth and getHeight can read the
            // header.
            imageReader.setInput( imageIn );
            
            dimensions[WIDTH] = imageReader.getWidth(imageReader.getMinIndex());
            dimensions[HEIGHT] = imageReader.getHeight(imageReader.getMinIndex());
        }
        catch ( Exception e ) {
            VM.log(CLASS, 0, "Couldn't obtain height/width for an image, exception: " +e);
        }
        finally {
            // The reader and the stream are released even after a failure; a failed close is
            // ignored because the dimensions are already settled.
            if (imageReader != null) {
                imageReader.dispose();
            }
            if (imageIn != null) {
                try {
                    imageIn.close();
                } catch (IOException e) {
                    // Nothing to do about it
                }
            }
        }
        return dimensions;
    }
    
    public int getBlobID()
    {
        return blobID;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
