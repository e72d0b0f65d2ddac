/*
 * Carries out the VM's drawing calls on an SWT GC. The GC is either handed in by a host or made on
 * an offscreen image that the painter owns. Every coordinate is shifted by offsetX and offsetY
 * before it reaches the GC, and addOffset moves that origin. The current color, background color
 * and font are SWT resources the painter creates itself and disposes when they are replaced or in
 * dispose. The line, text and fill calls read swtColor rather than taking a color. Images come
 * from bytes, from a stream opened through the factory with the host's cookies, or blank, and are
 * wrapped as SESwtImage.
 */
package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.common.CMMathHelper;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.vm.IVMImage;
import com.norbevia.mobile.vm.IVMPainter;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMPoint;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class SESwtPainter extends SEPainter
{

	
	/**
	 * This value is added to x in drawString and to the underline's start, so text and underline
	 * sit one pixel right of the requested x.
	 */
	private static final int SWT_DRAW_STRING_X_FUDGE = 1;
	
    public SESwtPainter(boolean isFontScalingEnabled, IInputStreamFactory inFact, ISEPainterHost host, GC gc, int offsetX, int offsetY)
    {
    	this.isFontScalingEnabled = isFontScalingEnabled;
    	this.inFact = inFact;
    	initialize(host, gc, offsetX, offsetY);
    	
    }
    
    public SESwtPainter(boolean isFontScalingEnabled, IInputStreamFactory inFact, ISEPainterHost host, int cxImage, int cyImage, int offsetX, int offsetY)
    {
    	this.isFontScalingEnabled = isFontScalingEnabled;
    	this.inFact = inFact;
    	initialize(host, cxImage, cyImage, offsetX, offsetY);
    }
    
    /**
     * Resetting the cached font flags to -1 makes the setFont(0, 1.0) in commonConstruct miss the
     * cache and put a real font on this GC. ownsGc false means dispose leaves the GC to whoever
     * passed it in.
     */
    public void initialize(ISEPainterHost host, GC gc, int offsetX, int offsetY)
    {
        this.host = host;
        swtImage = null;
        this.gc = gc;
        ownsGc = false;
        currentFontFlags = -1;
        currentFontScale = 0;
        currentFont = null;
        
        commonConstruct(offsetX, offsetY);
    }

    /**
     * Makes a cx by cy offscreen image and a GC on it. dispose frees both, unless releaseImage has
     * handed the image off. On a new painter the font cache starts at flags 0 and scale 0.0, which
     * differs from scale 1.0, so commonConstruct still sets the font.
     */
    public void initialize(ISEPainterHost host, int cx, int cy, int offsetX, int offsetY)
    {
        this.host = host;
        swtImage = new Image(null, cx, cy);
        gc = new GC(swtImage);
        ownsGc = true;
        
        commonConstruct(offsetX, offsetY);
    }
    
    public void addOffset(int dx, int dy)
    {
        offsetX += dx;
        offsetY += dy;
    }
    
    /**
     * SWT decodes the bytes. On failure null is returned and the failure is logged, and the bytes
     * themselves are logged as text when they start with "<html>".
     */
    public IVMImage createImage(int imageType, byte[] bytes)
    {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        
        try
        {
            Image swtImage = new Image(null, in);
            return new SESwtImage(swtImage);
        }
        catch (SWTException ex)
        {
            // The bytes are turned into a String in the platform charset only for the log message.
            String s = new String(bytes);
            if(s != null && s.startsWith("<html>"))
                VM.log(CLASS, 3, "ERROR RETURNED FROM DISPATCHER\n\n" + s);
            else
                VM.log(CLASS, 3, "failed to load image", ex);
        }
        return null;
    }

    public void cropImage(int imageType, byte[] bytes, int w, int h)
    {
         
    }
    
    /**
     * The url is opened through the input stream factory, with the host's cookies passed along
     * when there is a host. A failure to open, or a null stream, returns null without logging. A
     * decode failure is logged and also returns null. The finally block closes the stream
     * whichever way decoding ends.
     */
    public IVMImage createImage(String url)
    {
        Hashtable camCookies;
        InputStream in;
        
        try
        {
            if (host != null)
            {
                camCookies = host.onPainterGetCamCookies(this);
            }
            else
            {
                camCookies = null;
            }
            
            in = inFact.create(url, null, camCookies, null, null, null);
            if (in == null)
                return null;
        }
        catch (Exception ex)
        {
            return null;
        }
        
        try
        {
            Image swtImage = new Image(null, in);
            return new SESwtImage(swtImage);
        }
        catch (SWTException ex)
        {
            VM.log(CLASS, 3, "failed to load image", ex);
            return null;
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    public IVMImage createImage(int cx, int cy)
    {
        Image swtImage = new Image(null, cx, cy);
        return new SESwtImage(swtImage);
    }

    /**
     * The child painter draws on its own offscreen image from origin (0, 0). It shares this
     * painter's host, factory and scaling setting.
     */
    public IVMPainter createImagePainter(int cxImage, int cyImage)
    {
        SESwtPainter painter = new SESwtPainter(isFontScalingEnabled, inFact, host, cxImage, cyImage, 0, 0);
        return painter;
    }

    /**
     * Frees the GC made on the owned image, also after releaseImage, the owned image and the
     * colors and font this painter made; a GC passed in is not disposed here.
     */
    public void dispose()
    {
        // The GC is freed before the image it was made on.
        if (ownsGc)
        {
            gc.dispose();
            ownsGc = false;
        }

        if (swtImage != null)
        {
            swtImage.dispose();
            swtImage = null;
        }

        if (swtColor != null)
        {
            swtColor.dispose();
            swtColor = null;
        }

        if (swtBackgroundColor != null)
        {
            swtBackgroundColor.dispose();
            swtBackgroundColor = null;
        }
        
        if (currentFont != null)
        {
            currentFont.dispose();
            currentFont = null;
        }
    }

    /**
     * An image that draws itself gets the GC and the shifted position, and SESwtImage.draw checks
     * the clip itself. Any other image must be an SESwtImage, or the cast below throws
     * ClassCastException.
     */
    public void drawImage(int x, int y, IVMImage image)
    {
        if(image instanceof ISESwtDrawable)
        {
        	ISESwtDrawable d = (ISESwtDrawable)image;
        	d.draw(gc, offsetX + x, offsetY + y, d.getWidth(), d.getHeight());
        	
        	return;
        }
        
        Image swtImage = ((SESwtImage)image).getSwtImage();
        gc.drawImage(swtImage, offsetX + x, offsetY + y);
    }
    
    /**
     * For an image that is not an SESwtImage, nothing is drawn and false is returned.
     */
    public boolean drawStretchedImage(int x, int y, int cx, int cy, IVMImage image)
    {
        if(image instanceof SESwtImage)
        {
        	Image swtImage = ((SESwtImage)image).getSwtImage();
        	// Copies the whole source image scaled into cx by cy; the offsets are added to x
        	// and y here.
        	gc.drawImage(swtImage,
    				swtImage.getBounds().x, swtImage.getBounds().y,
    				swtImage.getBounds().width, swtImage.getBounds().height,
    				offsetX + x, offsetY + y, cx, cy);
        	return true;
        }
        return false;
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        gc.setForeground(swtColor);
        gc.drawLine(offsetX + x1, offsetY + y1, offsetX + x2, offsetY + y2);
    }
    
    /**
     * Entries 0 to 3 of both arrays decide the top, right, bottom and left sides. A side is drawn
     * only when its flag is set and its color is not 251658240. Because setColor replaces the
     * current color, swtColor afterwards holds the last drawn side's color. The method always
     * returns null.
     */
    public String drawRect(boolean[] borderDisplay, int borderColor[], int x, int y, int cx, int cy)
    {
        // For example, offset 0, x 10 and cx 5 give left 10 and right 14. A zero extent keeps
        // right equal to left, so that side becomes a single-pixel span.
        int left = offsetX + x;
        int top = offsetY + y;
        // subtract 1 from width and height so the border is drawn on the last pixel
        // inside the given extent
        int right = offsetX + x + cx - (cx==0?0:1);
        int bottom = offsetY + y + cy - (cy==0?0:1);

        if (borderDisplay[0] && borderColor[0] != 251658240 )
        {
            setColor(borderColor[0]);
            gc.setForeground(swtColor);
            gc.drawLine(left, top, right, top);
        }

        if (borderDisplay[1] && borderColor[1] != 251658240)
        {
            setColor(borderColor[1]);
            gc.setForeground(swtColor);
            gc.drawLine(right, top, right, bottom);
        }

        if (borderDisplay[2] && borderColor[2] != 251658240)
        {
            setColor(borderColor[2]);
            gc.setForeground(swtColor);
            gc.drawLine(left, bottom, right, bottom);
        }

        if (borderDisplay[3] && borderColor[3] != 251658240)
        {
            setColor(borderColor[3]);
            gc.setForeground(swtColor);
            gc.drawLine(left, top, left, bottom);
        }
        return null;
    }
    
    /**
     * Extents below 1 draw nothing. SWT's drawRectangle outline spans width + 1 pixels, so passing
     * cx - 1 keeps it within cx by cy.
     */
    public void drawRect(int x, int y, int cx, int cy)
    {
        if (cx > 0 && cy > 0)
        {
            gc.setForeground(swtColor);
            gc.drawRectangle(offsetX + x, offsetY + y, cx - 1, cy - 1);
        }
    }

    public void drawString(int x, int y, String string)
    {
        gc.setForeground(swtColor);
        gc.drawString(string, offsetX + x + SWT_DRAW_STRING_X_FUDGE, offsetY + y, true);
        // setFont records flag 2 only in isUnderline, so the underline is drawn here by hand. It
        // runs across the measured text width, 2 pixels above the bottom of the extent; for
        // example, y 0 with extent height 16 gives a line at y 14.
        if (isUnderline)
        {
            Point extent = gc.textExtent(string);
            int left = offsetX + x + SWT_DRAW_STRING_X_FUDGE;
            int right = left + extent.x;
            int baseline = offsetY + y + extent.y - 2;
            gc.drawLine(left, baseline, right, baseline);
        }
        
    }

    /**
     * The current color is set as the GC background because fillRectangle fills with the
     * background. Extents below 1 draw nothing, and the method always returns null.
     */
    public String fillRect(int x, int y, int cx, int cy)
    {
        if (cx > 0 && cy > 0)
        {
            gc.setBackground(swtColor);
            gc.fillRectangle(offsetX + x, offsetY + y, cx, cy);
        }
        
        return null;
    }

    /**
     * The extent of an empty string gives the line height of the GC's current font.
     */
    public int getFontHeight()
    {
        Point extent = gc.textExtent("");
        return extent.y;
    }
    
    /**
     * The wrapper shares the painter's own image without handing it over, so dispose on this
     * painter still frees it. A painter built on a passed-in GC returns null.
     */
    public IVMImage getImage()
    {
        if (swtImage == null)
        {
            return null;        
        }
        
        return new SESwtImage(swtImage);
    }

    /**
     * The caller now owns the offscreen image. swtImage is cleared so that dispose frees only the
     * GC. On a painter given a GC, the wrapper holds null.
     */
    public IVMImage releaseImage()
    {
        SESwtImage image = new SESwtImage(swtImage);
        swtImage = null;
        
        return image;
    }

    public VMPoint measureString(String string)
    {
        Point extent = gc.textExtent(string);
        return new VMPoint(extent.x, extent.y);
    }

    public int getHeight(String string)
    {
        Point extent = gc.textExtent(string);
        return extent.y;
    }

    public int getWidth(String string)
    {
        Point extent = gc.textExtent(string);
        return extent.x;    
    }

    /**
     * The clip is given in painter coordinates and is shifted by the current offset, like the
     * drawing calls.
     */
    public void setClip(int x, int y, int cx, int cy)
    {
        gc.setClipping(offsetX + x, offsetY + y, cx, cy);
    }

    /**
     * The previous Color is disposed before the new one is made, so each painter holds at most
     * one. None of the fills here read swtBackgroundColor; they use swtColor.
     */
    public void setBackgroundColor(int color)
    {
        if (swtBackgroundColor != null)
        {
            swtBackgroundColor.dispose();
            swtBackgroundColor = null;
        }
        
        swtBackgroundColor = SESwtHelper.vmColorToSwtColor(color);
        
    }

    public void setColor(int color)
    {
        if (swtColor != null)
        {
            swtColor.dispose();
            swtColor = null;
        }
        swtColor = SESwtHelper.vmColorToSwtColor(color);
    }

    /**
     * The constructor flag alone decides the answer; the scale value is never looked at.
     */
    public boolean isSupportedTextScale(double scale)
    {
    	return isFontScalingEnabled;
    }
    
    /**
     * Bit 8 picks the host's font 8 at its unscaled size, with no style and no underline.
     * Otherwise the host's font 0 is scaled, bit 1 adds bold, bit 4 italic and bit 2 underline. A
     * repeat call with the same flags and a scale within 0.001 returns at once and keeps
     * isUnderline as it was. For example, flags 5 give a bold italic font whose size is the host's
     * font 0 size passed through multiplyIntByDouble with scale.
     */
    public void setFont(int font, double scale)
    {
        Font newFont = null;
        
        if (this.currentFontFlags == font && Math.abs(this.currentFontScale - scale) < 0.001)
            return;

        isUnderline = false;
        if ((font & 8) != 0)
        {
            int fontSize = host.onPainterGetFontSize(this, 8);
            String fontName = host.onPainterGetFontName(this, 8);
            newFont = new Font(null, fontName, fontSize, SWT.NORMAL);
        }
        else
        {
            int style = 0;
            int fontSize = CMMathHelper.multiplyIntByDouble(host.onPainterGetFontSize(this, 0),scale);
            String fontName = host.onPainterGetFontName(this, 0);
            
            if ((font & 1) != 0)
            {
                style |= SWT.BOLD;
            }
            
            if ((font & 4) != 0)
            {
                style |= SWT.ITALIC;
            }
                        
            if ((font & 2) != 0)
            {
                isUnderline = true;
            }

            newFont = new Font(null, fontName, fontSize, style);
        }
        
        if (newFont != null)
        {
            // The old font is disposed only after the new one has been built. The GC switches to
            // the new font right after.
            if (currentFont != null)
            {
                currentFont.dispose();
            }
            
            gc.setFont(newFont);
            this.currentFontFlags = font;
            this.currentFont = newFont;
            this.currentFontScale = scale;
        }
    }

    /**
     * Starts with background 0x00FFFFFF, color 0 and the plain font at scale 1.0. setFont asks the
     * host for font data, so both initialize methods set host before calling this.
     */
    private void commonConstruct(int offsetX, int offsetY)
    {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        setBackgroundColor(0x00FFFFFF);
        setColor(0);
        setFont(0,1.0);
    }

    private static Class CLASS = SESwtPainter.class;

    public static final boolean DEBUG_TRACK_OFFSETS = false;
    private ISEPainterHost host;
    final private boolean isFontScalingEnabled; 
    private GC gc;
    private boolean ownsGc;
    private Image swtImage;
    /**
     * Added to every x and y before the GC sees them; addOffset changes it and initialize sets it.
     */
    private int offsetX;
    private int offsetY;
    private Color swtColor;
    private Color swtBackgroundColor;
    private Font currentFont;
    private int currentFontFlags;
    private double currentFontScale;
    private boolean isUnderline;
    private IInputStreamFactory inFact;
}
