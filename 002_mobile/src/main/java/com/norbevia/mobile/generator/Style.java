/*
 * Holds the formatting attributes of a style and exposes them through IStyle getters and setters:
 * colours, text alignment, bold, italic and underline flags, sizes, font, per-side border settings
 * and a hidden flag. Object-typed fields stay null until set, which lets generateFingerPrint tell
 * an unset attribute from a set one when it builds a colon-separated key from all of them. The
 * IElement members are empty or return null or 0, so a style can sit where an element is expected
 * without adding children, ids or output. Concrete subclasses supply generateProgram(int,
 * PrintStream). The IDocument overloads turn text values into numbers through Document before
 * storing them.
 */
package com.norbevia.mobile.generator;

import com.norbevia.mobile.drill.DrillContext;
import com.norbevia.mobile.drill.DrillTargetInfo;
import com.norbevia.mobile.prompts.Prompt;
import com.norbevia.mobile.xml.XMLStream;

import java.io.PrintStream;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

public abstract class Style implements IStyle, IElement {
    /**
     * Pairs a numeric measure with a unit string; the value is kept as a double even when built
     * from an int, so Size(12, "pt") later prints as 12.0pt in fingerprints.
     */
    public static class Size {
        private double value;
        private String units;

        /**
         * Leaves value at 0.0 and units null; a null unit is appended as the text null by
         * generateFingerPrint.
         */
        public Size() {
        }

        public Size(int value, String units) {
            this.value = value;
            this.units = units;
        }

        public void setValue(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }

        public void setUnits(String units) {
            this.units = units;
        }

        public String getUnits() {
            return units;
        }
    }

    protected String m_name;
    /**
     * Raised by markAsUsed; nothing in this class lowers it again.
     */
    protected boolean m_isUsed;
    protected boolean m_isDeleted;

    /**
     * Object wrappers rather than primitives, so null marks an attribute that was never set, and
     * generateFingerPrint leaves that field empty.
     */
    protected Integer m_backgroundColor;
    protected Integer m_fontColor;
    /**
     * The border arrays are indexed by side, 0 to 3, and sized to four in the constructor; any
     * other index throws ArrayIndexOutOfBoundsException in the border getters and setters.
     */
    protected Integer[] m_borderColor;
    protected String[] m_borderStyle;
    protected Size[] m_borderWidth;
    protected Integer m_textAlign;
    protected Boolean m_isBold;
    protected Boolean m_isItalics;
    protected Boolean m_isUnderline;

    /**
     * One byte per side, starting as all zeros, so a fresh style fingerprints its border display
     * as 0000.
     */
    protected byte[] m_borderDisplay;

    protected Size m_height;
    protected Size m_width;
    protected String m_fontFamily;
    protected Size m_fontSize;

    /**
     * Private and nullable; isHidden maps null to false, so an unset flag and an explicit false
     * behave alike.
     */
    private Boolean m_isHidden;

    /**
     * Allocates the four-slot border arrays; every constructor must run this first because the
     * border setters and the copy constructor write into those slots by index.
     */
    public Style() {
        m_isUsed = false;
        m_borderDisplay = new byte[] { 0, 0, 0, 0 };
        m_borderColor = new Integer[4];
        m_borderStyle = new String[4];
        m_borderWidth = new Size[4];
    }

    /**
     * Calls this() first so the border arrays exist before the per-side assignments below; without
     * it those assignments would throw NullPointerException. isHidden() returns a primitive
     * boolean, so the copy's hidden flag is always set to true or false and never left null.
     */
    public Style(final IStyle other) {
        this();
        this.m_name = other.getName();
        this.m_isUsed = other.isUsed();
        this.m_isDeleted = other.isDeleted();
        this.m_backgroundColor = other.getBackgroundColor();
        this.m_fontColor = other.getFontColor();
        this.m_textAlign = other.getTextAlign();
        this.m_isBold = other.isBold();
        this.m_isItalics = other.isItalics();
        this.m_isUnderline = other.isUnderline();
        this.m_height = other.getHeight();
        this.m_width = other.getWidth();
        this.m_fontFamily = other.getFontFamily();
        this.m_fontSize = other.getFontSize();
        this.m_isHidden = other.isHidden();

        // Copies each side one slot at a time into the arrays this object allocated, rather than
        // taking over the source's arrays.
        this.m_borderDisplay[0] = other.getBorderDisplay(0);
        this.m_borderDisplay[1] = other.getBorderDisplay(1);
        this.m_borderDisplay[2] = other.getBorderDisplay(2);
        this.m_borderDisplay[3] = other.getBorderDisplay(3);

        this.m_borderColor[0] = other.getBorderColor(0);
        this.m_borderColor[1] = other.getBorderColor(1);
        this.m_borderColor[2] = other.getBorderColor(2);
        this.m_borderColor[3] = other.getBorderColor(3);

        this.m_borderStyle[0] = other.getBorderStyle(0);
        this.m_borderStyle[1] = other.getBorderStyle(1);
        this.m_borderStyle[2] = other.getBorderStyle(2);
        this.m_borderStyle[3] = other.getBorderStyle(3);

        this.m_borderWidth[0] = other.getBorderWidth(0);
        this.m_borderWidth[1] = other.getBorderWidth(1);
        this.m_borderWidth[2] = other.getBorderWidth(2);
        this.m_borderWidth[3] = other.getBorderWidth(3);

    }

