package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.io.OutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * Conversions between VM colors and image formats and their SWT counterparts.
 */
public final class SESwtHelper
{
    private static final Class CLASS = SESwtHelper.class;

    private SESwtHelper()
    {
    }

    /**
     * Turns a VM color 0xRRGGBB into an SWT color; any top byte is ignored. The color holds no
     * native resource, so callers may dispose it or not.
     */
    public static Color vmColorToSwtColor(int vmColor)
    {
        // For example 0x123456 gives red 0x12, green 0x34 and blue 0x56.
        return new Color((vmColor >> 16) & 0xFF, (vmColor >> 8) & 0xFF, vmColor & 0xFF);
    }

    /**
     * Encodes the image as VM.IMAGE_PNG or VM.IMAGE_JPEG into the stream, which is left open.
     */
    public static void saveSwtImage(Image img, OutputStream out, int imageType) throws CMException
    {
        int swtType;
        // Only these two types are accepted. The error codes match SEAwtHelper.saveAwtImage.
        if (imageType == VM.IMAGE_PNG)
            swtType = SWT.IMAGE_PNG;
        else if (imageType == VM.IMAGE_JPEG)
            swtType = SWT.IMAGE_JPEG;
        else
            throw new CMException(1137, "invalid or unsupported image type (" + imageType + ")");

        ImageLoader loader = new ImageLoader();
        // A single frame; the loader saves the ImageData in this array.
        loader.data = new ImageData[] { img.getImageData() };
        try
        {
            // Encoding failures come back as SWTException and are rethrown as CMException 1000, so
            // callers see one exception type.
            loader.save(out, swtType);
        }
        catch (SWTException ex)
        {
            VM.log(CLASS, 3, "failed to save image", ex);
            throw new CMException(1000, "failed to save image", ex);
        }
    }
}
