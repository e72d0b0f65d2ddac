/*
 * Extends IGenericStyle with the per-output side of a style. It adds int-based setters that take
 * already-parsed colour and alignment values, getters for each property, used and deleted markers,
 * a fingerprint, and generateProgram, which writes to a PrintStream for a render type. MultiStyle
 * parses text through MultiDocument and then calls the int setters here on each of its two styles.
 */
package com.norbevia.mobile.generator;

import java.io.PrintStream;

public interface IStyle extends IGenericStyle {

	@Override
	public void setName(String className);
	
	public void markAsUsed();
	
	public boolean isUsed();

	public void markAsDeleted();
	
	public boolean isDeleted();

	/**
	 * These getters return boxed types, so a caller that unboxes the result must allow for null.
	 */
	public Integer getBackgroundColor();
	
	public Integer getFontColor();

	public Integer getTextAlign();
	
	public Boolean isBold();

	public Boolean isItalics();
	
	public Boolean isUnderline();
	
	@Override
	public void setBold(boolean isBold);

	@Override
	public void setItalics(boolean isItalics);
	
	@Override
	public void setUnderline(boolean isUnderline);
	
	public void setStrikeThru(boolean isStrikeThru);

	@Override
	public void setFontFamily(String name);
		
	public void setFontSize(int size);
	
	public void setCharSet(String charSet);
			
	public void setPattern(String pattern);
	
	public void setTextWrap(boolean wrap);
		
	public void setTextAlign(int textAlign);
	
	/**
	 * whichColor is a value a document's parseStyleColour has already returned, not colour text.
	 */
	public void setBackgroundColor(int whichColor);

	public void setForegroundColor(int whichColor);
	
	public void setFontColor(int whichColor);

	public void setBorderColor(int borderSide, int whichColor);
	
	@Override
	public void setHidden(boolean hidden);
	
	public boolean isHidden();
	
	@Override
	public void setBorderDisplay(int borderSide, byte defaultVal);

	/**
	 * The per-side border getters take the same borderSide value as the matching setters.
	 */
	public Integer getBorderColor(int borderSide);

	public String getBorderStyle(int borderSide);

	@Override
	public void setBorderStyle(int borderSide, String loseVal);

	public Style.Size getBorderWidth(int borderSide);
	
	@Override
	public void setBorderWidth(int borderSide, Style.Size width);

	public byte getBorderDisplay(int borderSide);

	public String getName();
	
	public String getSubroutineName(int renderType);
	
	public Style.Size getHeight();
	
	public Style.Size getWidth();
	
	@Override
	public void setHeight(Style.Size height);
	
	@Override
	public void setWidth(Style.Size width);
	
	public String getFontFamily();
	
	public Style.Size getFontSize();
	
	@Override
	public void setFontSize(Style.Size fontSize);
	
    public String generateFingerPrint();
    		
	public boolean generateProgram(int renderType, PrintStream ps);
		
}
