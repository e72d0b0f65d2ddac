/*
 * Paints onto an in-memory RGB bitmap whose size and drawing offset are set by initialize, which
 * must run before any draw, measure or font call because they all use the Graphics2D it creates.
 * setColor only records an AWT color, and each draw call applies it to the context first. Fonts
 * are built from names and sizes the host supplies, and they are cached by flags and scale. Images
 * come from encoded bytes, from a stream the factory opens for a URL, or as blank white bitmaps.
 * Child painters share this painter's factory, demo flag and host.
 */
package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.common.CMColorHelper;
import com.norbevia.mobile.common.CMMathHelper;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.vm.IVMImage;
import com.norbevia.mobile.vm.IVMPainter;
import com.norbevia.mobile.vm.VMPoint;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;

/**
 * Draws into an in-memory RGB bitmap; every draw call adds offsetX/offsetY to its coordinates,
 * except fillPolygon, which uses them as given.
 */
public class SEAwtPainter extends SEPainter {
    private static final boolean DEBUG_TRACK_OFFSETS = false;

    private Graphics2D graphics;
    private BufferedImage awtImage;
    private int offsetX;
    private int offsetY;
    /**
     * Ascent of the current font, updated by setFont; drawString adds it so that y names the top
     * of the text rather than its baseline.
     */
    private int m_ascent;
    private Color m_awtColor;
    /**
     * Flags and scale of the font last built; setFont returns early when both match, and
     * commonConstruct sets the flags to -1 so the first call always builds a font.
     */
    private int currentFontFlags;
    private double currentFontScale;
    /**
     * Set by setFont when flag bit 2 is present; drawString then draws its own underline, since
     * the AWT font is built without one.
     */
    private boolean m_isUnderline;
    private IInputStreamFactory inFact;
    private boolean isDemoMode;
    private ISEPainterHost host;

    public SEAwtPainter(IInputStreamFactory factory, boolean isDemoMode) {
        this.inFact = factory;
        this.isDemoMode = isDemoMode;
    }

    // create
    public void initialize(ISEPainterHost host, int cx, int cy, int offsetX, int offsetY) {
        // The host is stored first because commonConstruct calls setFont, which asks the host for
        // font names and sizes.
        this.host = host;
        // create the bitmap in memory
        this.awtImage = new BufferedImage(cx, cy, BufferedImage.TYPE_INT_RGB);
        // create the graphics context from the image
        this.graphics = this.awtImage.createGraphics();
        this.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        this.graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        this.graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        this.graphics.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
        this.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        this.graphics.setBackground(Color.WHITE);
        // Fills the whole bitmap with white, since a new TYPE_INT_RGB image starts out black.
        this.graphics.clearRect(0, 0, cx, cy);
        commonConstruct(offsetX, offsetY);
    }

    public void addOffset(int x, int y) {
        this.offsetX += x;
        this.offsetY += y;
    }

    // create
    public IVMImage createImage(int imageType, byte bytes[]) {
        // A read error returns null, while ImageIO.read itself returns null for an unrecognized
        // format, and that null result is wrapped as is.
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        BufferedImage awtImage;
        try {
            awtImage = ImageIO.read(in);
        } catch (IOException ex) {
            return null;
        }
        return new SEAwtImage(awtImage);
    }

    /**
     * Draws the cropped top-left region at 0,0 plus the current offset; if the bytes cannot be
     * decoded nothing is drawn.
     */
    public void cropImage(int imageType, byte[] bytes, int w, int h) {
        BufferedImage croppedImage = getCroppedImage(imageType, bytes, w, h);
        if (croppedImage != null) {
            IVMImage image = new SEAwtImage(croppedImage);
            drawImage(0, 0, image);
        }
    }

    public BufferedImage getCroppedImage(int imageType, byte[] bytes, int w, int h) {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        BufferedImage awtImage;
        try {
            awtImage = ImageIO.read(in);
        } catch (IOException ex) {
            return null;
        }

        if (awtImage == null) {
            return null;
        }

        // The destination keeps the requested size even when the source is smaller; pixels not
        // copied stay fully transparent because a new ARGB image starts with all-zero pixels.
        BufferedImage dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = dest.createGraphics();

        // For a 100 by 50 source and a request of 80 by 80, an 80 by 50 block is copied and the
        // bottom 30 rows stay transparent.
        w = Math.min(w, awtImage.getWidth());
        h = Math.min(h, awtImage.getHeight());
        graphics.drawImage(awtImage, 0, 0, w, h, 0, 0, w, h, null);
        graphics.dispose();
        return dest;
    }

