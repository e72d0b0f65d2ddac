/*
 * Handles layout tables. It creates a table element of kind 10 flagged as layout. It hands each
 * row to an LdxRowElement that uses 120002/120004 as its start and end events. On the end event it
 * pops the element and itself. Other events go to LdxTableElement.
 */
package com.norbevia.mobile.generator.input.ldx;

public class LdxLayoutTableElement extends LdxTableElement {

	public LdxLayoutTableElement(LdxSourceHandler handler) {
		super(handler);
	}

	public void reset()
	{
		super.reset();
	}
	
	public void processEvent(int type) {
		switch (type) {
		case 120000:// LAYOUT_TABLE_ELEMENT
			this.handler.createAndAddElement(10);
			this.handler.getCurrentElement().setIsLayout(true);
			break;

		case 120001:// LAYOUT_TABLE_ELEMENT_END
			this.handler.popCurrentElement();
			this.handler.popFsm();
			break;

		case 120002:// ROW_ELEMENT
			this.handler.pushFsm(new LdxRowElement(this.handler, 120002,
					120004));
			// Re-sends the row start so that the pushed row machine sees its own opening event.
			this.handler.injectEvent(type);
			break;
			
		default:
			super.processEvent(type);
			break;
		}
	}

}
