package com.norbevia.mobile.generator.input.ldx;

/**
 * A row of a list, crosstab, repeater table or layout table. Each cell gets its own cell state,
 * which pops itself at the cell end.
 */
public class LdxRowElement extends LdxElement {

	protected int m_rowStartEvent;
	protected int m_rowCloseEvent;
	protected int m_cellStartEvent;

	public LdxRowElement(LdxSourceHandler handler, int rowStartEvent, int cellStartEvent) {
		super(handler);
		m_rowStartEvent = rowStartEvent;
		// The closing event is always the start event plus one.
		m_rowCloseEvent = rowStartEvent + 1;
		m_cellStartEvent = cellStartEvent;
	}

	/**
	 * The row end pops the current element even when this state never saw the row start: the
	 * crosstab adds its row element itself and pushes this state without replaying the start.
	 */
	public void processEvent(int evt) {
		if (evt == m_rowStartEvent) {
			// 9: row element
			handler.createAndAddElement(9);
		} else if (evt == m_cellStartEvent) {
			// Pushed before the replay, so the injected cell start reaches the new cell state and
			// not this row state. The cell state pops itself at the cell end.
			handler.pushFsm(new LdxCellElement(handler, m_cellStartEvent));
			handler.injectEvent(evt);
		} else if (evt == m_rowCloseEvent) {
			// Pops the row element first and then this state, so the next event goes to the state
			// below.
			handler.popCurrentElement();
			handler.popFsm();
		} else {
			super.processEvent(evt);
		}
	}
}
