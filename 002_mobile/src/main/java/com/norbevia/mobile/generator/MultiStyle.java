/*
 * Pairs a vm style and an html style so one style definition reaches both outputs. Plain values
 * such as sizes, flags and border settings go to both styles unchanged. Colour and alignment text
 * is parsed once per output through MultiDocument, and the result is passed to the int setter.
 * getName and isHidden read the vm style.
 */
package com.norbevia.mobile.generator;

public class MultiStyle implements IGenericStyle {
    /**
     * Both slots start null and are filled by addElement. Every setter below uses both styles, so
     * both must be set first, as MultiDocument.createStyle does.
     */
    private IStyle vmStyle;
    private IStyle htmlStyle;

    public MultiStyle() {
    }

    /**
     * Ignores keys other than "vm" and "html" without raising an error.
     */
    public void addElement(String elementType, IStyle style) {
        if ("vm".equals(elementType)) {
            this.vmStyle = style;
        } else if ("html".equals(elementType)) {
            this.htmlStyle = style;
        }
    }

    /**
     * Returns null for any other key, null included.
     */
    public IStyle getElement(String elementType) {
        if ("vm".equals(elementType)) {
            return this.vmStyle;
        } else if ("html".equals(elementType)) {
            return this.htmlStyle;
        }

        return null;
    }

    public boolean isHidden() {
        return vmStyle.isHidden();
    }

    @Override
    public void setFontColor(IDocument document, String[] val) {
        int whereColour = ((MultiDocument) document).parseStyleColour("vm", val);
        vmStyle.setFontColor(whereColour);

        whereColour = ((MultiDocument) document).parseStyleColour("html", val);
        htmlStyle.setFontColor(whereColour);
    }

    @Override
    public void setForegroundColor(IDocument document, String[] val) {
        int whereColour = ((MultiDocument) document).parseStyleColour("vm", val);
        vmStyle.setForegroundColor(whereColour);

        whereColour = ((MultiDocument) document).parseStyleColour("html", val);
        htmlStyle.setForegroundColor(whereColour);
    }

    @Override
    public void setBackgroundColor(IDocument document, String[] val) {
        int whereColour = ((MultiDocument) document).parseStyleColour("vm", val);
        vmStyle.setBackgroundColor(whereColour);

        whereColour = ((MultiDocument) document).parseStyleColour("html", val);
        htmlStyle.setBackgroundColor(whereColour);
    }

    @Override
    public void setTextAlign(IDocument document, String val) {
        int whereVal = ((MultiDocument) document).parseTextAlign("vm", val);
        vmStyle.setTextAlign(whereVal);

        whereVal = ((MultiDocument) document).parseTextAlign("html", val);
        htmlStyle.setTextAlign(whereVal);
    }

    @Override
    public void setHidden(boolean hidden) {
        vmStyle.setHidden(hidden);
        htmlStyle.setHidden(hidden);
    }

    /**
     * Read from the vm style only; setName gives both styles the same name.
     */
    public String getName() {
        return vmStyle.getName();
    }

    @Override
    public void setName(String className) {
        vmStyle.setName(className);
        htmlStyle.setName(className);
    }

    @Override
    public void setBorderDisplay(int borderSide, byte value) {
        vmStyle.setBorderDisplay(borderSide, value);
        htmlStyle.setBorderDisplay(borderSide, value);
    }

    @Override
    public void setBorderColor(IDocument document, int borderSide, String[] val) {
        int whereColour = ((MultiDocument) document).parseStyleColour("vm", val);
        vmStyle.setBorderColor(borderSide, whereColour);

        whereColour = ((MultiDocument) document).parseStyleColour("html", val);
        htmlStyle.setBorderColor(borderSide, whereColour);
    }

    @Override
    public void setBorderStyle(int borderSide, String loseVal) {
        vmStyle.setBorderStyle(borderSide, loseVal);
        htmlStyle.setBorderStyle(borderSide, loseVal);
    }

    @Override
    public void setBorderWidth(int borderSide, Style.Size width) {
        vmStyle.setBorderWidth(borderSide, width);
        htmlStyle.setBorderWidth(borderSide, width);
    }

    @Override
    public void setHeight(Style.Size height) {
        vmStyle.setHeight(height);
        htmlStyle.setHeight(height);
    }

    @Override
    public void setWidth(Style.Size width) {
        vmStyle.setWidth(width);
        htmlStyle.setWidth(width);
    }

    @Override
    public void setFontSize(Style.Size fontSize) {
        vmStyle.setFontSize(fontSize);
        htmlStyle.setFontSize(fontSize);
    }

    @Override
    public void setFontFamily(String fontFamily) {
        vmStyle.setFontFamily(fontFamily);
        htmlStyle.setFontFamily(fontFamily);
    }

    @Override
    public void setBold(boolean bold) {
        vmStyle.setBold(bold);
        htmlStyle.setBold(bold);
    }

    @Override
    public void setItalics(boolean italics) {
        vmStyle.setItalics(italics);
        htmlStyle.setItalics(italics);
    }

    @Override
    public void setUnderline(boolean underline) {
        vmStyle.setUnderline(underline);
        htmlStyle.setUnderline(underline);
    }
}