    // methods from IStyle

    public void setName(final String name) {
        m_name = name;
    }

    public void markAsUsed() {
        m_isUsed = true;
    }

    public boolean isUsed() {
        return m_isUsed;
    }

    public void markAsDeleted() {
        m_isDeleted = true;
    }

    public boolean isDeleted() {
        return m_isDeleted;
    }

    public Integer getBackgroundColor() {
        return m_backgroundColor;
    }

    public Integer getFontColor() {
        return m_fontColor;
    }

    public Integer getTextAlign() {
        return m_textAlign;
    }

    public Boolean isBold() {
        return m_isBold;
    }

    public Boolean isItalics() {
        return m_isItalics;
    }

    public Boolean isUnderline() {
        return m_isUnderline;
    }

    /**
     * Stores a Boolean object, turning the field from unset to set; even so, false and unset still
     * fingerprint the same because only true adds 1.
     */
    public void setBold(final boolean isBold) {
        m_isBold = new Boolean(isBold);
    }

    public void setItalics(final boolean isItalics) {
        m_isItalics = new Boolean(isItalics);
    }

    public void setUnderline(final boolean isUnderline) {
        m_isUnderline = new Boolean(isUnderline);
    }

    public void setStrikeThru(final boolean isStrikeThru) {
    }

    public void setFontFamily(final String fontFamily) {
        m_fontFamily = fontFamily;
    }

    public void setFontSize(final int fontSize) {
    }

    public void setCharSet(final String charset) {
    }

    public void setFontColor(final int color) {
        m_fontColor = new Integer(color);
    }

    public void setBackgroundColor(final int color) {
        // A colour of -1 is ignored and the previous background, possibly null, is kept;
        // setFontColor and setBorderColor store -1 like any other value.
        if (color != -1) {
            m_backgroundColor = new Integer(color);
        }
    }

    public void setForegroundColor(final int color) {
    }

    public void setPattern(final String pattern) {
    }

    public void setTextWrap(final boolean isTextWrap) {
    }

    public void setTextAlign(final int textAlign) {
        m_textAlign = new Integer(textAlign);
    }

    /**
     * Writes the display byte for one side; border must be 0 to 3.
     */
    public void setBorderDisplay(final int border, final byte displayBorder) {
        m_borderDisplay[border] = displayBorder;
    }

    public byte getBorderDisplay(final int border) {
        return m_borderDisplay[border];
    }

    public void setBorderColor(final int border, final int color) {
        m_borderColor[border] = new Integer(color);
    }

    public Integer getBorderColor(final int border) {
        return m_borderColor[border];
    }

    public void setBorderStyle(final int border, final String style) {
        m_borderStyle[border] = style;
    }

    public String getBorderStyle(final int border) {
        return m_borderStyle[border];
    }

    public void setBorderWidth(final int border, final Size width) {
        m_borderWidth[border] = width;
    }

    public Size getBorderWidth(final int border) {
        return m_borderWidth[border];
    }

    public String getName() {
        return m_name;
    }

    /**
     * Appends the page index to the style name, so name hdr with page 2 gives hdr2; a null name
     * gives null2.
     */
    public String getSubroutineName(final int pageIndex) {
        return m_name + pageIndex;
    }

    public Size getHeight() {
        return m_height;
    }

    public Size getWidth() {
        return m_width;
    }

    public void setHeight(final Size height) {
        m_height = height;
    }

    public void setWidth(final Size width) {
        m_width = width;
    }

    public String getFontFamily() {
        return m_fontFamily;
    }

    public Size getFontSize() {
        return m_fontSize;
    }

    public void setFontSize(final Size fontSize) {
        m_fontSize = fontSize;
    }

    public void setHidden(final boolean hidden) {
        m_isHidden = new Boolean(hidden);
    }

    public boolean isHidden() {
        return (m_isHidden == null) ? false : m_isHidden.booleanValue();
    }

