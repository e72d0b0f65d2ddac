package com.norbevia.mobile.model.ui;

/**
 * Lays out the progress box at the bottom of the screen with a shadow border; all positions derive
 * from the sizes passed in.
 */
public class ProgressUIModel
{
    public final static int PADDING = 20; // in pixels around box
    public final static int FUZZY = 8; // in pixels for shadow
    public final static int MARGIN = 2; // in pixels between components
    public final static int TEXT_MARGIN = 2; // in pixels between lines of text
    public final static int UPDATE_PROGRESS_INTERVAL_IN_MS = 125; // interval between gauge updates
    public final static int SHOW_HOURGLASS_AFTER = 1000; // in milliseconds

    private int screenWidth;
    private int screenHeight;
    private int logoWidth;
    private int logoHeight;
    private int titleHeight;
    private int labelHeight;
    private int gaugeHeight;
    private int spriteWidth;

    public ProgressUIModel(
        int screenWidth, int screenHeight,
        int logoWidth, int logoHeight, int titleHeight, int labelHeight,
        int gaugeHeight, int spriteWidth )
    {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.logoWidth = logoWidth;
        this.logoHeight = logoHeight;
        this.titleHeight = titleHeight;
        this.labelHeight = labelHeight;
        this.gaugeHeight = gaugeHeight;
        this.spriteWidth = spriteWidth;
    }

    public int getLeft()
    {
        return PADDING;
    }

    public int getBoxRight()
    {
        return getLeft() + getBoxWidth();
    }

    /**
     * Places the box PADDING pixels above the bottom edge; getHeight already includes the shadow
     * border.
     */
    public int getTop()
    {
        return screenHeight - getHeight() - PADDING;
    }

    public int getBoxLeft()
    {
        return PADDING;
    }

    public int getLogoTop()
    {
        return MARGIN;
    }

    public int getLogoLeft()
    {
        return MARGIN;
    }

    public int getTitleTop()
    {
        return MARGIN;
    }

    public int getLabelTop()
    {
        return MARGIN + titleHeight;
    }

    public int getTitleLeft()
    {
        return logoWidth + MARGIN;
    }

    public int getLabelLeft()
    {
        return logoWidth + MARGIN;
    }

    public int getGaugeTop()
    {
        // Places the gauge below the taller of the logo and the title plus label, with 5 extra
        // pixels; getHeight uses the same sum.
        return MARGIN + Math.max( logoHeight, titleHeight + labelHeight ) + 5;
    }

    public int getGaugeLeft()
    {
        return MARGIN + 1;
    }

    public int getGaugeWidth()
    {
        return getBoxWidth() - 5;
    }

    public int getBoxWidth()
    {
        // Box width excludes the shadow border; with a 240-pixel screen, width is 208 and box
        // width is 200.
        return getWidth() - FUZZY;
    }

    public int getBoxHeight()
    {
        return getHeight() - FUZZY;
    }

    public int getSpriteTop()
    {
        return MARGIN;
    }

    public int getSpriteLeft()
    {
        return getBoxWidth() - spriteWidth;
    }

    /**
     * Example: logo 30, title 12, label 12, gauge 10 gives 35 + 10 + 4 + 8 = 57.
     */
    public int getHeight()
    {
        // button height is the height of either the logos or title+label
        int h = Math.max( logoHeight, titleHeight + labelHeight ) + 5;

        // plus height of progress bar
        h += gaugeHeight;

        // plus top and bottom margins
        h += MARGIN * 2;

        // plus fuzzy border for shadow
        h += FUZZY;

        return h;
    }

    public int getWidth()
    {
        // Padding on both sides, then the shadow border added back on.
        int w = screenWidth - PADDING * 2;

        // must add fuzzy border for shadow
        w += FUZZY;

        return w;
    }

    public int getTextWidth()
    {
        return getBoxWidth() - logoWidth - MARGIN /*space between images and text*/;
    }
}
