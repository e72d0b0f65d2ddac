/*
 * Turns the style's set properties into VM instructions for this style. The copy constructor takes
 * every property from another VmStyle through its getters. generateProgram collects the
 * instructions in a buffer, one for each property that is set: colours, font style, alignment,
 * border display, border colours and width. If nothing is collected, it logs the style's name and
 * prints nothing. Otherwise it prints the instructions either inline or wrapped in a labelled
 * subroutine that ends in Return.
 */
package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.common.CMBitHelper;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.generator.Style;
import com.norbevia.mobile.vm.VM;

import java.io.PrintStream;

public class VmStyle extends Style {
	private static Class CLASS = VmStyle.class;
	
	// Constructors
	public VmStyle () {
		;
	}
	/**
	 * Border display and border colour are copied slot by slot, for indices 0 to 3, into this
	 * style's arrays.
	 */
	public VmStyle (VmStyle otherStyle) {
		
		// Primitive properties
		m_name = otherStyle.getName();
		m_isUsed = otherStyle.isUsed();
		m_isDeleted = otherStyle.isDeleted();
		m_backgroundColor = otherStyle.getBackgroundColor();
		m_fontColor = otherStyle.getFontColor();
		m_textAlign = otherStyle.getTextAlign();
		m_isBold = otherStyle.isBold();
		m_isItalics = otherStyle.isItalics();
		m_isUnderline=  otherStyle.isUnderline();
		m_height = otherStyle.getHeight();
		m_width = otherStyle.getWidth();
		m_fontFamily = otherStyle.getFontFamily();
		m_fontSize = otherStyle.getFontSize();
		m_borderDisplay[0] = otherStyle.getBorderDisplay(0);
		m_borderDisplay[1] = otherStyle.getBorderDisplay(1);
		m_borderDisplay[2] = otherStyle.getBorderDisplay(2);
		m_borderDisplay[3] = otherStyle.getBorderDisplay(3);
		
		// Border color 
		m_borderColor[0] = otherStyle.getBorderColor(0);
		m_borderColor[1] = otherStyle.getBorderColor(1);
		m_borderColor[2] = otherStyle.getBorderColor(2);
		m_borderColor[3] = otherStyle.getBorderColor(3);
	}

    /**
     * Returns false, with nothing printed, when no property yields an instruction, and true once
     * the code has been printed. A pagePtr of -1 asks for inline output; any other value selects
     * the subroutine form.
     */
    public boolean generateProgram(int pagePtr, PrintStream os) {
        StringBuffer code = new StringBuffer();
        Integer iValue;
        
        // get the background color if there is one
        iValue = m_backgroundColor;
        if(null != iValue) {
            String color = CMStringHelper.formatColor(iValue);
            code.append("\tBackColor "+color+"\n");
        }
        
        // get the font color if there is one
        iValue = m_fontColor;
        if(null != iValue) {
            String color = CMStringHelper.formatColor(iValue);
            code.append("\tTextColor "+color+"\n");
        }
        
        // get the font style if there are any (1 = bold, 2 = underline, 4 = italic)
        Boolean bValue;
        int fontStyle = 0;
        bValue = m_isBold;
        // Only a flag that is set to true sets its bit. Bold plus italic gives 5, or
        // BOLD|ITALIC.
        if(null != bValue && bValue.booleanValue())
            fontStyle |= 1;
        bValue = m_isItalics;
        if(null != bValue && bValue.booleanValue())
            fontStyle |= 4;
        bValue = m_isUnderline;
        if(null != bValue && bValue.booleanValue())
            fontStyle |= 2;
        // Every combination of the three bits, 1 to 7, maps to one Font argument, so at most one
        // Font line is emitted.
        if(0 != fontStyle) {
            String arg;
            switch(fontStyle) {
            case 1: arg = "BOLD"; break;
            case 2: arg = "UNDERLINE"; break;
            case 3: arg = "BOLD|UNDERLINE"; break;
            case 4: arg = "ITALIC"; break;
            case 5: arg = "BOLD|ITALIC"; break;
            case 6: arg = "UNDERLINE|ITALIC"; break;
            case 7: arg = "BOLD|ITALIC|UNDERLINE"; break;
            default: arg = null;
            }
            if(null != arg)
                code.append("\tFont "+arg+"\n");
        }
        
        // write the text alignment
        if(null != m_textAlign) {
            // Alignment values other than 0, 1 and 2 emit no TextAlign line.
            switch(m_textAlign.intValue()) {
            case 0: code.append("\tTextAlign LEFT\n"); break;
            case 1: code.append("\tTextAlign RIGHT\n"); break;
            case 2: code.append("\tTextAlign CENTER\n"); break;
            }
        }
        
        // write border display
        int borderDisplay = CMBitHelper.readInt(m_borderDisplay, 0);
        // Only a positive packed value is written, so a result of 0 leaves out the BorderDisplay
        // line.
        if(borderDisplay > 0) {
        	code.append("\tBorderDisplay "+Integer.toString(borderDisplay)+"\n");
        }
        
        // write host command for border color
        if(null != m_borderColor[3] || null != m_borderColor[1]) {
        	// Slots 3 and 1 make up the horizontal pair. A missing side is written as
        	// VM.UNSET_COLOR_RGB, so the instruction always carries two colours even when only one
        	// is set.
        	String c0 = (null == m_borderColor[3]) ? VM.UNSET_COLOR_RGB : CMStringHelper.formatColor(m_borderColor[3].intValue());
        	String c1 = (null == m_borderColor[1]) ? VM.UNSET_COLOR_RGB : CMStringHelper.formatColor(m_borderColor[1].intValue());
        	code.append("\tBorderHorizontalColour "+c0+" "+c1+"\n");
        }
        
        // write host command for border color
        if(null != m_borderColor[0] || null != m_borderColor[2]) {
        	// Slots 0 and 2 make up the vertical pair, with the same fill-in for a missing side.
        	String c0 = (null == m_borderColor[0]) ? VM.UNSET_COLOR_RGB : CMStringHelper.formatColor(m_borderColor[0].intValue());
        	String c1 = (null == m_borderColor[2]) ? VM.UNSET_COLOR_RGB : CMStringHelper.formatColor(m_borderColor[2].intValue());
        	code.append("\tBorderVerticalColor "+c0+" "+c1+"\n");
        }
        
        // don't set the size if it's got a pct
        if(null != m_width && (m_width.getValue() > 0) && (null != m_width.getUnits() && !m_width.getUnits().equals("%"))) {
        	// Width needs a positive value and non-null units other than "%". For example, a value
        	// of 120 in non-percent units emits "Size 120", while 50 "%" or null units emit
        	// nothing.
        	code.append("\tSize "+m_width.getValue()+"\n");
        }
        
        // write the program for this style
        if(0 == code.length()) {
            // Level 0 log; the caller learns of the omission only through the false return.
            VM.log(CLASS, 0, "style omitted: "+m_name);
            return false;
        }else {
            // Subroutine form: a blank line, then the label from getSubroutineName(pagePtr)
            // followed by a colon, then the buffered lines and a closing Return.
            if(-1 != pagePtr) {
                os.println();
                os.println(getSubroutineName(pagePtr)+":");
                os.print(code.toString());
                os.println("\tReturn");
            }else {
                os.print(code.toString());
            }
        }
        
        return true;
    }
}