    /**
     * Writes one field per attribute in a fixed order, joined by 23 colons: background, font
     * colour, alignment, bold, italics, underline, the border display bytes, height, width, font
     * family, font size, then border colours, styles and widths for sides 0 to 3, then hidden.
     * Unset attributes and false flags leave their field empty, but every delimiter is written, so
     * positions stay aligned and styles with equal attributes give equal strings. A fresh style
     * gives six colons, 0000, then seventeen colons.
     */
    public String generateFingerPrint() {

        StringBuffer fingerPrint = new StringBuffer();

        if (m_backgroundColor != null) {
            fingerPrint.append(m_backgroundColor.toString());
        }

        // add delimiter
        fingerPrint.append(":");

        if (m_fontColor != null) {
            fingerPrint.append(m_fontColor.toString());
        }

        // add delimiter
        fingerPrint.append(":");

        if (m_textAlign != null) {
            fingerPrint.append(m_textAlign.toString());
        }

        // add delimiter
        fingerPrint.append(":");

        // Only a true flag adds 1; false and null both leave the field empty, so they produce the
        // same key.
        if (m_isBold != null && m_isBold.booleanValue()) {
            fingerPrint.append("1");
        }

        // add delimiter
        fingerPrint.append(":");

        if (m_isItalics != null && m_isItalics.booleanValue()) {
            fingerPrint.append("1");
        }

        // add delimiter
        fingerPrint.append(":");

        if (m_isUnderline != null && m_isUnderline.booleanValue()) {
            fingerPrint.append("1");
        }

        // add delimiter
        fingerPrint.append(":");

        // Each byte is appended as its decimal number with no separator, for example 1010 when
        // sides 0 and 2 hold 1.
        if (m_borderDisplay != null) {
            fingerPrint.append(m_borderDisplay[0]).append(m_borderDisplay[1]).append(
                    m_borderDisplay[2]).append(m_borderDisplay[3]);
        }

        // add delimiter
        fingerPrint.append(":");

        // Appends the double value then the units with no space, so Size(100, "px") adds 100.0px.
        if (m_height != null) {
            fingerPrint.append(m_height.getValue()).append(m_height.getUnits());
        }

        // add delimiter
        fingerPrint.append(":");

        if (m_width != null) {
            fingerPrint.append(m_width.getValue()).append(m_width.getUnits());
        }

        // add delimiter
        fingerPrint.append(":");

        if (m_fontFamily != null) {
            fingerPrint.append(m_fontFamily);
        }

        // add delimiter
        fingerPrint.append(":");

        if (m_fontSize != null) {
            fingerPrint.append(m_fontSize.getValue()).append(m_fontSize.getUnits());
        }

        // add delimiter
        fingerPrint.append(":");

        // Border colours go through Integer.toString, so a stored -1 appears as -1 rather than
        // being skipped.
        if (m_borderColor[0] != null) {
            fingerPrint.append(m_borderColor[0].toString());
        }

        // add delimiter
        fingerPrint.append(":");

        if (m_borderColor[1] != null) {
            fingerPrint.append(m_borderColor[1].toString());
        }

        // add delimiter
        fingerPrint.append(":");
        if (m_borderColor[2] != null) {
            fingerPrint.append(m_borderColor[2].toString());
        }

        // add delimiter
        fingerPrint.append(":");

        if (m_borderColor[3] != null) {
            fingerPrint.append(m_borderColor[3].toString());
        }

        // add delimiter
        fingerPrint.append(":");

        if (m_borderStyle[0] != null) {
            fingerPrint.append(m_borderStyle[0].toString());
        }

        // add delimiter
        fingerPrint.append(":");

        if (m_borderStyle[1] != null) {
            fingerPrint.append(m_borderStyle[1].toString());
        }

        // add delimiter
        fingerPrint.append(":");

        if (m_borderStyle[2] != null) {
            fingerPrint.append(m_borderStyle[2].toString());
        }

        // add delimiter
        fingerPrint.append(":");

        if (m_borderStyle[3] != null) {
            fingerPrint.append(m_borderStyle[3].toString());
        }

        // add delimiter
        fingerPrint.append(":");

        if (m_borderWidth[0] != null) {
            fingerPrint.append(m_borderWidth[0].getValue()).append(m_borderWidth[0].getUnits());
        }

        // add delimiter
        fingerPrint.append(":");

        if (m_borderWidth[1] != null) {
            fingerPrint.append(m_borderWidth[1].getValue()).append(m_borderWidth[1].getUnits());
        }

        // add delimiter
        fingerPrint.append(":");

        if (m_borderWidth[2] != null) {
            fingerPrint.append(m_borderWidth[2].getValue()).append(m_borderWidth[2].getUnits());
        }

        // add delimiter
        fingerPrint.append(":");

        if (m_borderWidth[3] != null) {
            fingerPrint.append(m_borderWidth[3].getValue()).append(m_borderWidth[3].getUnits());
        }

        // add delimiter
        fingerPrint.append(":");

        // The last field gets no trailing colon.
        if (m_isHidden != null && m_isHidden.booleanValue()) {
            fingerPrint.append("1");
        }

        return fingerPrint.toString();
    }

