/*
 * Turns one named style into a single CSS rule. The copy constructor duplicates the fields of
 * another HtmlStyle, including the four per-side border arrays. generateProgram appends
 * declarations for the set properties in a fixed order: colors, font weight, style and decoration,
 * alignment, border display, border colors, styles and widths, height and width, then font family
 * and size. It prints the rule only when at least one declaration was produced.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.common.CMBitHelper;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.generator.Style;
import com.norbevia.mobile.vm.VM;

import java.io.PrintStream;

/**
 * This object encapsulates a style definition that contains mobile specific
 * style information from the report specification.
 * 
 *         
 */

public class HtmlStyle extends Style {
	
	/**
	 * Tags the log message written when a style is left out.
	 */
	private static Class CLASS = HtmlStyle.class;

	public HtmlStyle() {
	}

	/**
	 * Constructor for Style object This make a copy of an passed object to
	 * prevent styles from being overwritten across pages.
	 * 
	 * @param style
	 *            object to be copied
	 */
	public HtmlStyle(HtmlStyle style) {
		m_name = style.getName();
		m_isUsed = style.isUsed();
		m_isDeleted = style.isDeleted();
		m_backgroundColor = style.getBackgroundColor();
		m_fontColor = style.getFontColor();
		m_textAlign = style.getTextAlign();
		m_isBold = style.isBold();
		m_isItalics = style.isItalics();
		m_isUnderline = style.isUnderline();
		m_height = style.getHeight();
		m_width = style.getWidth();
		m_fontFamily = style.m_fontFamily;
		m_fontSize = style.m_fontSize;
		// The per-side arrays use indices 0 to 3 for top, right, bottom and left, as
		// generateProgram shows for colors, styles and widths.
		m_borderDisplay[0] = style.getBorderDisplay(0);
		m_borderDisplay[1] = style.getBorderDisplay(1);
		m_borderDisplay[2] = style.getBorderDisplay(2);
		m_borderDisplay[3] = style.getBorderDisplay(3);
		m_borderColor[0] = style.getBorderColor(0);
		m_borderColor[1] = style.getBorderColor(1);
		m_borderColor[2] = style.getBorderColor(2);
		m_borderColor[3] = style.getBorderColor(3);
		m_borderStyle[0] = style.getBorderStyle(0);
		m_borderStyle[1] = style.getBorderStyle(1);
		m_borderStyle[2] = style.getBorderStyle(2);
		m_borderStyle[3] = style.getBorderStyle(3);
		m_borderWidth[0] = style.getBorderWidth(0);
		m_borderWidth[1] = style.getBorderWidth(1);
		m_borderWidth[2] = style.getBorderWidth(2);
		m_borderWidth[3] = style.getBorderWidth(3);
	}

	@Override
	public boolean generateProgram(int pass, PrintStream out) {
		// Writes the rule without a trailing newline.
		return generateProgram(pass, out, false);
	}
	
