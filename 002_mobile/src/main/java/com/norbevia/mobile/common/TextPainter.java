package com.norbevia.mobile.common;

import com.norbevia.mobile.vm.IVMPainter;
import com.norbevia.mobile.vm.VMPoint;

/**
 * Takes an IVMPainter and adds text layout and measurement strategy, where 
 * IVMPainter provides primitive functionality only.
 *
 */
public class TextPainter implements ITextSizer{
		
	/**
	 * @param painter
	 * @param x
	 * @param y
	 * @param cx
	 * @param cy
	 * @param text
	 */
	public final void drawWrappedText(IVMPainter painter, int x, int y, int cx, int cy, String text){
		// A new wrapper is made on every call, with this object as its sizer.
		WordWrapper wordWrapper = new WordWrapper(this);
		String[] lines = wordWrapper.wrapText(painter, text, cx, cy);
			
		// Null lines draw nothing; lines past what wrapText returns are not drawn.
		if (lines != null) {
			int height = painter.getFontHeight();
			for (int i=0; i<lines.length; i++) {
				// Each line is drawn one font height below the last, starting at y.
				painter.drawString(x, y, lines[i]);
				y += height;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.norbevia.mobile.common.ITextSizer#measureText(java.lang.Object, java.lang.String)
	 */
	@Override
	public VMPoint measureText(Object context, String line) {
		// The context must be an IVMPainter, or the cast throws ClassCastException.
		IVMPainter painter = (IVMPainter)context;
		return painter.measureString(line);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.common.ITextSizer#getHeight(java.lang.Object, java.lang.String)
	 */
	@Override
	public int getHeight(Object context, String line) {
		IVMPainter painter = (IVMPainter)context;
		return painter.getHeight(line); 
	}

	/* (non-Javadoc)
	 * @see com.norbevia.mobile.common.ITextSizer#getWidth(java.lang.Object, java.lang.String)
	 */
	@Override
	public int getWidth(Object context, String line){
		IVMPainter painter = (IVMPainter)context;
		return painter.getWidth(line);
	}

}
