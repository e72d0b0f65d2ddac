package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.ITextSizer;
import com.norbevia.mobile.common.WordWrapper;
import com.norbevia.mobile.vm.IVMPainter;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMColor;
import com.norbevia.mobile.vm.VMPoint;
import com.norbevia.mobile.vm.VMRect;
import com.norbevia.mobile.vm.render.FindState;
import com.norbevia.mobile.vm.render.RenderState;

/**
 * Text node.
 */
public class TextNode extends Node implements ITextSizer
{
	//
	// static consts
	//
	private final static Class CLASS = TextNode.class;

	/**
	 * Width targeted when wrapping text for layout.
	 */
	private final static int MIN_WIDTH_IN_CHARACTERS = 12;

	/**
	 * Width targeted when wrapping text for layout for text in a Data cell.
	 */
	private final static int MIN_WIDTH_IN_CHARACTERS_DATA = 1;

	/**
	 * Text longer than this number of characters is wrapped.
	 */
	private final static int MIN_WRAPPABLE_WIDTH_IN_CHARACTERS = 15;

	/**
	 * Limit on the number of characters used when measuring the text width.
	 */
	private final static int MAX_WIDTH_IN_CHARACTERS = 100;

	/**
	 * Minimum height targeted when wrapping text for layout.
	 */
	private final static int MIN_HEIGHT_IN_CHARACTERS = 1;

	/**
	 * Height in lines used when no maximum height is given.
	 */
	private final static int MAX_HEIGHT_IN_CHARACTERS = 50;
	
	/**
	 * Forces all text to not be zoomable, for debugging
	 */
	private final static boolean DEBUG_FORCE_TEXT_UNZOOMABLE = false;
	
	/**
	 * Text string to show.
	 */
	private final String text;

	/**
	 * True if text is to be hidden, e.g. when the text and background colors match.
	 */
	private boolean hide = false;

	/**
	 * Wrap positions of the text, kept per zoom scale.
	 */
	private ScaleMap linePos;


	public String getText()
	{
		return text;
	}

	public TextNode(String text)
	{
		super(6, 16432);
		this.text = text;
		this.linePos = new ScaleMap();
	}

	public TextNode(TextNode other)
	{
		super(other);

		text = other.text;
		// The clone gets the same ScaleMap object as the source, so later wrap updates made
		// through either node are shared.
		linePos = other.getLinePos();
		hide = other.hide;
	}

	@Override
	public Node cloneNode()
	{
		return new TextNode(this);
	}
	

	@Override
	public String getLogLine(int format, VMRect clipRect, boolean trimmed, RenderState state)
	{
		StringBuffer sb = new StringBuffer();

		if (format == VM.LOGTREEFORMAT_CSV)
		{
			sb.append("text '" + this.text + "'\"");
		}
		else
		{
			sb.append("text '" + this.text + "' ");
		}

		sb.append(super.getLogLine(format, clipRect, trimmed, state));
		return sb.toString();
	}

	@Override
	public boolean isSelectable()
	{
		return true;
	}

	@Override
	public boolean isZoomable(RenderState state)
	{
		// Zoomability depends only on whether the painter supports text at the current scale.
		double scale = state.getZoomScale();
		boolean isSupported = state.getPainter().isSupportedTextScale(scale);

		return isSupported;
	}

