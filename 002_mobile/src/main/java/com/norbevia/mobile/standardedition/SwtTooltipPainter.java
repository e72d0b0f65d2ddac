/*
 * Draws tooltips for an SWT control and measures their text, taking the GC to draw with as an
 * untyped context argument. One font is built in the constructor, and measureText and paintTooltip
 * set it on the GC before measuring or drawing. Painting fills the background, draws a one-pixel
 * border, then writes each line below the one before it. Erasing asks the control to repaint the
 * area later, on the display thread.
 */
package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.common.ITooltipPainter;
import com.norbevia.mobile.common.Tooltip;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMColor;
import com.norbevia.mobile.vm.VMPoint;
import com.norbevia.mobile.vm.VMRect;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

public class SwtTooltipPainter implements ITooltipPainter {

	/************************ START LOGGING *****************************/
	private final Class CLASS = SwtTooltipPainter.class;
	/************************* END LOGGING *******************************/

	private final Control control;
	/**
	 * Created once per painter on the control's display; style 0 is SWT's normal style.
	 */
	private final Font font;

	public SwtTooltipPainter(Control _control) {
		control = _control;
		font = new Font(control.getDisplay(), "Tahoma", 8, 0);
	}

	public void eraseTooltip(Object _context, final VMRect _rect) {
		final Control c = control;
		// asyncExec queues the redraw on the display's UI thread, so this may be called from any
		// thread; the rectangle's fields are read only when the runnable runs.
		control.getDisplay().asyncExec(new Runnable() {
			public void run() {
				c.redraw(_rect.x, _rect.y, _rect.cx, _rect.cy, false);
			}
			
		});
	}
	
	public VMPoint measureText(Object _context, String _line) {
		VMPoint size = new VMPoint();
		// A context that is not a GC gets the freshly constructed VMPoint back unchanged and a log
		// entry, not an exception.
		if (_context == null || !(_context instanceof GC)) {
			VM.log(CLASS, 3, "invalid context");			
			return size;
		}
		GC gc = (GC) _context;
		gc.setFont(font);
		Point swtSize = gc.textExtent(_line);
		size.x = swtSize.x;
		size.y = swtSize.y;
		return size;
	}

	public int getHeight(Object _context, String _line) {
		// Returns 0 and logs, as the other methods do, when the context is missing or not a GC.
		if (_context == null || !(_context instanceof GC)) {
			VM.log(CLASS, 3, "invalid context");
			return 0;
		}
		GC gc = (GC) _context;
		Point swtSize = gc.textExtent(_line);
		gc.setFont(font);
		return swtSize.y;
	}

	public int getWidth(Object _context, String _line) {
		if (_context == null || !(_context instanceof GC)) {
			VM.log(CLASS, 3, "invalid context");
			return 0;
		}
		GC gc = (GC) _context;
		Point swtSize = gc.textExtent(_line);
		gc.setFont(font);
		return swtSize.x;
	}

	public void paintTooltip(Object _context, VMRect _rect, String[] _lines) {
		if (_context == null || !(_context instanceof GC)) {
			VM.log(CLASS, 3, "invalid context");
			return;
		}
		
		GC gc = (GC) _context;
		
		eraseBackground(gc, _rect);
		
		gc.setForeground(SESwtHelper.vmColorToSwtColor(VMColor.TOOLTIP_BORDER));
		// drawRectangle covers width plus one pixels, so subtracting one keeps the border inside
		// the rectangle: for x 10 and width 100 the right edge lands on x 109.
		gc.drawRectangle(_rect.x, _rect.y, _rect.cx - 1, _rect.cy - 1);
		gc.setFont(font);
		
		int x = _rect.x + Tooltip.CX_EDGE;
		int y = _rect.y + Tooltip.CY_EDGE;
		// Line spacing is the height of an empty string in the tooltip font set just above, so
		// every line gets the same step whatever its content.
		int dy = gc.textExtent("").y;
		
		gc.setForeground(SESwtHelper.vmColorToSwtColor(VMColor.TOOLTIP_FOREGROUND));
		for (int i = 0; i < _lines.length; ++i) {
			gc.drawString(_lines[i], x, y);
			y+=dy;
		}
	}

	private void eraseBackground(GC g, VMRect _rect) {
		g.setBackground(SESwtHelper.vmColorToSwtColor(VMColor.TOOLTIP_BACKGROUND));
		g.fillRectangle(_rect.x, _rect.y, _rect.cx, _rect.cy);		
	}
}
