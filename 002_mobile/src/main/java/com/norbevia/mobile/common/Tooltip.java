package com.norbevia.mobile.common;

import com.norbevia.mobile.vm.VMPoint;
import com.norbevia.mobile.vm.VMRect;

/**This class implements the parts of Tooltips that are common to all devices.
 * The device specific painting is done by an ITooltipPainter.
 */
public final class Tooltip {
	// different alignments
	public static final int ALIGNMENT_TOP_LEFT = 1;
	public static final int ALIGNMENT_TOP_RIGHT = 2;
	public static final int ALIGNMENT_BOTTOM_LEFT = 3;
	public static final int ALIGNMENT_BOTTOM_RIGHT = 4;
	
	public static final int SPACER = 4;
	public static int CX_EDGE = 4;
	public static int CY_EDGE = 2;
	
	private final ITimer timer;
	private final WordWrapper wordWrapper;

	private ITooltipPainter painter;
	
	private int alignment; // which corner of the rectangle defining the area the tooltip will be painted in, 
						// to be aligned with the corresponding corner of the tooltip 
	
	private VMRect bounds; // the region to paint the tooltip in
	
	private String[] paintLines;
	private VMRect paintRect;

	// Amount of time a tooltop shows up for the user
	// If the user moves the mouse pointer while the tooltip is displayed
	// the hide-message will be ignored, because it is associated with the current message.
	public static final int TOOLTIP_MILLIS_BEFORE_POP = 5000;

	public Tooltip(ITooltipPainter tooltipPainter, int alignment, ITimer timer) {
		this.painter = tooltipPainter;
		this.alignment = alignment;
		this.timer = timer;
		wordWrapper = new WordWrapper(tooltipPainter);
	}
	
	public Tooltip(ITimer timer) {
		this(null, ALIGNMENT_BOTTOM_RIGHT, timer);
	}
	
	public final void setPainter(ITooltipPainter ttp){
		painter = ttp;
	}
	
	public final void setAlignment(int a){
		alignment = a;
	}
	
	public void dispose() {
		timer.cancel();
	}
	
	public void setBounds(int x, int y, int cx, int cy) {
		bounds = new VMRect(x, y, cx, cy);
	}
		
	public VMRect getBounds() {
		return bounds;
	}
	
	public void showMessage(Object context, String message, long millisBeforePop) {
		synchronized (this) {
			// bounds must be set before this is called, or a NullPointerException is thrown.
			String[] lines = wordWrapper.wrapText(context, message, bounds.cx, bounds.cy);
			VMRect rect = computeRect(context, lines);
			// An empty or null wrap returns before anything is hidden, so the old tooltip stays on
			// screen.
			if (rect == null)
				return;

			// erase the old one and cancel any scheduled task to pop it later
			hideMessage(context);
			// Clearing pending tasks stops an older hide task from removing this new message.
			timer.cancel();
			
			// paint the updated tooltip, doesn't matter if null message
			paintLines = lines;
			paintRect = rect;
			paint(context);
					
			// check if we need to schedule a pop
			if (millisBeforePop != 0 && message != null) {
				// The hash of the array object is its identity, so the task hides only this exact
				// lines array.
				timer.schedule(new HideMessageTimerTask(this, context, lines.hashCode()), millisBeforePop);
			}
		}
	}

	public void hideMessage(Object context) {
		synchronized (this) {
			if (paintRect != null && paintLines != null) {
				// Erasing needs a painter to be set, since the short constructor passes null.
				painter.eraseTooltip(context, paintRect);
			}
			
			paintRect = null;
			paintLines = null;		
		}
	}
	
	public VMRect getRect() {
		return paintRect;
	}
	
	public void paint(Object context) {
		if (paintRect != null && paintLines != null) 
			painter.paintTooltip(context, paintRect, paintLines);
	}

	protected int getLinesHashCode() {
		if (paintLines == null) {
			return 0;
		} else {
			return paintLines.hashCode();
		}
	}

	private VMRect computeRect(Object context, String[] lines) {
		if (lines == null || lines.length == 0) {
			return null;
		}
		
		VMRect rect = new VMRect();
		
		int cx = 0;
		int cy = 0;
		for (int i=0; i<lines.length; i++) {
			VMPoint lineSize = painter.measureText(context, lines[i]);
			cx = Math.max(cx, lineSize.x);
			cy += lineSize.y;
		}
		
		cx += 2*CX_EDGE; // compute the inner border
		cy += 2*CY_EDGE;
		
		rect.cx = cx;
		rect.cy = cy;
		
		VMRect bounds = getBounds();
		
		switch (alignment) {
		case ALIGNMENT_TOP_LEFT:
			rect.x = bounds.x;
			rect.y = bounds.y;		
			break;
		case ALIGNMENT_TOP_RIGHT:
			// When the tooltip is wider than the bounds it is pinned to the left edge and not
			// moved past it.
			rect.x = bounds.x + Math.max(bounds.cx - cx, 0);
			rect.y = bounds.y;
			break;
		case ALIGNMENT_BOTTOM_LEFT:
			rect.x = bounds.x;
			rect.y = bounds.y + Math.max(bounds.cy - cy, 0);
			break;
		case ALIGNMENT_BOTTOM_RIGHT:
			rect.x = bounds.x + Math.max(bounds.cx - cx, 0);
			rect.y = bounds.y + Math.max(bounds.cy - cy, 0);
			break;
		}
		
		// The fixed offset moves the tooltip SPACER pixels left and down, even for top-left
		// alignment.
		rect.x -= SPACER;
		rect.y += SPACER;
		
		return rect;
	}

	public interface IShowThem {
		public void showTooltip(String message);
	}
	
	/**
	 * Timer task that hides the current tooltip message
	 */
	class HideMessageTimerTask implements Runnable {
		private Tooltip tooltip;
		private Object context;		
		private int hashCode;
		
		public HideMessageTimerTask(Tooltip tooltip, Object context, int hashCode) {
			this.tooltip = tooltip;
			this.context = context;
			this.hashCode = hashCode;
		}

		@Override
		public void run() {
			// The hide is ignored when a different message, or none, is now shown.
			if (tooltip.getLinesHashCode() == hashCode) {
				tooltip.hideMessage(context);
			}
		}		
	}
	
}
