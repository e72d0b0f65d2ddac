/*
 * Collects crosstab header cells into lists indexed by level (m_rowcols), driven by a stack of
 * LdxDimension machines, one per nested dimension. A column dimension puts each cell in the list
 * for its depth. A row dimension created as a first child adds its cells to the newest list, and
 * any other row dimension starts a new list for each cell. LdxCrosstabElement reads the lists
 * afterwards through getNestedLevels and getDimensionCells.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.generator.IGenericElement;
import com.norbevia.mobile.generator.NullElement;

import java.util.ArrayList;
import java.util.List;

public class LdxDimensions extends LdxElement {
	String cellXML = null;
	List<List<IGenericElement>> m_rowcols = null;
	/**
	 * True until the first top-level dimension opens; it is passed on as that dimension's
	 * first-cell flag.
	 */
	boolean firstChild = true;
	
	public LdxDimensions(LdxSourceHandler handler) {
		super(handler);
		m_rowcols = new ArrayList<List<IGenericElement>>();
	}

	@Override
	public void processEvent(int event) {
		switch (event) {
		case 1040: {
			// Makes sure list 0 exists before the first row dimension, which adds to the newest
			// list.
			insertRowIfNeeded(0);
			handler.pushFsm(new LdxDimension(handler, 0, false, firstChild));
			if ( firstChild )
			  firstChild = false;
			break;
		}
		case 1050:
		{
			handler.pushFsm(new LdxDimension(handler, 0, true, firstChild));
			if ( firstChild )
				  firstChild = false;
			break;
		}
		case 1041:
		case 1051: {
			// Reached when a dimension machine re-injects its closing event, so the collector pops
			// right after it.
			handler.popFsm();
			break;
		}
		}
	}

	private void addDimensionCell(LdxDimension dim, IGenericElement cell, int pos)
	{
		if (dim.isColumn)
		{
			List<IGenericElement> dims = getRow(pos);
			dims.add(cell);
		}
		else
		{
			if ( dim.isFirstCell )
			{
				// A first-child row cell joins the newest list and continues the row begun by its
				// parent.
				List<IGenericElement> dims = getRow(m_rowcols.size()-1);
				dims.add(cell);
			}
			else
			{
				// With the current size as pos this always appends, so with lists [A], another row
				// cell B gives [A],[B].
				insertRowIfNeeded(m_rowcols.size());
				List<IGenericElement> dims = getRow(m_rowcols.size()-1);
				dims.add(cell);
			}
		}
	}
	
	// add a list for the nesting level if it is missing
	private void insertRowIfNeeded(int pos)
	{
		// At most one list is appended, so a list for pos is added only when pos equals the
		// current size.
		if ( m_rowcols.size() <= pos )
			m_rowcols.add(new ArrayList<IGenericElement>());
	}
	
	// get a list corresponding to nesting level
	private List<IGenericElement> getRow(int pos)
	{
		// Past the last level a new empty list is returned; it is not stored, so callers see no
		// cells.
		if ( m_rowcols.size() <= pos )
			return new ArrayList<IGenericElement>(0);
		
		List<IGenericElement> dims = m_rowcols.get(pos);
		return dims;
	}

	// get dimensionCells corresponding to 'nestingLevel'
	public IGenericElement[] getDimensionCells(int pos)
	{
		List<IGenericElement> dims = getRow(pos);
		return dims.toArray(new IGenericElement[dims.size()]);
	}
	
	// returns the total levels of nesting
	public int getNestedLevels()
	{
		return m_rowcols.size();
	}
	
	private class LdxDimension extends LdxElement {
		/**
		 * Nesting depth: 0 at the top level, plus one for each 1090 nesting.
		 */
		private int position = 0;
		private boolean isColumn = false;
		private boolean isFirstCell = false;
		/**
		 * True until this dimension opens its first nested dimension, which inherits the flag as
		 * isFirstCell.
		 */
		private boolean isFirstChild = true;
		private IGenericElement currentCell = null;
		
		public LdxDimension(LdxSourceHandler handler, int pos, boolean isCol, boolean isFirst) {
			super(handler);
			position = pos;
			isColumn = isCol;
			isFirstCell = isFirst;
		}
		
		public void processEvent(int event) {
			switch(event)
            {
                case 1041:
                case 1051: {
                    handler.popFsm();
                    // The closing event is re-injected so the collector, now on top of the stack,
                    // pops as well.
                    handler.injectEvent(event);
                    break;
                }
                case 1090: {
                    // add a Dimension FSM
                    handler.pushFsm(new LdxDimension(handler, position + 1, isColumn, isFirstChild));
                    if ( isFirstChild )
                        isFirstChild = false;
                	break;
                }
                case 1091: {
                    handler.popFsm();
                    break;
                }
                case 1100: {
                    // Column cells need the list for their depth to exist before addDimensionCell
                    // reads it.
                    if ( isColumn)
                       LdxDimensions.this.insertRowIfNeeded(position);
 
                    // The cell is added with NullElement.instance() as the second argument and
                    // marked as a title. A cell machine then fills it, and it is filed into a
                    // level list on 1101.
                    currentCell = handler.createElement(2, null);
                    handler.addElement(currentCell, NullElement.instance());
                    currentCell.setIsTitle(true);

                    LdxCellElement cellHandler = new LdxCellElement(handler, 1100, true);
                    handler.pushFsm(cellHandler);
                    break;
                }
                case 1101: {
                    // add <CELL/>
                    LdxDimensions.this.addDimensionCell(this, currentCell, position);
                    
                    // Popping the filed cell makes the enclosing element current again.
                    handler.popCurrentElement();
                    break;
                }
			}
		}
	}
}
