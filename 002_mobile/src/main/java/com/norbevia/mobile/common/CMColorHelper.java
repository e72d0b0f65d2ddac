package com.norbevia.mobile.common;

/**
 *
 * This class is a helper class to provide some common functions related to color.
 * Eg. functions to create a single color from a color channel.
 * 
 * 
 */
public class CMColorHelper
{
	/**
	 * Each channel is masked to 0..255, so out-of-range values wrap rather than clamp; (255,128,0)
	 * gives 0xFF8000.
	 */
	public static int createColor(int red, int green, int blue)
	{
		int iColor = red & 0x000000ff;

		iColor <<= 8;
		iColor |= (green & 0x000000ff);
		iColor <<= 8;
		iColor |= (blue & 0x000000ff);

		return iColor;
	}

	public static int getRed(int color)
	{
		return (color>>16) & 0x000000ff;
	}
	
	public static int getGreen(int color)
	{
		return (color>>8) & 0x000000ff;
	}

	public static int getBlue(int color)
	{
		return color & 0x000000ff;
	}

	public static int blendColors(int color1, int color2, double ratio1)
	{
		int retColor = 0;
		int val1 = 0;
		int val2 = 0;
		for(int c=0;c<3;c++)
		{
			switch(c){
			case 0:
				val1 = (color1>>16) & 0x000000ff;
				val2 = (color2>>16) & 0x000000ff;
				break;
			case 1:
				val1 = (color1>>8) & 0x000000ff;
				val2 = (color2>>8) & 0x000000ff;
				break;
			case 2:
				val1 = (color1) & 0x000000ff;
				val2 = (color2) & 0x000000ff;
				break;
			}
			// Adds 0.5 to round; ratio1 of 1 gives color1 and 0 gives color2. Values outside 0..1
			// can leave 0..255 and are then wrapped by the mask.
			int val = (int)(0.5 + (val1 * ratio1) + (val2 * (1-ratio1)));
			retColor <<= 8;
			retColor |= (val & 0x000000ff);
		}
	
		return retColor;
		
	}
}
