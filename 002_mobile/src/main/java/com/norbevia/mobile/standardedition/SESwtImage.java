/*
 * Wraps an SWT Image so the VM can size, draw, read, write, serialize and encode it. Serialization
 * writes the width, height and depth, then a palette count with one RGB triple per entry, then the
 * scanline pad and a length-prefixed pixel byte array. onSerializableLoad reads the fields back in
 * that same order and rebuilds the Image. A direct image is first turned into 24-bit pixels under
 * the masks from directPalette, and its palette count of 0 tells the loader to use those masks
 * again. Pixel access packs each pixel as an int 0xRRGGBB, with row dy of the block starting at
 * offset + dy * scanLength.
 */
package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.IVMImage;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

public class SESwtImage implements IVMImage, ISESwtDrawable
{
    public SESwtImage()
    {
        m_swtImage = null;
    }

    public SESwtImage(Image swtImage)
    {
        m_swtImage = swtImage;
    }
    public Image getSwtImage()
    {
        return m_swtImage;
    }
    public int getWidth()
    {
    
        return onImageGetSize().x;
    }

    public int getHeight()
    {
    
        return onImageGetSize().y;
    }

    /**
     * Nothing is drawn when a rectangle of the image's own size at (x, y) misses the GC's current
     * clip. cx and cy are not used, so the image is always drawn at its full size.
     */
    public void draw(GC g, int x, int y, int cx, int cy)
    {
        Rectangle rect = g.getClipping();
        Rectangle imageRect = new Rectangle(x,y,onImageGetSize().x,onImageGetSize().y);
        if(rect.intersects(imageRect))
            g.drawImage(m_swtImage, x, y);
        
    }
    
    public void onSerializableSave(DataOutputStream out) throws IOException
    {
        ImageData imageData = m_swtImage.getImageData();
        
        // A direct image is stored as 24 bit with the masks that onSerializableLoad rebuilds.
        if (imageData.palette.isDirect)
        {
            imageData = toDirect24(imageData);
        }
        
        // save the dimensions
        out.writeInt(imageData.width);
        out.writeInt(imageData.height);
        out.writeInt(imageData.depth);
        
        // save the palette
        RGB[] paletteRGB = imageData.getRGBs();
        // getRGBs yields null for a direct palette, so after toDirect24 the count written here is
        // 0. onSerializableLoad reads that 0 back as the direct marker.
        int count = paletteRGB == null ? 0 : paletteRGB.length;
        out.writeInt(count);
        
        for (int i = 0; i < count; i++)
        {
            RGB rgb = paletteRGB[i];
            out.writeByte(rgb.red);
            out.writeByte(rgb.green);
            out.writeByte(rgb.blue);
        }
        
        // save the actual data.
        byte[] pixelData = imageData.data;
        count = pixelData.length;
        // The pad goes before the byte count, and onSerializableLoad reads them in this order. The
        // pad has to travel with the bytes because ImageData derives each row's stride from width,
        // depth and pad.
        out.writeInt(imageData.scanlinePad);
        
        out.writeInt(count);
        
        for (int i = 0; i < count; i++)
        {
            out.writeByte(pixelData[i]);
        }
        
        VM.log(CLASS, 1, "saved: " + toString());
    }

    public void onSerializableLoad(DataInputStream in) throws IOException
    {
        // read the dimensions.
        int width = in.readInt();
        int height = in.readInt();
        int depth = in.readInt();
        // Bad header values are refused before anything is allocated. The stream is left partly
        // read when the IOException is thrown.
        if (width < 1 || height < 1 || depth < 1)
        {
            VM.log(CLASS, 3, "invalid dimensions: " + width + "x" + height + "x" + depth);
            throw new IOException();
        }
        
        // read the palette.
        int count = in.readInt();
        if (count < 0)
        {
            VM.log(CLASS, 3, "invalid palette count: " + count);
            throw new IOException();
        }
        
        // A count of 0 marks a direct image, rebuilt with the masks used by toDirect24.
        RGB[] paletteRGB = new RGB[count];
        
        for (int i = 0; i < count; i++)
        {
            int r = in.readUnsignedByte();
            int g = in.readUnsignedByte();
            int b = in.readUnsignedByte();
            paletteRGB[i] = new RGB(r,g,b);
        }
        
        int paletteCount = count;
        
        // read the actual data.
        int scanlinePad = in.readInt();
        if (scanlinePad < 0)
        {
            VM.log(CLASS, 3, "invalid scanline pad: " + scanlinePad);
            throw new IOException();
        }
        
        count = in.readInt();
        if (count < 0)
        {
            VM.log(CLASS, 3, "invalid pixel count: " + count);
            throw new IOException();
        }
        
        try
        {
            // A stream that ends early makes readByte throw EOFException. The catch below turns it
            // into a plain IOException, as it does any failure in building the palette or image.
            byte[] pixelData = new byte[count];
            
            for (int i = 0; i < count; i++)
            {
                pixelData[i] = in.readByte();
            }
            
            // build the image.
            PaletteData paletteData = paletteCount == 0 ? directPalette() : new PaletteData(paletteRGB);
            ImageData imageData = new ImageData(width, height, depth, paletteData, scanlinePad, pixelData);
            m_swtImage = new Image(null, imageData);
        }
        catch (Exception ex)
        {
            VM.log(CLASS, 3, "failed to build image", ex);
            throw new IOException();
        }
        
        VM.log(CLASS, 1, "loaded: " + toString());
    }
    
