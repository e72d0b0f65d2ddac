/*
 * Table element handler that adds only a format-value flag to its base element.
 */
package com.norbevia.mobile.generator.input.ldx;

public class LdxTableElement extends LdxElement {
	
	boolean m_hasFormatVal;

	// constructor
	public LdxTableElement(LdxSourceHandler handler) {
		super(handler);
	}
}