	/**
	 * Generation entry point
	 * @param pass
	 * @param out
	 * @param printNewLine
	 * @return
	 */
	public boolean generateProgram(int pass, PrintStream out, boolean printNewLine) {
		int mask;
		// Declarations are collected here first so that a style with no set property can be
		// detected and skipped. The method returns true only when a rule was printed.
		StringBuffer buffer = new StringBuffer();

		if (m_backgroundColor != null) {
			String background = CMStringHelper.formatColorHtml(m_backgroundColor);
			buffer.append("background-color:" + background + ";");
		}
		if (m_fontColor != null) {
			String color = CMStringHelper.formatColorHtml(m_fontColor);
			buffer.append("color:" + color + ";");
		}

		// Fill out font style parameter.
		mask = 0;

		// Each set flag adds its own bit: bold 1, underline 2, italics 4. The combined mask
		// therefore lies between 1 and 7 whenever any flag is set.
		if (m_isBold != null && m_isBold.booleanValue()) {
			mask |= 1;
		}
		if (m_isItalics != null && m_isItalics.booleanValue()) {
			mask |= 4;
		}
		if (m_isUnderline != null && m_isUnderline.booleanValue()) {
			mask |= 2;
		}
		
		if(mask != 0) {
			String bold = null;
			String italics = null;
			String underline = null;
			
			// Every nonzero mask maps to a case here. Bold with underline gives 3, which produces
			// font-weight:bold; and then text-decoration:underline;.
			switch(mask) {
			case 1:
				bold = "bold";
				break;
			case 2:
				underline = "underline";
				break;
			case 3:
				bold = "bold";
				underline = "underline";
				break;
			case 4: 
				italics = "italic";
				break;
			case 5:
				bold = "bold";
				italics = "italic";
				break;
			case 6:
				italics = "italic";
				underline = "underline";
				break;
			case 7:
				bold = "bold";
				italics = "italic";
				underline = "underline";
				break;
			default:
			}
			
			if(bold != null) {
				buffer.append("font-weight:"+bold+";");
			}
			if(italics != null) {
				buffer.append("font-style:"+italics+";");
			}
			if(underline != null) {
				buffer.append("text-decoration:"+underline+";");
			}
		}

		/* Text align tag. */
		if (m_textAlign != null) {
			// Values 0, 1 and 2 map to left, right and center; any other value adds nothing.
			switch (m_textAlign) {
			case 0:
				buffer.append("text-align:left;");
				break;
			case 1:
				buffer.append("text-align:right;");
				break;
			case 2:
				buffer.append("text-align:center;");
				break;
			}
			
		}
		
		// Stuff all the border methods together
		int borderDisplay = CMBitHelper.readInt(m_borderDisplay, 0);
		// Only a positive combined value goes further. It is written back into a fresh four-byte
		// array and handed to generateBorderDisplay along with the buffer.
		if (borderDisplay > 0) {
			byte[] borders = new byte[4];

			CMBitHelper.writeInt(borderDisplay, borders, 0);

			generateBorderDisplay(borders, buffer);
		}
		
		// Populate any border color (top, right, bottom, left)
		if(m_borderColor[0] != null) {
			String topColor = CMStringHelper.formatColorHtml(m_borderColor[0]);
			buffer.append("border-top-color:" + topColor + ";");
		}
		if(m_borderColor[1] != null) {
			String rightColor = CMStringHelper.formatColorHtml(m_borderColor[1]);
			buffer.append("border-right-color:" + rightColor + ";");
		}
		if(m_borderColor[2] != null) {
			String bottomColor = CMStringHelper.formatColorHtml(m_borderColor[2]);
			buffer.append("border-bottom-color:" + bottomColor + ";");
		}
		if(m_borderColor[3] != null) {
			String leftColor = CMStringHelper.formatColorHtml(m_borderColor[3]);
			buffer.append("border-left-color:" + leftColor + ";");
		}
		
		// Populate any border style
		if(m_borderStyle[0] != null) {
			buffer.append("border-top-style:" + m_borderStyle[0] + ";");
		}
		if(m_borderStyle[1] != null) {
			buffer.append("border-right-style:" + m_borderStyle[1] + ";");
		}
		if(m_borderStyle[2] != null) {
			buffer.append("border-bottom-style:" + m_borderStyle[2] + ";");
		}
		if(m_borderStyle[3] != null) {
			buffer.append("border-left-style:" + m_borderStyle[3] + ";");
		}
		
		// Populate any border width
		if(m_borderWidth[0] != null) {
			// Value and units are joined with no space, so a value of 2 with units px gives
			// border-top-width:2px;.
			buffer.append("border-top-width:" + m_borderWidth[0].getValue() + m_borderWidth[0].getUnits() + ";");
		}
		if(m_borderWidth[1] != null) {
			buffer.append("border-right-width:" + m_borderWidth[1].getValue() + m_borderWidth[1].getUnits() + ";");
		}
		if(m_borderWidth[2] != null) {
			buffer.append("border-bottom-width:" + m_borderWidth[2].getValue() + m_borderWidth[2].getUnits() + ";");
		}
		if(m_borderWidth[3] != null) {
			buffer.append("border-left-width:" + m_borderWidth[3].getValue() + m_borderWidth[3].getUnits() + ";");
		}
			
		// Populate height and width
		if(m_height != null) {
			buffer.append("height:" + m_height.getValue() + m_height.getUnits() + ";");
		}
		if(m_width != null) {
			buffer.append("width:" + m_width.getValue() + m_width.getUnits() + ";");
		}
		
		// Font family
		if(m_fontFamily != null) {
			// The family name is written exactly as stored, without quoting.
			buffer.append("font-family:" + m_fontFamily + ";");
		}
		if(m_fontSize != null){
			buffer.append("font-size:" +m_fontSize.getValue() + m_fontSize.getUnits() + ";");
		}
		
		// An empty buffer means no property was set, so the style is logged and left out of the
		// output.
		if(buffer.length() == 0) {
			VM.log(CLASS, 0, "style omitted: " + m_name); 
			return false;
		} else {
			// A style named hdr with only bold set prints .hdr,
			// table>tbody>tr>td.hdr{font-weight:bold;}. The second selector has higher CSS
			// specificity, so the rule also holds on those table cells over less specific rules
			// aimed at them.
			out.print("." + m_name + ", table>tbody>tr>td." + m_name + "{" + buffer.toString() + "}");
			if(printNewLine) {
				out.print("\n");
			}
			return true;
		}
	}

	public void generateBorderDisplay(byte[] borders, StringBuffer buffer) {
	}
}