    // methods from IElement

    public abstract boolean generateProgram(final int pageIndex, final PrintStream out);

    /**
     * The IElement members from here on are empty or return null or 0, so a style in an element
     * tree contributes no children, ids, drill data or output through them.
     */
    public void debugDumpObject(final PrintStream out) {
    }

    public void debugDumpTree(final int level, final PrintStream out) {
    }

    public void generateProgram(final IGenerator generator, final PrintStream out) {
    }

    public IElement[] getChildren() {
        return null;
    }

    public Integer getColspan() {
        return null;
    }

    public int getElementType() {
        return 0;
    }

    public Prompt getPrompt() {
        return null;
    }

    public String getID() {
        return null;
    }

    public Document getDocument() {
        return null;
    }

    public Integer getRowspan() {
        return null;
    }

    public String getType() {
        return null;
    }

    public IStyle getUnnamedStyle(final boolean create) {
        return null;
    }

    /**
     * These XMLStream callbacks ignore their arguments, so no attribute of this class changes
     * through them.
     */
    public void initializeStream(final XMLStream stream) {
    }

    public void onStreamEndState(final XMLStream stream, final int state, final String characters)
            throws SAXParseException {
    }

    public void onStreamInvalidElement(final XMLStream stream, final int state, final String element)
            throws SAXParseException {
    }

    public void onStreamStartState(final XMLStream stream, final int state, final Attributes attrs)
            throws SAXParseException {
    }

    public void addChild(final IGenericElement child) {
    }

    public void setValue(final String textNode) {
    }

    public IElement getParent() {
        return null;
    }

    public void setParent(final IElement parent) {
    }

    public Vector getStyles() {
        return null;
    }

    public void setUrl(final String url) {
    }

    public Vector getAreas() {
        return null;
    }

    public Vector getDrillContexts() {
        return null;
    }

    public void setDrillContexts(final Vector drillTargets) {
    }

    public void setHeight(final int height) {
    }

    public void setWidth(final int width) {
    }

    public void addDrillInfo(final DrillTargetInfo drillInfo) {
    }

    public void setColspan(final Integer colspan) {
    }

    public void setRowspan(final Integer rowspan) {
    }

    public void setIsTitle(final boolean isTitle) {
    }

    public Element getChild(final int index) {
        return null;
    }

    public String getNodePath() {
        return null;
    }

    public int numChildren() {
        return 0;
    }

    public void setNodePath() {
    }

    public void setIsLayout(final boolean isLayout) {
    }

    public void resetNodePath(final String parentPath, final int index) throws StackOverflowError {
    }

    public void generateElement(final String contentItemId, final IGenerator generator,
            final PrintStream out) {
    }

    public IDrillUpDownContext getDrillUpDownContext() {
        return null;
    }

    public IPromptActionHints getPromptActionHints() {
        return null;
    }

    public void setMap(final String map) {
    }

    public void removeHidden() {
    }

    public void setID(final String id) {
    }

    public void addDrillContext(final DrillContext drillContext) {
    }

    public void addStyle(final String styleName) {
    }

    public void setCanDrillDown(final boolean bool) {
    }

    public void setDrillUpDownContext(final String str) {
    }

    public void addArea(final Area area) {
    }

    public void setDrillUpDownWidget(final int dd) {
    }

    public void setCanDrillUp(final boolean drillUp) {
    }

    /**
     * Casts the document to Document to parse the alignment text, so an IDocument of any other
     * class throws ClassCastException; the parsed number is then stored through setTextAlign(int).
     */
    public void setTextAlign(final IDocument document, final String alignText) {
        this.setTextAlign(((Document) document).parseTextAlign(alignText));
    }

    public void setForegroundColor(final IDocument document, final String[] colour) {

        this.setForegroundColor(((Document) document).parseStyleColour(colour));

    }

    /**
     * Goes through setBackgroundColor(int), so if parseStyleColour yields -1 the current
     * background is left unchanged.
     */
    public void setBackgroundColor(final IDocument document, final String[] colour) {

        this.setBackgroundColor(((Document) document).parseStyleColour(colour));

    }

    public void setFontColor(final IDocument document, final String[] colour) {

        this.setFontColor(((Document) document).parseStyleColour(colour));

    }

    /**
     * The side index is passed on unchanged, so it must be 0 to 3 like the other border setters.
     */
    public void setBorderColor(final IDocument document, final int border, final String[] colour) {

        this.setBorderColor(border, ((Document) document).parseStyleColour(colour));

    }
}
