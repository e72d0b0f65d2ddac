package com.norbevia.mobile.vm;

// ============================================================================

/**
 * VMNullPainter is a VMPainter with drawing functions that don't do anything.
 * Methods dealing with size or style (e.g. getWidth()) are not modified.
 *
 */
final public class VMNullPainter implements IVMPainter
{
	/**
	 * Queries, image creation and state setters go to this painter; drawing calls are dropped, so
	 * layout can be measured without output.
	 */
	private IVMPainter realPainter;
	
	/**
	 * Constructs a VMNullPainter with the given IVMPainter.  When methods
	 * delegated to the IVMPainter are called, they call the corresponding
	 * methods of this realPainter object.
	 */
	public VMNullPainter(IVMPainter realPainter)
	{
		this.realPainter = realPainter;
	}
	
	//-- IVMPainter methods --
	
	public void addOffset(int x, int y)
	{
		realPainter.addOffset(x,y);
	}
	
	public IVMImage createImage(int mimeType, byte[] bytes)
	{
		return realPainter.createImage(mimeType, bytes);
	}

	public IVMImage createImage(String resourcename)
	{
		return realPainter.createImage(resourcename);
	}

	public IVMImage createImage(int xWidth, int yHeight)
	{
		return realPainter.createImage(xWidth, yHeight);
	}

	public IVMPainter createImagePainter(int xWidth, int yHeight)
	{
		return realPainter.createImagePainter(xWidth, yHeight);
	}
	
	public void dispose()
	{
	}

	//dont draw the image
	public void drawImage(int x, int y, IVMImage image)
	{
	}

	//dont draw the image
	public boolean drawStretchedImage(int x, int y, int xWidth, int yHeight, IVMImage image)
	{
		// Reports success even though nothing is drawn, so callers proceed as if the image was
		// painted.
		return true;
	}

	//dont draw the line
	public void drawLine(int x, int y, int xWidth, int yHeight)
	{
	}

	public void drawSelection(int x, int y, int cx, int cy)
	{
	}

	//dont draw the string
	public void drawString(int i, int j, String s)
	{
	}
	
	
	/**
	 * Returns null where a real painter may return a String; callers must accept null.
	 */
	public String drawRect(boolean[] bBorders, int[] borderSim, int xOffset, int yOffset, int xWidth, int yHeight)
	{
		return null;
	}
	

	//dont draw the rect
	public void drawRect(int i, int j, int k, int l)
	{
	}	
	
	public void fillPolygon(int[] xPoints, int[] yPoints)
	{
	}
	

	//dont draw the fill
	public String fillRect(int i, int j, int k, int l)
	{
		return null;
	}

	//delegate to realpainter
	public int getFontHeight()
	{
		return realPainter.getFontHeight();
	}

	//delegate to realpainter
	public IVMImage getImage()
	{
		return realPainter.getImage();
	}

	//delegate to realpainter
	public IVMImage releaseImage()
	{
		return realPainter.releaseImage();
	}

	//delegate to realpainter
	public VMPoint measureString(String str)
	{
		return realPainter.measureString(str);
	}

	//delegate to realpainter
	public int getWidth(String str)
	{
		return realPainter.getWidth(str);
	}
	
	//delegate to realpainter
	public int getHeight(String str)
	{
		return realPainter.getHeight(str);
	}
	
	/**
	 * Clipping is ignored, since nothing is drawn to be clipped.
	 */
	public void setClip(int i, int j, int k, int l)
	{
	}

	//delegate to realpainter
	public void setBackgroundColor(int color)
	{
		realPainter.setBackgroundColor(color);
	}
	
	//delegate to realpainter
	public void setColor(int color)
	{
		realPainter.setColor(color);
	}
	
	//delegate to realpainter
	public boolean isSupportedTextScale(double scale)
	{
		return realPainter.isSupportedTextScale(scale);
	}
	/**
	 * Font changes are forwarded so that later measurements match what the real painter would
	 * produce.
	 */
	public void setFont(int family, double scale)
	{
		realPainter.setFont(family, scale);
	}

}

// ============================================================================
