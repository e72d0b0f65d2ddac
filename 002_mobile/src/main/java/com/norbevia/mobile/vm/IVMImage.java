package com.norbevia.mobile.vm;

import com.norbevia.mobile.common.CMException;

import java.io.OutputStream;

/**
 * An interface to define the image object that is created by a painter, an
 * image can be used to paint on the display by calling the drawImage method of
 * the same painter or an other painter of the same kind.
 * 
 * 
 */
public interface IVMImage extends IVMSerializable
{
    /** Disposes the image */
    public void onImageDispose();

    /** Reads the RGB values of this image in the given array */
    public void onImageGetRGB(int[] rgbArray, int offsetRGB, int scanlen, int x, int y, int w, int h);

    /** Returns the image size */
    public VMPoint onImageGetSize();

    /** Sets the RGB values of the given array to this image */
    public void onImageSetRGB(int[] rgbArray, int offsetRGB, int scanlen, int x, int y, int w, int h);

    /**
     * Saves this image encoded in the given format into the given output stream.
     */
    public void onImageSaveEncodedImage(int format, OutputStream stream) throws CMException;

}
