/*
 * Handles list tables. It creates the same kind 10 element as layout tables, with the layout flag
 * off. Consecutive column titles are grouped under one element of kind 9, opened at the first
 * title and closed before the first row or at the table end.
 */
package com.norbevia.mobile.generator.input.ldx;

public class LdxListElement extends LdxTableElement {

	/**
	 * True while the kind 9 title element is the current element.
	 */
	boolean m_inColTitle;
	
	public LdxListElement(LdxSourceHandler handler) {
		super(handler);
	}

	public void reset()
	{
		super.reset();
		m_inColTitle = false;
	}
	
	public void processEvent(int type) 
	{
		switch (type) 
		{
		case 1020 : //LIST_TABLE_ELEMENT
			this.handler.createAndAddElement(10);
			this.handler.getCurrentElement().setIsLayout(false);
			break;			
		
		case 1021 : //LIST_TABLE_ELEMENT_END
			// Closes an open title group first, so that the table element is current when it is
			// popped.
			ensureOutOfColTitle();
			this.handler.popCurrentElement();
			this.handler.popFsm();
			break;
		
		case 1040 : //ROW_ELEMENT
			ensureOutOfColTitle();
			this.handler.pushFsm(new LdxRowElement(this.handler, 1040, 1300));
			this.handler.injectEvent(type);

			break;
		
		case 1700 : //LIST_COLUMN_TITLE_ELEMENT
			
			if (!m_inColTitle)
			{
				// Only the first title of a run creates the group; each later title adds a cell
				// inside it.
				this.handler.createAndAddElement(9, null);
				m_inColTitle = true;
			}
			
			this.handler.pushFsm(new LdxCellElement(this.handler, type, true));
			this.handler.injectEvent(type);
			break;
		default:
			super.processEvent(type);
			break;
			
		}
	}

	private void ensureOutOfColTitle()
	{
		if (m_inColTitle)
		{
			this.handler.popCurrentElement();
			m_inColTitle = false;
		}
	}
	
}
