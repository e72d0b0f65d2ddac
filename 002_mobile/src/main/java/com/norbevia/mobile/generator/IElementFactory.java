/*
 * Factory contract for creating elements from a type code and parent, creating or looking up
 * styles, resolving a vector of styles to an IStyle array, and supplying a style parser.
 */
package com.norbevia.mobile.generator;

import java.util.Vector;

public interface IElementFactory {
    public IElement create(int elementType, IElement parent);
    public IStyle getStyle(Object key);
    public IStyle createStyle();
    public IStyle[] getStyles(Vector styles);
    public IElement getTextFrameElement( IElement elm );
    public IElement getHtmlElement( IElement elm );
    public IStyleParser getStyleParser();
}