    public void onImageDispose()
    {
        m_swtImage.dispose();
    }

    /**
     * The palette maps each pixel, indexed or direct, to RGB, which is packed with the top byte
     * zero. For example, red 0x12, green 0x34 and blue 0x56 give 0x123456. The caller's array must
     * hold offset + (cy - 1) * scanLength + cx entries.
     */
    public void onImageGetRGB(int[] rgb, int offset, int scanLength, int x, int y, int cx, int cy)
    {
        int actual;
        ImageData imageData = m_swtImage.getImageData();
        PaletteData paletteData = imageData.palette;

        for (int dy = 0;dy < cy;dy++)
        {
            actual = offset + dy * scanLength;
            
            for (int dx = 0;dx < cx;dx++)
            {
                RGB swtColor;
                
                swtColor = paletteData.getRGB(imageData.getPixel(x + dx, y + dy));
                rgb[actual] = swtColor.red & 0xFF;
                rgb[actual] <<= 8;
                rgb[actual] |= swtColor.green & 0xFF;
                rgb[actual] <<= 8;
                rgb[actual] |= swtColor.blue & 0xFF;
                actual++;
            }
        }
    }

    public VMPoint onImageGetSize()
    {
        Rectangle bounds = m_swtImage.getBounds();
        VMPoint size = new VMPoint(bounds.width, bounds.height);
        
        return size;
    }

    /**
     * This reverses onImageGetRGB. The low three bytes of each int are split into blue, green and
     * red, any top byte is ignored, and the color is matched to a pixel value through the image's
     * palette. The writes go into the ImageData taken from the image, so the image is rebuilt from
     * it afterwards for them to show.
     */
    public void onImageSetRGB(int[] rgb, int offset, int scanLength, int x, int y, int cx, int cy)
    {
        int actual;
        ImageData imageData = m_swtImage.getImageData();
        PaletteData paletteData = imageData.palette;

        for (int dy = 0;dy < cy;dy++)
        {
            actual = offset + dy * scanLength;
            
            for (int dx = 0;dx < cx;dx++)
            {
                int pixel = rgb[actual];
                int b = pixel & 0xFF;
                
                pixel >>= 8;
                int g = pixel & 0xFF;
                
                pixel >>= 8;
                int r = pixel & 0xFF;
                
                pixel = paletteData.getPixel(new RGB(r, g, b));
                imageData.setPixel(x + dx, y + dy, pixel);
                actual++;
            }
        }

        // The old image is disposed before the rebuilt one replaces it. Any other holder of the
        // old Image, such as a wrapper made by SESwtPainter.getImage, is left with a disposed one.
        m_swtImage.dispose();
        m_swtImage = new Image(null, imageData);
    }

    public void onImageSaveEncodedImage(int imageType, OutputStream out) throws CMException
    {
        SESwtHelper.saveSwtImage(m_swtImage, out, imageType);
    }
    
    /**
     * The masks put red, green and blue in bytes 2, 1 and 0 of a pixel. toDirect24 on save and the
     * count-0 case on load both use them, so the two sides always agree.
     */
    private static PaletteData directPalette()
    {
        return new PaletteData(0xFF0000, 0xFF00, 0xFF);
    }
    
    /**
     * Each source pixel goes through its own palette to RGB and back to a pixel value under the
     * fixed masks. This turns any direct layout into 24-bit red-green-blue; for example, RGB(0x12,
     * 0x34, 0x56) becomes 0x123456.
     */
    private static ImageData toDirect24(ImageData source)
    {
        PaletteData palette = directPalette();
        ImageData result = new ImageData(source.width, source.height, 24, palette);
        for (int y = 0; y < source.height; y++)
        {
            for (int x = 0; x < source.width; x++)
            {
                result.setPixel(x, y, palette.getPixel(source.palette.getRGB(source.getPixel(x, y))));
            }
        }
        return result;
    }
    
    private static Class CLASS = SESwtImage.class;
    /**
     * The no-argument constructor leaves this null until onSerializableLoad sets it. Every other
     * method dereferences it, so it must be set before they are called.
     */
    private Image m_swtImage ;
}