	@Override
	public synchronized void size(RenderState state) throws CMException
	{
		// if the text can't be zoomed, size it the generic way
		if (state.isZoomed() && !isZoomable(state))
		{
			// Returns before pushCurrentNode, so there is no pop to match on this path.
			super.size(state);
			return;
		}
		
		// a zoom style indicates that we zoom in/out with an image buffer
		if (state.isZoomed() && zoomImage == null)
		{
			// clear the style if there is no zoom image
			clearStyle(STYLE_ZOOM_IMAGE, false);
		}
		
		// Every path after this push reaches the popCurrentNode at the end of the method.
		state.pushCurrentNode(this);
		setupFont(state);
		
		// 1st: test if the text color is the same as this panel's background color.
		// If so, then we want to hide the data
		int textColor = state.getTextColor();
		int backColor = state.getBackColor();

		// Once set, hide is never cleared by this class, even if the colours change later.
		if (!hide && (textColor == backColor))
		{
			hide = true;
		}

		// Here a data or a regular text - we need to know that as the rules for autowrapping
		// is different.
		boolean dataCellText = getParent() != null && (getParent().getType() == TYPE_TABLE_CELL) && !getParent().checkStyle(STYLE_TABLE_LAYOUT);

		// get desired width from the parent cell in the plan (otherwise use design)
		int stateWidth = state.getWidth(this);
		int padding = getPadding(state);
		
		// note that the width can be either preferred (normal) or max (in the case of auto), depending on
		// whether the parent is table or cell
		int cx, cy;
		if (null != getParent())
		{
			// Padding is removed only when the planned width exceeds 2*padding+1. With padding 2,
			// a width of 5 is kept as is and a width of 6 becomes 2.
			if (stateWidth > 0)
			{
				cx = stateWidth;
				if (cx > 2*padding + 1)
					cx -= 2*padding;
			}
			else
			{
				cx = dataCellText ? generateMinWrapWidth(state) : getParent().getMaxSize(state).x;
			}
			cy = getParent().getMaxSize(state).y;
		}
		else
		{
			cx = dataCellText ? generateMinWrapWidth(state) : getMaxSize(state).x;
			cy = getMaxSize(state).y;
		}

		VMPoint charSize = state.getPainter().measureString("X");
		// A zero width means unconstrained, so the width of at most the first 99 characters is
		// used.
		if (cx == 0)
			cx = getWidth(state.getPainter(), text.length() > MAX_WIDTH_IN_CHARACTERS - 1 ? text.substring(0, MAX_WIDTH_IN_CHARACTERS - 1) : text);
		// A zero height falls back to 50 lines of the "X" height.
		if (cy == 0)
			cy = MAX_HEIGHT_IN_CHARACTERS * charSize.y;

		VMPoint minSize = new VMPoint(charSize);
		minSize.x *= dataCellText ? MIN_WIDTH_IN_CHARACTERS_DATA : MIN_WIDTH_IN_CHARACTERS;
		minSize.y *= 1;

		// The minimum width applies only when no width was planned. For example, a character width
		// of 7 gives 84 pixels for normal text and 7 for data cell text.
		if (stateWidth == 0)
			cx = Math.max(minSize.x, cx);
		cy = Math.max(minSize.y, cy);

		// optimization: check for a small number of characters (single line), shortcut to
		// measuring, as this is the MOST common case anyways and skip the wrapping...
		if (stateWidth > 0 || text.length() > MIN_WRAPPABLE_WIDTH_IN_CHARACTERS)
		{
			WordWrapper wordWrapper = new WordWrapper(this);
			String testLines[] = wordWrapper.wrapText(state.getPainter(), text, cx, cy, stateWidth <= 0);
	
			// The targets are discarded, and the result becomes the widest wrapped line and the
			// sum of the line heights.
			cx = cy = 0;
			
			// We split the text into lines. The below op must yield a bound cx for the string
			for (int i = 0; i < testLines.length; i++)
			{
				VMPoint size = state.getPainter().measureString(testLines[i]);
				cx = Math.max(cx, size.x);
				cy += size.y; // per-line adjust definition of pref y
			}
		}
		else
		{
			VMPoint textSize = state.getPainter().measureString(text);
			cx = textSize.x; // no per-line adjust
			cy = textSize.y; // ditto
		}

		// Padding is added on both sides. For example, text measuring 80x14 with padding 2 gives
		// 84x18.
		setPreferredSize(cx + (2 * padding), cy + (2 * padding), state);
		state.popCurrentNode(0);
	}
	
	private int generateMinWrapWidth(RenderState state)
	{
		// use at most the first MAX_WIDTH_IN_CHARACTERS - 1 chars as the reference, and take half of them
		String finalText;
		// For example, 200 characters are cut to the first 99, and the width of the first 49 is
		// returned. With 40 characters, the first 20 are measured.
		int numChars = text.length();
		// Shortcut - if there is a small number of characters, just use the whole text
		if (numChars <= MIN_WRAPPABLE_WIDTH_IN_CHARACTERS)
			return getWidth(state.getPainter(), text);
		
		int finalNumChars = numChars;
		if (numChars > MAX_WIDTH_IN_CHARACTERS - 1)
		{
			finalText = text.substring(0, MAX_WIDTH_IN_CHARACTERS - 1);
			finalNumChars = MAX_WIDTH_IN_CHARACTERS - 1;
		}
		else
			finalText = text;

		return getWidth(state.getPainter(), finalText.substring(0, finalNumChars/2));
	}
	
	
	@Override
	public void onSizeEnd(int cx, int cy, RenderState state)
	{
	}
	
