/*
 * Declares the style setters shared by per-output styles and by MultiStyle, which forwards each
 * call to a vm style and an html style. Setters that take an IDocument receive raw colour or
 * alignment text and leave the parsing to that document; the rest take ready values such as
 * Style.Size or booleans.
 */
package com.norbevia.mobile.generator;

/*
 * This interface defines methods that are common to all styles
 */
public interface IGenericStyle {

   public void setBorderStyle(int borderSide, String border);
   public void setBorderWidth(int border, Style.Size width);
   public void setBorderColor(IDocument document, int border, String[] whereColour);
   public void setBorderDisplay(int borderSide, byte defaultVal);
   public void setFontColor(IDocument document, String[] whereColour);
   public void setBackgroundColor(IDocument document, String[] colour);
   public void setForegroundColor(IDocument document, String[] colour);
   public void setHeight(Style.Size height);
   public void setWidth(Style.Size width);
   public void setTextAlign(IDocument document, String val);
   public void setName(String className);
   public void setBold(boolean isBold);
   public void setFontFamily(String fontFamily);
   public void setFontSize(Style.Size fontSize);
   public void setItalics(boolean isItalics);
   public void setUnderline(boolean isUnderline);
   public void setHidden(boolean hidden);   
}
