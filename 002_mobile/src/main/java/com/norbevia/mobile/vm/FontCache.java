package com.norbevia.mobile.vm;

/**
 * FontCache is a cache used from VMPainter to cache its fonts;
 * it is also responsible to cache painters own font for tooltips.
 * It needs an IFontFactory to create the cache. 
 * 
 *
 */
public final class FontCache
{
	/** This mask is used to build an index of font, bold, italies from a flag.*/
	private static final int FONT_MASK = 7;
	
	/** The font factory. */
	private final IFontFactory ff;
	
	/** The painter's font cache. */
	private final Object painterFonts[];
	
	/** The scale associated with the painter font cache: if scale is changed, the fonts cache must be cleared. */
	private double painterFontsScale;
	
	/** The font for tooltips. */	
	private Object tooltipFont;

	/**
	 * Creates a new cache.
	 * @param ff is the font factory.
	 */
	public FontCache(IFontFactory ff)
	{
		this.ff = ff;
		this.painterFonts = new Object[FONT_MASK + 1];
		this.painterFontsScale = 1.0;
		// Built eagerly, so the factory must be ready when the cache is constructed.
		this.tooltipFont = ff.createFont(8, 0.7);
	}
	
	/**
	 * Returns the font factory.
	 * @return
	 */
	public final IFontFactory getFontFactory()
	{
		return ff;
	}

	/**
	 * Returns a font a specified scale and flags.
	 * @param flags font flags.
	 * @param scale the text size scale.
	 * @return
	 */
	public final Object getPainterFont(int flags, double scale)
	{
		Object result = null;
		// flag 8 selects the tooltip font
		if ((flags & 8) != 0)
		{
			// The tooltip font is rebuilt on every request and is never served from the cache; the
			// scale argument is ignored here.
			this.tooltipFont = ff.createFont(8, 0.7);
			result = this.tooltipFont;
		}
		else
		{
			// Only one scale is cached at a time; alternating between two scales clears and
			// rebuilds the fonts each time.
			if (scale != this.painterFontsScale)
			{
				cleanFontCache();
				this.painterFontsScale = scale;
			}
			
			// The low 3 bits index the 8 slots; higher bits other than 8 are dropped, so flags 17
			// and 1 share a font.
			flags = flags & FONT_MASK;
			if (this.painterFonts[flags] != null)
			{
				result = this.painterFonts[flags];
			}
			else
			{
				result = this.ff.createFont(flags, scale);
				this.painterFonts[flags] = result;
			}
		}
		return result;
	}
	
	/**
	 * Clears the font cache.
	 */
	public final void cleanFontCache()
	{
		for (int i = 0; i < painterFonts.length; i++)
		{
			this.painterFonts[i] = null;
		}
	}

	/**
	 * Interface to create new fonts.
	 * When a new font is needed, the IFontFactory is requested to create a new font
	 * with the required flags.
	 * 
	 */
	public interface IFontFactory
	{
		/** Called by the FontCache to create a new font. 
		 * @param fontFlags the style of the font. 
		 * @param scale is the required scale of the font.
		 */
        public Object createFont(int fontFlags, double scale);	    
  	}
}