	/**
	 * Returns the padding on each side of text.
	 * @param state render state
	 * @return the padding
	 */
	public int getPadding(RenderState state)
	{
		// grow with the zoom scale, but top out at 2
		return Math.min((int) (state.getZoomScale() * 10.0 * 2.0) / 10, 2);
	}
	
	@Override
	public void layout2(RenderState state, int x, int y) throws CMException
	{
		state.pushCurrentNode(this);
		setupFont(state);
		
		int padding = getPadding(state);

		// if alone, change our width to be the parent's width
		if (getParent() != null && getParent().getChildCount() == 1)
		{
			// A sole child takes the parent's full width and starts at x = 0.
			getLayoutRect().cx = getParent().getLayoutRect().cx;
			getLayoutRect().x = 0;
		}

		int cx = getLayoutRect().cx - (2 * padding);
		int cy;

		if (getParent() != null)
		{
			cy = getParent().getMaxSize(state).y;
		}
		else
		{
			cy = getMaxSize(state).y;
		}

		VMPoint charSize = state.getPainter().measureString("X");
		if (cy == 0)
			cy = MAX_HEIGHT_IN_CHARACTERS * charSize.y;

		// the minimum size we wish to get clipped to is at least 1 row high
		int minSizeY = charSize.y * 1;

		cy = Math.max(minSizeY, cy);

		String lines[] = null;
		
		// optimization: check for a small number of characters (single line), shortcut to
		// measuring, as this is the MOST common case anyways and skip the wrapping...
		if (state.getWidth(this) > 0 || text.length() > MIN_WRAPPABLE_WIDTH_IN_CHARACTERS)
		{
			WordWrapper wordWrapper = new WordWrapper(this);

			int wrapPos[] = wordWrapper.generateWrapPos(state.getPainter(), text, cx, cy, false);
			// Wrap positions are stored per zoom scale, even when null, so paint can reuse them at
			// that scale.
			linePos.update(state.getZoomScale(), wrapPos);
			
			// With no wrap positions, cx and cy stay at the layout width minus padding and the
			// maximum height.
			if (wrapPos != null)
			{
				lines = WordWrapper.generateWrappedStrings(state.getPainter(), wrapPos, text);

				cy = 0;
				
				for (int i = 0; i < lines.length; i++)
				{
					VMPoint size = state.getPainter().measureString(lines[i]);
					// Unlike in size, cx is not reset first, so the width never drops below the
					// layout width.
					cx = Math.max(cx, size.x);
					cy += size.y; // per-line adjust definition of pref y
				}
			}
		}
		else
		{
			VMPoint textSize = state.getPainter().measureString(text);
			cx = textSize.x; // no per-line adjust
			cy = textSize.y; // ditto
		}

		setPreferredSize(cx + (2 * padding), cy + (2 * padding), state);
		
		// a parent cell grows to fit our preferred size
		Node parent = getParent();
		
		// The cell's preferred size only grows to fit this text; it never shrinks below the cell's
		// current layout size.
		if (parent != null && parent.getType() == TYPE_TABLE_CELL)
		{
			// Cell is larger of its layout size and our preferred (measured) size
			parent.setPreferredSize(Math.max(cx + (2 * padding), parent.getLayoutRect().cx), Math.max(cy + (2 * padding), parent.getLayoutRect().cy), state);
		}
		
		transferToRenderRect(state.isZoomed());
		
		// only maintain the zoom image, if we intend to.
		// paintZoomImage is the buffer to be drawn (which may not be in sync with the state's zoom)
		
		if (!checkStyle(STYLE_ZOOM_IMAGE))
		{
			paintZoomImage = null;
		}
		else if (zoomImage != null)
		{
			// The fresh zoom image is handed over for painting and cleared, so a later layout only
			// has an image to hand over if a new one was set.
			paintZoomImage = zoomImage;
			zoomImage = null;
		}

		// The maximum size is cleared after each layout.
		setMaxSize(null);
		state.popCurrentNode(0);
	}

