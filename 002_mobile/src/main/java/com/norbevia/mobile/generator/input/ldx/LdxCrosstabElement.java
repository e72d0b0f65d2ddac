/*
 * Builds a crosstab as a table element (kind 10). Its header cells are collected by two
 * LdxDimensions machines, one for rows and one for columns, which are pushed on their opening
 * events. When the data table opens, the column dimensions become one header row per nesting
 * level. Each data row is then preceded by the next row-dimension cells. The corner row created on
 * 1400 is reused as the first header row and spans every nesting level.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.generator.IGenericElement;
import com.norbevia.mobile.vm.VM;

public class LdxCrosstabElement extends LdxTableElement {

	private static Class   CLASS = LdxCrosstabElement.class;

	LdxDimensions m_columnDims = null;
	LdxDimensions m_rowDims = null;
    boolean m_inColTitle;
    boolean m_inRowTitle; 
    /**
     * Index of the next row-dimension list to emit; it advances by one for every data row.
     */
    private int         m_rowCount = 0;
    /**
     * Row created for the corner cell. handleColumnDims makes it current again, so the first level
     * of column header cells joins it.
     */
    IGenericElement     m_cornerRow = null;

    public LdxCrosstabElement(LdxSourceHandler handler) {
    	super(handler);
    	m_columnDims = new LdxDimensions(handler);
    	m_rowDims = new LdxDimensions(handler);
    }
    
    @Override
	public void reset() {
    	super.reset();
        m_inColTitle = false;
        m_inRowTitle = false;
        m_rowCount = 0;
    	// New collectors are created so that cells from a previous crosstab are not reused.
    	m_columnDims = new LdxDimensions(handler);
    	m_rowDims = new LdxDimensions(handler);
        m_cornerRow = null;
	}

	@Override
	public void processEvent(int event) {
		switch (event) {
    	case 1030 :
    		handler.createAndAddElement(10);
            handler.getCurrentElement().setIsLayout(false);
            break;
    	case 1031 :
    		handler.popCurrentElement();
    		handler.popFsm();
            break;
    	case 1040 :
    		// Pushing the collector and re-injecting the event lets it handle the opening event
    		// itself.
    		handler.pushFsm(m_rowDims);
    		handler.injectEvent(event);
    		break;
    	case 1050 :
    		handler.pushFsm(m_columnDims);
    		handler.injectEvent(event);
    		break;
    	case 1070 :
    		handler.pushFsm(new CrosstabDataTable(handler));
    		handler.injectEvent(event);
    		break;
    	case 1400 :
            handler.createAndAddElement(9, null);
            m_cornerRow = handler.getCurrentElement();
            handler.pushFsm(new LdxCellElement(handler, event, true));
            handler.injectEvent(event);
            break;
    	default:
    		super.processEvent(event);
    		break;
    	}
	}

	private void handleColumnDims() {
		int nestedLevels = m_columnDims.getNestedLevels();
		// With 2 levels, level 0 goes into the corner row, which gets a row span of 2, and level 1
		// goes into a newly created row. Each row is popped once its cells are added.
		for (int i=0;i<nestedLevels;i++)
		{
            IGenericElement[] dimCells = m_columnDims.getDimensionCells(i);
            if ( i==0 && m_cornerRow != null)
            {
                 document.setRowSpan(0, m_cornerRow, nestedLevels);
                 handler.setCurrentElement(m_cornerRow);
            }
            else
                 handler.createAndAddElement(9, null);
            
            handleDimensionCells(dimCells);
            
            handler.popCurrentElement();
		}
	}
	
	public void handleRowDim() {
		handler.createAndAddElement(9, null);

		// Data row r receives the cells stored at index r of the row collector; an index past the
		// end gives no cells.
		IGenericElement[] dimCells = m_rowDims.getDimensionCells(m_rowCount);
        handleDimensionCells(dimCells);
		
		m_rowCount++;
	}

	private void handleDimensionCells(IGenericElement[] dimCells) {
        for (int j = 0; j < dimCells.length; j++) {
        	try
        	{
	            // Each cell is added and popped at once, leaving the row current. A failure is
	            // logged and the loop moves on to the next cell.
	            handler.addElement(dimCells[j], null);
	            handler.popCurrentElement();  //pop <CELL/>
        	}
        	catch(Exception ex)
        	{
        		VM.log(CLASS,3,"Error handling dimension cells for table: ");
        	}
        }

	}
	
	private class CrosstabDataTable extends LdxElement {
		public CrosstabDataTable(LdxSourceHandler handler) { 
			super(handler);
		}

		public void processEvent(int event) {
			switch (event) {
            	case 1040: {
            		
                	// Row header cells are added before the row machine is pushed, so they come
                	// ahead of the data cells in that row.
                	LdxCrosstabElement.this.handleRowDim();
           			handler.pushFsm(new LdxRowElement(handler, 1040, 1300));
                    break;
                }

            	case 1070: {

            		// Column headers are built when the data table opens, so they come before
            		// every data row.
            		LdxCrosstabElement.this.handleColumnDims();
                    break;
            	}

            	case 1071: {
            		
            		handler.popFsm();
            		break;
            	}
            	
        	 default:
        		 break;
     	   }
		}
	}
}