    // create
    public IVMImage createImage(String u) {
        BufferedImage awtImage;
        try {
            Hashtable camCookies;

            if (host != null) {
                camCookies = host.onPainterGetCamCookies(this);
            } else {
                camCookies = null;
            }

            // Any exception, from the factory or the decoder, yields null, and the stream is
            // closed even when decoding fails.
            InputStream in = inFact.create(u, null, camCookies, null, null, null);
            if (in == null) {
                return null;
            }
            try {
                awtImage = ImageIO.read(in);
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            return null;
        }
        return new SEAwtImage(awtImage);
    }

    // create
    public IVMImage createImage(int cx, int cy) {
        BufferedImage awtImage = new BufferedImage(cx, cy, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = awtImage.createGraphics();
        g.setBackground(Color.WHITE);
        g.clearRect(0, 0, cx, cy);
        return new SEAwtImage(awtImage);
    }

    // create
    public IVMPainter createImagePainter(int cxImage, int cyImage) {
        // The child draws on its own bitmap with zero offset but keeps this painter's host, so
        // fonts and cookies come from the same source.
        SEAwtPainter painter = new SEAwtPainter(this.inFact, this.isDemoMode);
        painter.initialize(this.host, cxImage, cyImage, 0, 0);
        return painter;
    }

    // dispose
    public void dispose() {
        // After dispose there is no graphics context, so draw, measure and font calls must not
        // follow; getImage then returns null.
        if (this.graphics != null) {
            this.graphics.dispose();
            this.graphics = null;
        }
        if (this.awtImage != null) {
            this.awtImage = null;
        }
    }

    // draw
    public void drawImage(int x, int y, IVMImage image) {
        BufferedImage awtImage = ((SEAwtImage)image).getAwtImage();
        if (awtImage != null) {
            this.graphics.drawImage(awtImage, this.offsetX + x, this.offsetY + y, null);
        }
    }

    /**
     * Returns false, drawing nothing, when the image is null or of another kind; otherwise it
     * scales into the cx by cy box and returns true.
     */
    public boolean drawStretchedImage(int x, int y, int cx, int cy, IVMImage image) {
        if (image == null || !(image instanceof SEAwtImage)) {
            return false;
        }
        BufferedImage awtImage = ((SEAwtImage)image).getAwtImage();
        // Draws at x,y plus the offset, scaling the whole source to cx by cy; the destination is
        // given by its corners.
        this.graphics.drawImage(awtImage, this.offsetX + x, this.offsetY + y, this.offsetX + x + cx, this.offsetY + y + cy, 0, 0, image.onImageGetSize().x, image.onImageGetSize().y, null);
        return true;
    }

    // draw
    public void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.setColor(this.m_awtColor);
        this.graphics.drawLine(this.offsetX + x1, this.offsetY + y1, this.offsetX + x2, this.offsetY + y2);
    }

    // draw
    public String drawRect(boolean[] borderDisplay, int[] borderColor, int x, int y, int cx, int cy) {
        if (cx > 0 && cy > 0) {
            int left = this.offsetX + x;
            int top = this.offsetY + y;
            // Right and bottom are the last pixel inside the extent; the cx == 0 branch cannot occur
            // inside this guard.
            int right = this.offsetX + x + cx - ((cx == 0) ? 0 : 1);
            int bottom = this.offsetY + y + cy - ((cy == 0) ? 0 : 1);

            // Sides are drawn top, right, bottom, left, each only when its flag is set and its
            // color differs from 0x0F000000. Each drawn side calls setColor, so the painter's
            // current color afterwards is that of the last side drawn. For x=0, y=0, cx=10, cy=5
            // with zero offset, the lines join corners (0,0) and (9,4).
            if (borderDisplay[0] && borderColor[0] != 0x0F000000) {
                setColor(borderColor[0]);
                graphics.setColor(this.m_awtColor);
                this.graphics.drawLine(left, top, right, top);
            }
            if (borderDisplay[1] && borderColor[1] != 0x0F000000) {
                setColor(borderColor[1]);
                this.graphics.setColor(this.m_awtColor);
                this.graphics.drawLine(right, top, right, bottom);
            }
            if (borderDisplay[2] && borderColor[2] != 0x0F000000) {
                setColor(borderColor[2]);
                this.graphics.setColor(this.m_awtColor);
                this.graphics.drawLine(left, bottom, right, bottom);
            }
            if (borderDisplay[3] && borderColor[3] != 0x0F000000) {
                setColor(borderColor[3]);
                this.graphics.setColor(this.m_awtColor);
                this.graphics.drawLine(left, top, left, bottom);
            }
        }

        return null;
    }

    // draw
    public void drawRect(int x, int y, int cx, int cy) {
        if (cx > 0 && cy > 0) {
            this.graphics.setColor(this.m_awtColor);
            // Graphics.drawRect outlines from x to x+cx inclusive, so this outline spans cx+1 by
            // cy+1 pixels, one more each way than the bordered drawRect above.
            this.graphics.drawRect(this.offsetX + x, this.offsetY + y, cx, cy);
        }
    }

    // draw
    public void drawSelection(int x, int y, int cx, int cy) {
    }

    public void drawString(int x, int y, String string) {
        this.graphics.setColor(this.m_awtColor);
        this.graphics.drawString(string, offsetX + x, offsetY + y + m_ascent);
        if (m_isUnderline) {
            FontMetrics fm = this.graphics.getFontMetrics();
            int left = this.offsetX + x;
            int right = left + fm.stringWidth(string);
            // The underline sits at the bottom of the descent: with y=10, zero offset, ascent 12
            // and descent 3, the text is drawn on baseline 22 and the line at 25.
            int baseline = offsetY + y + m_ascent + fm.getDescent();
            this.graphics.drawLine(left, baseline, right, baseline);
        }
    }

    // draw
    public void fillPolygon(int[] x, int[] y) {
        this.graphics.setColor(this.m_awtColor);
        this.graphics.fillPolygon(x, y, x.length);
    }

    // draw
    public String fillRect(int x, int y, int cx, int cy) {
        if (cx > 0 && cy > 0) {
            graphics.setColor(this.m_awtColor);
            graphics.fillRect(this.offsetX + x, this.offsetY + y, cx, cy);
        }
        return null;
    }

    // font
    public int getFontHeight() {
        return graphics.getFontMetrics().getHeight();
    }

    // getImage
    public IVMImage getImage() {
        if (this.awtImage == null) {
            return null;
        }
        return new SEAwtImage(this.awtImage);
    }

    public IVMImage releaseImage() {
        SEAwtImage image = new SEAwtImage(this.awtImage);
        // Clearing the field hands the bitmap to the caller; later getImage calls return null.
        this.awtImage = null;
        return image;
    }

    // measureString
    public VMPoint measureString(String string) {
        FontMetrics fm = this.graphics.getFontMetrics();
        VMPoint size = new VMPoint();
        // Height is the font line height, the same for every string; width is the advance of the
        // whole string.
        size.y = fm.getHeight();
        size.x = fm.stringWidth(string);
        return size;
    }

    public int getWidth(String string) {
        FontMetrics fm = this.graphics.getFontMetrics();
        return fm.stringWidth(string);
    }

    public int getHeight(String string) {
        FontMetrics fm = this.graphics.getFontMetrics();
        return fm.getHeight();
    }

    // setClip
    public void setClip(int x, int y, int cx, int cy) {
        // Replaces any earlier clip rather than intersecting with it, and shifts it by the current
        // offset.
        this.graphics.setClip(this.offsetX + x, this.offsetY + y, cx, cy);
    }

    // setColor
    public void setBackgroundColor(int color) {
        this.graphics.setBackground(createAwtColor(color));
    }

    public void setColor(int color) {
        this.m_awtColor = createAwtColor(color);
    }

    public boolean isSupportedTextScale(double textScale) {
        return !isDemoMode;
    }

    // setFont
    public void setFont(int font, double textScale) {

        Font newFont = null;

        // only update resource when mapping between (font, textScale) and font size
        // actually changes
        if (this.currentFontFlags == font && Math.abs(this.currentFontScale - textScale) < 0.001) {
            return;
        }

        m_isUnderline = false;

        // Bit 8 selects the host's font slot 8 at its unscaled size in plain style, with underline
        // off; the bold, italic and underline bits apply only to slot 0, whose size is scaled by
        // textScale.
        if ((font & 8) != 0) {
            int fontSize = this.host.onPainterGetFontSize(this, 8);
            String fontName = this.host.onPainterGetFontName(this, 8);
            newFont = new Font(fontName, Font.PLAIN, fontSize);
        } else {
            int style = Font.PLAIN;
            int fontSize = CMMathHelper.multiplyIntByDouble(this.host.onPainterGetFontSize(this, 0), textScale);
            String fontName = this.host.onPainterGetFontName(this, 0);

            if ((font & 1) != 0) {
                style |= Font.BOLD;
            }
            if ((font & 4) != 0) {
                style |= Font.ITALIC;
            }
            if ((font & 2) != 0) {
                m_isUnderline = true;
            }

            newFont = new Font(fontName, style, fontSize);
        }

        if (newFont != null) {
            this.graphics.setFont(newFont);

            this.currentFontFlags = font;
            this.currentFontScale = textScale;
            m_ascent = this.graphics.getFontMetrics().getAscent();
        }
    }

    // commonConstruct
    private void commonConstruct(int offsetX, int offsetY) {
        // init clip, offset
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        // init state
        this.currentFontFlags = -1;
        // Flags of -1 differ from the 0 passed below, so setFont(0, 1) always builds the first
        // font.
        this.currentFontScale = 0;

        // setup graphics context
        setBackgroundColor(0xFFFFFF); // white
        setColor(0x000000); // black
        setFont(0, 1);
    }

    // createAwtColor
    private Color createAwtColor(int vmColor) {

        int r = CMColorHelper.getRed(vmColor);
        int g = CMColorHelper.getGreen(vmColor);
        int b = CMColorHelper.getBlue(vmColor);

        // The three-argument Color constructor makes an opaque color from the red, green and blue
        // parts alone.
        Color awtColor = new Color(r, g, b);
        return awtColor;
    }

    private static Class CLASS = SEAwtPainter.class;
}