	@Override
	public synchronized void paint(RenderState state) throws CMException
	{
		// Zoom image nodes are painted by the superclass and skip the text drawing below.
		if (checkStyle(STYLE_ZOOM_IMAGE))
		{
			super.paint(state);
			return;
		}
		
		VM.log(CLASS, 0, toString() + " paint begin");
		state.pushCurrentNode(this);
		setupFont(state);
		
		int padding = getPadding(state);

		WordWrapper wordWrapper = new WordWrapper(this);
		// Layout wrap positions for this scale are reused. Without them, the text is rewrapped to
		// the render rect minus padding.
		int wrapPosObj[] = linePos.get(state.getZoomScale());

		String lines[];
		if (wrapPosObj != null)
			lines = WordWrapper.generateWrappedStrings(state.getPainter(), wrapPosObj, text);
		else
		{
			int cx = getRenderRect(state).cx - (2 * padding);
			int cy = getRenderRect(state).cy - (2 * padding);
			lines = wordWrapper.wrapText(state.getPainter(), text, cx, cy);
		}

		int textColor, backColor;

		if (state.isSelected())
		{
			textColor = VMColor.SELECTION_TEXT_COLOR;
			backColor = VMColor.SELECTION_FILL_COLOR;
		}
		else
		{
			textColor = state.getTextColor();
			backColor = state.getBackColor();
		}

		// 1st: test if the text color is the same as the background color.
		// If so, then pick a text color that stands out
		if (textColor == backColor)
		{
			// use a new color scheme if at all possible, here for when matching colors
			// foregrounds occur
			textColor = (backColor != VMColor.DEFAULT_MATCHING_TEXT_COLOR ? VMColor.DEFAULT_MATCHING_TEXT_COLOR : VMColor.ALTERNATE_MATCHING_TEXT_COLOR);
		}
		
		boolean isHighlight = false;
		String lowerText = null;

		// 2nd: check to see if any of the text is highlighted. If so, then we want to perform the hit
		// testing
		int stringIndex;
		
		// The tag string is searched in the lowercased text, so it matches only where its letters
		// equal the lowercased text.
		if (state.isAncestorTagged())
		{
			lowerText = this.text.toLowerCase();
			stringIndex = lowerText.indexOf(state.getTagString(), 0);
		}
		else
		{
			stringIndex = -1;
		}

		// if different clear the background, otherwise overwrite happens
		if (backColor != state.getBackColor())
		{
			state.getPainter().setColor(backColor);
			state.getPainter().fillRect(0, 0, getRenderRect(state).cx, getRenderRect(state).cy);
		}

		// Now paint the text. This involves hit testing the string to see if part of the string needs
		// to be highlighted.
		// We paint the string out in chunks, either highlighted or not highlighted, depending
		// on what is needed.
		state.getPainter().setBackgroundColor(backColor);
		state.getPainter().setColor(textColor);
		
		int y = padding;
		int charsSoFar = 0;
		// stringIndex is relative to the start of the current line, and charsSoFar counts the
		// characters drawn so far. Both assume the wrapped lines cover the text in order.
		for (int i = 0; i < lines.length; i++)
		{
			int size_x = state.getPainter().getWidth(lines[i]);
			int size_y = state.getPainter().getHeight(lines[i]);

			int x;
			
			switch (getHorizontalAlign())
			{
				case 1: // right
					x = getRenderRect(state).cx - size_x - padding;
					break;
				case 2: // centre
					x = (getRenderRect(state).cx - size_x) / 2;
					break;
				default:
					x = padding;
					break;
			}
			
			// does the string need highlighting?
			if ((stringIndex != -1) && (stringIndex < lines[i].length()))
			{
				String lineLeft = lines[i];
				
				do
				{
					// draw the unhighlighted part
					String linePart = lineLeft.substring(0, stringIndex);

					int cx = state.getPainter().measureString(linePart).x;
					charsSoFar += this.drawLinePart(state.getPainter(), x, y, cx, size_y, isHighlight, linePart);
					x += cx;
					
					lineLeft = lineLeft.substring(stringIndex);
					stringIndex -= linePart.length();

					// draw the highlighted or the unhighlighted part
					isHighlight = !isHighlight;

					if (isHighlight)
					{
						// Here stringIndex moves to the end of the tag, so the next chunk drawn is
						// the highlighted run.
						stringIndex += state.getTagString().length();
					}
					else
					{
						state.getPainter().setBackgroundColor(backColor);
						state.getPainter().setColor(textColor);
						stringIndex += state.getTagString().length();
						// The next match is searched in the whole lowercased text from charsSoFar,
						// then turned back into an offset within the line.
						stringIndex = lowerText.indexOf(state.getTagString(), charsSoFar);
						if (stringIndex != -1)
							stringIndex -= charsSoFar;
					}
				}
				while ((stringIndex != -1 && stringIndex < lineLeft.length()));

				// any left over?
				if (lineLeft.length() > 0)
				{
					int cx = state.getPainter().measureString(lineLeft).x;
				
					charsSoFar += this.drawLinePart(state.getPainter(), x, y, cx, size_y, isHighlight, lineLeft);

					if (stringIndex != -1)
						stringIndex -= lineLeft.length();
				}
			}
			else
			{
				// paint out the line
				charsSoFar += this.drawLinePart(state.getPainter(), x, y, size_x, size_y, isHighlight, lines[i]);

				if (stringIndex != -1)
					stringIndex -= lines[i].length();
			}
			
			// Lines are stacked by their own measured heights, starting at the top padding.
			y += size_y;
		}

		state.popCurrentNode(0);
		VM.log(CLASS, 0, toString() + " paint end");
	}

