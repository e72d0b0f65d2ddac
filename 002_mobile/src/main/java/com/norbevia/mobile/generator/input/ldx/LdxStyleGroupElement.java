/*
 * Builds one style object from a stream of integer parse events. The style is created on the
 * style-start event and filled from name, colour, alpha, hidden, alignment and display events. On
 * style end it is registered with the document and this machine pops itself. Font, border, width
 * and height blocks are handled by pushing a dedicated inner state machine and re-injecting the
 * triggering event so the new machine sees its own start; each pushed machine pops itself on an
 * end event. Colour components are buffered in shared outer arrays and applied only when the
 * colour's end event arrives, and text is captured between a start event turning recording on and
 * the matching end event reading it.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.generator.IGenericStyle;
import com.norbevia.mobile.generator.Style;
import com.norbevia.mobile.vm.VM;

public class LdxStyleGroupElement extends LdxElement {
	
	/**
	 * Created on the style-start event, so every event that writes to it must come after that
	 * start. Inner machines either get this reference at push time or read this field directly.
	 */
	public IGenericStyle m_styleElement;
	/**
	 * Tells the component-end events which buffer to fill. The foreground flag is checked first,
	 * so it wins if both are set.
	 */
	private boolean m_inFgColour = false;
	private boolean m_inBgColour = false;
	/**
	 * Three-slot buffers indexed by the component constants, allocated at colour start and
	 * discarded at colour end. Border colours reuse m_bgColour and m_inBgColour.
	 */
	private String[] m_fgColour;
	private String[] m_bgColour;
	/**
	 * Cleared by an alpha of exactly 0 seen while inside a foreground colour, which stops that
	 * colour being applied. Reset to true at each foreground colour end.
	 */
	private boolean m_useFgColour = true; // foreground colour alpha channel
	/**
	 * Cleared by a zero alpha seen while not inside a foreground colour. Reset to true at each
	 * background or border colour end.
	 */
	private boolean m_useBgColour = true; // background colour alpha channel 
	/**
	 * Slot indexes into m_fgColour and m_bgColour.
	 */
	private final int RED_COMPONENT = 0;
	private final int GREEN_COMPONENT = 1;
	private final int BLUE_COMPONENT = 2;
	/**
	 * Line-style text is compared to NONE ignoring case; NONE is also each edge's initial line
	 * style.
	 */
	private final String LINESTYLE_SOLID = "SOLID";
	private final String LINESTYLE_NONE = "NONE";
	/**
	 * Units text is trimmed and lower-cased before comparing with this; a match is stored as "%".
	 */
	private final String UNIT_PERCENT = "percent";
	
	/**
	 * Holds four edges, one per edge index 0 to 3 that BorderElement passes to edge handlers.
	 */
	private class Border extends Object {
		public BorderEdge edges[] = new BorderEdge[4];
		
		public Border() {
			// Every slot is filled here, so no edge is null after construction.
			edges[0] = new BorderEdge();
			edges[1] = new BorderEdge();
			edges[2] = new BorderEdge();
			edges[3] = new BorderEdge();
		}
	}
	
	private class BorderEdge extends Object {
		public String m_lineStyle = LINESTYLE_NONE;
	}
	
	/**
	 * Handles one border edge block: its width, line style and colour. It ends on its own close
	 * event or on border end. Colour components go into the outer shared buffers, so the outer
	 * flags decide which buffer is filled.
	 */
	private class BorderEdgeElement implements LdxHandler.FilterFSM
	{
		private LdxSourceHandler m_handler = null;
		protected int m_startEvent;
		protected int m_closeEvent;
		private int m_border;
		
		public BorderEdgeElement(LdxSourceHandler handler, LdxStyleGroupElement.Border currentBorder, int border, int start) 
		{
			this.m_handler = handler;
			m_startEvent = start;
			// The close event is always one above the start, e.g. an edge opened by 100024 closes
			// on 100025.
			m_closeEvent = start + 1;
			m_border = border;
		}

		public void reset() 
		{

		}

		public void processEvent(int theEvent) 
		{
			// Tested before the switch, so the close event always pops even if it matched a case
			// below.
			if (theEvent == m_closeEvent) 
			{
				m_handler.popFsm();
			}
			else
			{
				switch (theEvent) 
				{
					// Pops only this edge machine; the event is not re-injected.
					case 100017: // border end
					{
						m_handler.popFsm();
						break;
					}
					case 100020: // border width start
					{
						// hand off processing to border width element (redirect handler to handle width and return)
						m_handler.pushFsm(new BorderWidthElement(m_handler,
																 m_styleElement,
																 m_border));
						// Re-injected so the pushed width machine receives the start; its size
						// handling has no case for it and ignores it.
						m_handler.injectEvent(theEvent);
						break;
					}
					// Component start events turn text capture on; each matching end event, one
					// higher, reads the text.
					case 100032:
					case 100034:
					case 100036:
					{
						m_handler.RecordTextNodeOn();
						break;
					}
					
					case 100033: // red component end
					{
						// If neither colour flag is set, the text is dropped but recording is
						// still switched off.
						if (m_inFgColour) {
							m_fgColour[RED_COMPONENT] = m_handler.getTextNode();
						}
						else if (m_inBgColour) {
							m_bgColour[RED_COMPONENT] = m_handler.getTextNode();
						}
						m_handler.RecordTextNodeOff();
						break;
					}
					case 100035: // green component end
					{
						if (m_inFgColour) {
							m_fgColour[GREEN_COMPONENT] = m_handler.getTextNode();
						}
						else if (m_inBgColour) {
							m_bgColour[GREEN_COMPONENT] = m_handler.getTextNode();
						}
						m_handler.RecordTextNodeOff();
						break;
					}
					case 100037: // blue component end
					{
						if (m_inFgColour) {
							m_fgColour[BLUE_COMPONENT] = m_handler.getTextNode();
						}
						else if (m_inBgColour) {
							m_bgColour[BLUE_COMPONENT] = m_handler.getTextNode();
						}
						m_handler.RecordTextNodeOff();
						break;
					}
					
					case 110044: // line style start
					{
						m_handler.RecordTextNodeOn();
						break;
					}
					
					case 110045: // line style end
					{
						String lineStyle = m_handler.getTextNode();
						// "NONE" in any letter case gives display code 2, anything else gives 1.
						// The raw text is stored as the border style either way.
						if (lineStyle.equalsIgnoreCase(LINESTYLE_NONE))
						{
							m_styleElement.setBorderDisplay(m_border, (byte)2);
						}
						else
						{
							m_styleElement.setBorderDisplay(m_border, (byte)1);
						}
						m_styleElement.setBorderStyle(m_border, lineStyle);
						m_handler.RecordTextNodeOff();
						break;
					}
					case 130036: // border colour start
					{
						// Reuses the outer background buffer and flag, so the component cases in
						// this machine fill the border colour.
						m_inBgColour = true;
						m_bgColour = new String[3];
						break;
					}
					
					case 130037: // border colour end
					{
						if (m_useBgColour)
						{
							m_styleElement.setBorderColor(document, m_border, m_bgColour);
						}
						// Clearing the buffer and flags keeps later component events from writing
						// into a finished colour and re-enables the next colour.
						m_inBgColour = false;
						m_bgColour = null;
						m_useBgColour = true;
						break;
					}
				}
			}
		}
		
	}
	
	/**
	 * Routes each of four edge start events to a new BorderEdgeElement with its edge index, and
	 * pops on border end.
	 */
	private class BorderElement implements LdxHandler.FilterFSM {
		private LdxSourceHandler m_handler = null;
		
		private Border m_currentBorder = null;
		
		public BorderElement(LdxSourceHandler handler) {
			this.m_handler = handler;
			m_currentBorder = new Border();
		}
		
		public void reset() {
			// Drops the Border; only the constructor allocates one.
			m_currentBorder = null;
		}

		public void processEvent(int theEvent) 
		{
			switch (theEvent) {
				case 100017:
				{
					m_handler.popFsm();
					break;
				}
				
				case 100018:
				{
					// Edge index 0; this edge closes on 100019.
					m_handler.pushFsm(new BorderEdgeElement(m_handler,
															m_currentBorder,
															0,
															100018));
				    break;
				}
				
				case 100024:
				{
					// Edge index 3; this edge closes on 100025.
					m_handler.pushFsm(new BorderEdgeElement(m_handler,
															m_currentBorder,
															3,
															100024));
					break;
				}
				
				case 100026:
				{
					// Edge index 1; this edge closes on 100027.
					m_handler.pushFsm(new BorderEdgeElement(m_handler,
															m_currentBorder,
															1,
															100026));
					break;
				}
				
				case 100028:
				{
					// Edge index 2; this edge closes on 100029.
					m_handler.pushFsm(new BorderEdgeElement(m_handler,
															m_currentBorder,
															2,
															100028));
					break;
				}
			}
		}
		
	}
	
	/**
	 * Collects a numeric value and units into a Style.Size. Each subclass catches its own end
	 * event, hands the size to the style and pops, and passes every other event to this method.
	 */
	abstract class SizeElement implements LdxHandler.FilterFSM {
		
		protected LdxSourceHandler m_handler = null;
		protected IGenericStyle m_styleElement = null;
		protected Style.Size m_currentSize = null;
		
		public SizeElement(LdxSourceHandler handler, IGenericStyle styleElement) {
			this.m_handler = handler;
			this.m_styleElement = styleElement;
			// Each instance starts with its own Size, so one block's value or units cannot carry
			// into another; reset replaces it too.
			m_currentSize = new Style.Size();
		}
		
		public void reset() {
			m_currentSize = new Style.Size();
		}
		
		public void processEvent(int theEvent) 
        {
        	switch(theEvent) 
        	{
        		case 1080: // value start
        		{
        			m_handler.RecordTextNodeOn(); 
        			break;
        		}
        		
        		case 1081: // value end
        		{
        			try 
        			{
        				// Parsed as a float and widened, e.g. " 12.5 " becomes 12.5. Unparseable
        				// text is logged and leaves the previous value in place, and recording is
        				// switched off either way.
        				Float width = new Float(m_handler.getTextNode().trim());
        				m_currentSize.setValue(width.doubleValue());
        			}
        			catch (NumberFormatException nfe)
        			{
        				VM.log(LdxStyleGroupElement.class, 3, "Problem converting width to integer: " + m_handler.getTextNode());
        			}
					m_handler.RecordTextNodeOff();
        			break;
        		}
        		
        		case 100006: // units start
        		{
        			m_handler.RecordTextNodeOn();
        			break;
        		}
        		
        		case 100007: // units end
        		{
					// " Percent " becomes "percent" and is stored as "%". Other units such as "PX"
					// are stored lower-cased as "px".
					String units = m_handler.getTextNode().trim().toLowerCase();
					if (UNIT_PERCENT.equals(units)) { //$NON-NLS-1$
						units = "%";
					}
        			m_currentSize.setUnits(units);
					m_handler.RecordTextNodeOff();
        			break;
        		}
        	} 
        	
        }		
	}
	
	/**
	 * Catches the width end event before WidthElement does, so it sets the width of one border
	 * edge instead of the style's overall width.
	 */
	private class BorderWidthElement extends WidthElement
	{
		protected int m_border;
		
		public BorderWidthElement(LdxSourceHandler handler, IGenericStyle styleElement, int border)
		{
			super(handler, styleElement);
			m_border = border;
			
		}
		
        public void processEvent(int theEvent) 
        {
        	switch(theEvent) 
        	{
        		case 100021:
        		{
					m_styleElement.setBorderWidth(m_border, m_currentSize);
        			m_handler.popFsm();
        			break;
        		}        			
       			
       			default:
       			{
       				super.processEvent(theEvent);
       				break;
       			}
        	}
        }		
		
	}
	
	/**
	 * Sets the style's overall width on event 100021, then pops.
	 */
	private class WidthElement extends SizeElement 
	{
		public WidthElement(LdxSourceHandler handler, IGenericStyle styleElement) 
		{
			super(handler, styleElement);
		}
		
        public void processEvent(int theEvent) 
        {
        	switch(theEvent) 
        	{
        		case 100021: 
        		{
        			m_styleElement.setWidth(m_currentSize);
        			m_handler.popFsm();
        			break;
        		}
        		
        		default: 
        		{
        			super.processEvent(theEvent);
        			break;
        		}
        	}
        }
		
	}
	
	/**
	 * Sets the style's height on event 100023, then pops.
	 */
	private class HeightElement extends SizeElement 
	{
		public HeightElement(LdxSourceHandler handler, IGenericStyle styleElement) 
		{
			super(handler, styleElement);
		}
		
		public void processEvent(int theEvent) 
		{
			switch(theEvent) 
			{
				case 100023: 
				{
					m_styleElement.setHeight(m_currentSize);
					m_handler.popFsm();
					break;
				}
        		
				default: 
				{
					super.processEvent(theEvent);
					break;
				}
			}
		}
	}

	/**
	 * Sets the font size on event 16501, then pops.
	 */
	private class FontSizeElement extends SizeElement
	{
		public FontSizeElement(LdxSourceHandler handler, IGenericStyle styleElement)
		{
			super(handler, styleElement);
		}
		
		public void processEvent(int theEvent) 
		{
			switch(theEvent) 
			{
				case 16501: 
				{
					m_styleElement.setFontSize(m_currentSize);
					m_handler.popFsm();
					break;
				}
        		
				default: 
				{
					super.processEvent(theEvent);
					break;
				}
			}
		}		
	}
	
	/**
	 * Handles a font block: face, bold, underline and italics are read directly, and size is
	 * delegated to FontSizeElement.
	 */
	private class FontElement implements LdxHandler.FilterFSM {
		
		protected LdxSourceHandler m_handler = null;
		protected IGenericStyle m_styleElement = null;
		protected String m_currentFamily = null;
		protected Style.Size m_currentSize = null;
		
		public FontElement(LdxSourceHandler handler, IGenericStyle styleElement) 
		{
			this.m_handler = handler;
			this.m_styleElement = styleElement;
		}
		
		public void reset() {
			
		}
		
		public void processEvent(int theEvent) 
        {
        	switch(theEvent) 
        	{
        		case 16500: // font size start
        		{
        			m_handler.pushFsm(new FontSizeElement(m_handler, m_styleElement));
        			// Re-injected so FontSizeElement receives the start; its size handling ignores
        			// it.
        			m_handler.injectEvent(theEvent);
        			break;
        		}
        		
				case 100001: // font end
				{
					m_handler.popFsm();
					break;
				}
				
				case 100002: // font face start
				{
					m_handler.RecordTextNodeOn();
					break;
				}
				
				case 100003: // font face end
				{
					String family = m_handler.getTextNode().trim();
					// A blank or all-whitespace face leaves the style's family unchanged.
					if (!"".equals(family)) 
					{
            			m_styleElement.setFontFamily(family);
            		}
					m_handler.RecordTextNodeOff();
					break;
				}
				
				case 100010: // bold start
				{
					m_handler.RecordTextNodeOn();
					break;
				}
				
				case 100011: // bold end
				{
					// Only the exact text "true" turns the flag on; any other text leaves it as it
					// was and never sets it false.
					if (m_handler.getTextNode().equals("true")) //$NON-NLS-1$
					{
						m_styleElement.setBold(true);
					}
					m_handler.RecordTextNodeOff();
					break;
				}
				
				case 100012: // underline start
				{
					m_handler.RecordTextNodeOn();
					break;
				}
				
				case 100013: // underline end
				{
					if (m_handler.getTextNode().equals("true")) //$NON-NLS-1$
					{
						m_styleElement.setUnderline(true);
					}
					m_handler.RecordTextNodeOff();
					break;
				}
				
				case 110048: // italics start
				{
					m_handler.RecordTextNodeOn();
					break;
				}
				
				case 110049: // italics end
				{
					if (m_handler.getTextNode().equals("true")) //$NON-NLS-1$
					{
						m_styleElement.setItalics(true);
					}
					m_handler.RecordTextNodeOff();
					break;
				}
        		
        		
        		// Any other event inside the font block is ignored.
        		default: break;
        	} 
        	
        }		
		
	}
	
	// constructor
	public LdxStyleGroupElement(LdxSourceHandler handler) {
		super(handler);
	}


	public void reset() {
		m_styleElement = null; // m_styleElement was handed off so lose our copy
		m_fgColour = null; // m_fgColour was handed off so lose our copy
		m_bgColour = null; // m_bgColour was handed off so lose our copy
		// Restoring both alpha flags keeps a zero alpha from the previous style from suppressing
		// colours in the next one.
		m_useFgColour = true;
		m_useBgColour = true;
	}

	public void processEvent(int theEvent) {
		// The base class sees every event first, then this switch handles the style-specific ones.
		super.processEvent(theEvent);

		switch(theEvent) {
        	
	    	case 1100: // style name start
	          	handler.RecordTextNodeOn();
	          	break;
	    	
	    	case 1101: // style name end
	    	{
	    		// The captured name is passed through generateStyleName before it is set.
	    		m_styleElement.setName(handler.generateStyleName(handler.getTextNode()));
	    		
	    		handler.RecordTextNodeOff();
	          	break;
	    	}

	    	case 3000: // style start
	      		// Events that use m_styleElement before this case find it null.
	      		m_styleElement = document.createStyle();
	      		break;

	    	case 3001: // style end
	      		document.addNamedStyle(m_styleElement); // might not have been added before
	      		handler.popFsm();
	      		break;

	    	case 100000: // font start
	      		handler.pushFsm(new FontElement(handler, m_styleElement));
	      		handler.injectEvent(theEvent);
	      		break;
	    	
	    	case 100016: // border start
	    	{
	    		// BorderElement gets no style reference; its edge machines write through the outer
	    		// m_styleElement field.
	    		handler.pushFsm(new BorderElement(handler));
      			handler.injectEvent(theEvent);
	    		break;
	    	}
	    	
	    	case 100020: // width start
	    	{
	    		handler.pushFsm(new WidthElement(handler, m_styleElement));
      			handler.injectEvent(theEvent);
      			break;
	    	}
	    	
	    	case 100022: // height start
	    	{
        		handler.pushFsm(new HeightElement(handler, m_styleElement));
      			handler.injectEvent(theEvent);
      			break;
	    	}
	    	
	    	case 100030: // foreground colour start
	      	{
	    		m_inFgColour = true;
	    		// Fresh three-slot buffer; any component not seen before the end stays null.
	    		m_fgColour = new String[3];
	      		break;
	    	}
	    	
	    	case 100031: // foreground colour end
	      		// a complete colour in red, green, blue format has been read
	      	{
	      		if (m_useFgColour) //true if alpha channel is off or greater than 0
	      		{
	      			// The same colour is applied both as font colour and as foreground colour.
	      			m_styleElement.setFontColor(document, m_fgColour);
	      			m_styleElement.setForegroundColor(document, m_fgColour);
	      		}
	      		// Clearing the flag and buffer stops later component events being routed here, and
	      		// re-enabling m_useFgColour readies the next colour.
	      		m_inFgColour = false;
	      		m_fgColour = null;
	      		m_useFgColour = true;
	      		break;
	      	}
	    	
	    	case 100042: // background colour start
	      		m_inBgColour = true;
	      		m_bgColour = new String[3];
	      		break;
	    	
	    	case 100043: // background colour end
	      	{
	    		if (m_useBgColour)
	      		{
	      			m_styleElement.setBackgroundColor(document, m_bgColour);
	      		}
	      		m_inBgColour = false;
	      		m_bgColour = null;
	      		m_useBgColour = true;
	      		break;
	      		
	    	}
	    	
	    	case 100032: 
	    	case 100034: 
	    	case 100036: 
	      		handler.RecordTextNodeOn(); 
	      		break;
		    	
      		case 100033: // red component end
      			if ( m_inFgColour ) 
      			{
      				m_fgColour[RED_COMPONENT] = handler.getTextNode();
      			}
      			else if ( m_inBgColour ) 
      			{
	      			m_bgColour[RED_COMPONENT] = handler.getTextNode();
      			}
      			handler.RecordTextNodeOff();
	      		break;
	      	
	      	case 100035: // green component end
	      		if ( m_inFgColour ) 
	      		{
	      			m_fgColour[GREEN_COMPONENT] = handler.getTextNode();
	      		}
	      		else if ( m_inBgColour )
	      		{
	      			m_bgColour[GREEN_COMPONENT] = handler.getTextNode();
	      		}
	      		handler.RecordTextNodeOff();
	      		break;
	      	
	      	case 100037: // blue component end
	      		if ( m_inFgColour ) 
	      		{
	      			m_fgColour[BLUE_COMPONENT] = handler.getTextNode();
	      		}
	      		else if (m_inBgColour)
	      		{
	      			m_bgColour[BLUE_COMPONENT] = handler.getTextNode();
	      		}
	      		handler.RecordTextNodeOff();
	      		break;
	      		
	      	case 130030: // alpha start
	      		handler.RecordTextNodeOn();
	      		break;

	      	case 130031: // alpha end
	      	{
	      		String alpha = handler.getTextNode();

	      		// Only the exact texts "0" and "0.0" count as zero; for example "0.00" or "0.5"
	      		// keep the colour.
	      		if ( alpha != null && ( alpha.equals("0.0") || alpha.equals("0"))) //$NON-NLS-1$ //$NON-NLS-2$
	      		{
	      			if (m_inFgColour) 
	      			{
	      				m_useFgColour = false;
	      			}
	      			else 
	      			{
	      				m_useBgColour = false;
	      			}
	      		}
	      		handler.RecordTextNodeOff();
	            break;
	      	}
	      	
	      	case 130032: // hidden start
	      		handler.RecordTextNodeOn();
	      		break;
	      		
	      	case 130033: // hidden end
	      		// Only exact "true" hides the style; hidden is never set back to false here.
	      		if (handler.getTextNode().equals("true")) //$NON-NLS-1$
	      		{
	      			m_styleElement.setHidden(true);
	      		}
	      		break;	      			      		
	      	
	      	case 100038: // text align start
	      		handler.RecordTextNodeOn();
	      		break;
	      		
	      	case 100039: // text align end
	      		// Alignment text is lower-cased before it is handed to the style.
	      		m_styleElement.setTextAlign(document, handler.getTextNode().toLowerCase());
	      		handler.RecordTextNodeOff();
	      		break;
	      		
	      	case 130034: // display start
	      		handler.RecordTextNodeOn();
	      		break;
	      		
	      	case 130035: // display end
	      		// A display of exactly "none" also hides the style, so either the hidden or the
	      		// display event can set it.
	      		if (handler.getTextNode().equals("none")) //$NON-NLS-1$
	      		{
	      			m_styleElement.setHidden(true);
	      		}
	      		break;
	    }
	}

}
