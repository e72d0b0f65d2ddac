package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.IVMImage;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMPoint;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps one AWT image so the VM can draw, serialize, read and write pixels of it. The wrapped
 * image may be null (an image that failed to decode); painters skip such images, every other
 * method except getAwtImage and onImageDispose needs it set.
 */
public class SEAwtImage implements IVMImage
{
    /**
     * awtImage may be null.
     */
    public SEAwtImage(BufferedImage awtImage)
    {
        m_awtImage = awtImage;
    }

    public BufferedImage getAwtImage()
    {
        return m_awtImage;
    }

    /**
     * Stream layout: width, height, then width x height pixels as 0xAARRGGBB, row by row;
     * onSerializableLoad reads the same order.
     */
    public void onSerializableSave(DataOutputStream out) throws IOException
    {
        int width = m_awtImage.getWidth();
        int height = m_awtImage.getHeight();
        out.writeInt(width);
        out.writeInt(height);

        // One row buffer is reused, so memory stays at width ints rather than the whole image.
        // Each pixel takes 4 bytes, so a 100x50 image writes 8 + 20000 bytes.
        int[] row = new int[width];
        for (int y = 0; y < height; y++)
        {
            // getRGB returns default ARGB whatever the image's own type.
            m_awtImage.getRGB(0, y, width, 1, row, 0, width);
            for (int x = 0; x < width; x++)
            {
                out.writeInt(row[x]);
            }
        }

        VM.log(CLASS, 1, "saved: " + width + "x" + height);
    }

    public void onSerializableLoad(DataInputStream in) throws IOException
    {
        int width = in.readInt();
        int height = in.readInt();
        // Rejected before anything is allocated.
        if (width < 1 || height < 1)
        {
            VM.log(CLASS, 3, "invalid dimensions: " + width + "x" + height);
            throw new IOException();
        }

        BufferedImage image;
        try
        {
            // Always TYPE_INT_ARGB, whatever type the saved image had.
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
        catch (Exception ex)
        {
            // Dimensions whose product overflows are refused by AWT.
            VM.log(CLASS, 3, "failed to build image " + width + "x" + height, ex);
            throw new IOException();
        }

        int[] row = new int[width];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                row[x] = in.readInt();
            }
            image.setRGB(0, y, width, 1, row, 0, width);
        }
        // Assigned only after every pixel has been read, so a truncated stream throws and leaves
        // the previous image in place.
        m_awtImage = image;

        VM.log(CLASS, 1, "loaded: " + width + "x" + height);
    }

    public void onImageDispose()
    {
        // Frees what AWT cached for the image; the object must not be drawn afterwards.
        if (m_awtImage != null)
        {
            m_awtImage.flush();
            m_awtImage = null;
        }
    }

    public void onImageGetRGB(int[] rgb, int offset, int scanLength, int x, int y, int cx, int cy)
    {
        // Fills the caller's array at offset, with rows scanLength apart. The alpha is removed
        // afterwards.
        m_awtImage.getRGB(x, y, cx, cy, rgb, offset, scanLength);

        // AWT gives 0xAARRGGBB; the VM expects 0x00RRGGBB.
        for (int dy = 0; dy < cy; dy++)
        {
            int actual = offset + dy * scanLength;
            for (int dx = 0; dx < cx; dx++)
            {
                rgb[actual] &= 0x00FFFFFF;
                actual++;
            }
        }
    }

    public VMPoint onImageGetSize()
    {
        // A new point on each call, so the caller may modify it.
        return new VMPoint(m_awtImage.getWidth(), m_awtImage.getHeight());
    }

    public void onImageSetRGB(int[] rgb, int offset, int scanLength, int x, int y, int cx, int cy)
    {
        // Holds one row at a time, because the alpha must be forced without changing the caller's
        // array.
        int[] row = new int[cx];
        for (int dy = 0; dy < cy; dy++)
        {
            // Row dy starts scanLength entries after row dy-1, so the caller's array may be wider
            // than cx.
            int actual = offset + dy * scanLength;
            for (int dx = 0; dx < cx; dx++)
            {
                // Reads the low 24 bits as 0x00RRGGBB and sets the pixel opaque; any top byte is
                // ignored.
                row[dx] = 0xFF000000 | (rgb[actual] & 0x00FFFFFF);
                actual++;
            }
            m_awtImage.setRGB(x, y + dy, cx, 1, row, 0, cx);
        }
    }

    public void onImageSaveEncodedImage(int imageType, OutputStream out) throws CMException
    {
        SEAwtHelper.saveAwtImage(m_awtImage, out, imageType);
    }

    /**
     * Passed to VM.log as the source of every message.
     */
    private static Class CLASS = SEAwtImage.class;
    private BufferedImage m_awtImage;
}