	@Override
	public void find(FindState state) throws CMException
	{
		if (this.text != null)
		{
			String findStr = state.getStringToFind();

			// Only the node text is lowercased; findStr is used as given.
			if (this.text.toLowerCase().indexOf(findStr) != -1)
			{
				state.addFoundNode(this);
			}
		}
	}

	@Override
	public VMPoint measureText(Object context, String line)
	{
		// The context must be an IVMPainter; anything else throws ClassCastException.
		IVMPainter painter = (IVMPainter) context;

		return painter.measureString(line);
	}

	@Override
	public int getWidth(Object context, String line)
	{
		IVMPainter painter = (IVMPainter) context;

		return painter.getWidth(line);
	}

	@Override
	public int getHeight(Object context, String line)
	{
		IVMPainter painter = (IVMPainter) context;

		return painter.getHeight(line);
	}

	private void setupFont(RenderState state)
	{
		double scale = state.getZoomScale();
		
		// DO UNZOOM
		// same logic duplicated in isZoomable ... 
		if (!state.isZoomed() || 
			!state.getPainter().isSupportedTextScale(scale)) 
		{
			state.getPainter().setFont(state.getFont(), 1.0);
		}
		else
		{
			state.getPainter().setFont(state.getFont(), scale);
		}
	}

	private int drawLinePart(IVMPainter painter, int x, int y, int cx, int cy, boolean isHighlight, String linePart)
	{
		// The highlight colours stay set on the painter after this call; paint restores the normal
		// colours when a highlight ends.
		if (isHighlight)
		{
			painter.setColor(VMColor.HIGHLIGHT_BACK_COLOR);
			painter.fillRect(x, y, cx, cy);
			painter.setBackgroundColor(VMColor.HIGHLIGHT_BACK_COLOR);
			painter.setColor(VMColor.HIGHLIGHT_TEXT_COLOR);
		}

		// paint the text?
		if (!this.hide)
		{
			painter.drawString(x, y, linePart);
		}

		// The returned count feeds charsSoFar, which paint uses to find the next tag match.
		return linePart.length();
	}

	private ScaleMap getLinePos()
	{
		return linePos;
	}

	private String generateTestString(int numChars)
	{
		char[] chars = new char[numChars];
		for (int i = 0; i < numChars; i++)
			chars[i] = 'X';
		return new String(chars).intern();
	}
}
