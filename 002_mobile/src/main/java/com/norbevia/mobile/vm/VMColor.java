/*
 * Colour constants stored as ints with the red, green and blue bytes in the low 24 bits. Most
 * defaults have a zero top byte, while the gradient constants set it to 0xFF. NULL has zero colour
 * bits but a nonzero top byte, so it is not equal to black. The fields that are not final can be
 * reassigned at run time, and reads elsewhere then see the new value.
 */
package com.norbevia.mobile.vm;

public class VMColor {
    public final static int NULL = 0x0F000000;
    
    public static int DEFAULT_TEXT_COLOR = 0x00000000;  // black
    public static int DEFAULT_BACK_COLOR = 0x00FFFFFF;   // white
    public static int DEFAULT_BORDER_COLOR = 0x00CCCCCC;   // light grey
    
    public static int SELECTION_BORDER_COLOR = 0x00000000;
    public static int SELECTION_FILL_COLOR = 0x00CCCC00;
    public static int SELECTION_TEXT_COLOR = 0x00000000;
    public static int MARK_COLOR = 0x00FF0000;  // red
    
    // white
    public  final static int DEFAULT_BACK_GRADIENT_START = 0xFFFFFFFF;   
    public  final static int DEFAULT_BACK_GRADIENT_END = 0xFFDDDDDD;  // light grey

    public  final static int DEFAULT_BAR_GRADIENT_START = 0xff91a1f3;  // light blue
    public  final static int DEFAULT_BAR_GRADIENT_END = 0xff2949e7;     // blue
    
    public static int HIGHLIGHT_TEXT_COLOR = 0x00000000;
    public static int HIGHLIGHT_BACK_COLOR = 0x00FFFF00;    // yellow

    // Tool tip support
    public static int TOOLTIP_BACKGROUND = 0x00F5F6BE;
    public static int TOOLTIP_FOREGROUND = 0x00000000;
    public static int TOOLTIP_BORDER = 0x00C0C0C0;
    public static int DEFAULT_MATCHING_TEXT_COLOR = 0x00000000;
    public static int ALTERNATE_MATCHING_TEXT_COLOR = 0x00FFFFFF;
}
