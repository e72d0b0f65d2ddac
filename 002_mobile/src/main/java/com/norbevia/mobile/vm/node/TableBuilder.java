/*
 * Collects a table's cells row by row, then turns them into a grid and splits that grid into
 * frozen and scrolling parts. Callers first feed cells through onBuildBeginRow and
 * onBuildBeginCell, then call buildTable once. buildTable runs four steps in a fixed order:
 * ensureSpansValid sizes the grid and shrinks spans that repeat a whole row or column,
 * positionCells gives every cell its column and row, countRowsAndColumns measures the size again,
 * and buildTableParts puts each cell into the top-left, top, left or main part. It then sets focus
 * styles on the cells, depending on the table's focus mode.
 */
package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMPoint;

import java.util.Vector;

public class TableBuilder {
    private static final Class CLASS = TableBuilder.class;
    /**
     * Source of the freeze counts, focus mode and styles read in buildTableParts.
     */
    private TableNode table;
    private TablePartNode topLeftPart;
    private TablePartNode topPart;
    private TablePartNode leftPart;
    private TablePartNode mainPart;
    /**
     * Holds Row objects in input order; each row's cell list is in the order the cells were given.
     */
    private Vector rows;
    /**
     * Stays null until buildTable runs, so getRowCount and getColumnCount cannot be used before
     * then. x holds the column count and y the row count.
     */
    private VMPoint span;

    private static class Row {
        Vector cells;
    };

    public TableBuilder(TableNode t) {
        table = t;
        rows = new Vector();
    }

    public TablePartNode getTopLeftPart() {
        return topLeftPart;
    }

    public TablePartNode getTopPart() {
        return topPart;
    }

    public TablePartNode getLeftPart() {
        return leftPart;
    }

    public TablePartNode getMainPart() {
        return mainPart;
    }

    public int getRowCount() {
        return span.y;
    }

    public int getColumnCount() {
        return span.x;
    }

    /**
     * Each call starts a new row; later cells are added to this row until the next call.
     */
    public void onBuildBeginRow() {
        Row row = new Row();
        row.cells = new Vector();
        rows.addElement(row);
    }

    public CellNode onBuildBeginCell(CellNode cellNode) {
        // A cell that arrives before any row has been started is logged, and a row is opened for
        // it so that it is not lost.
        if (rows.isEmpty()) {
            VM.log(CLASS, 2, "missing TableRow");
            onBuildBeginRow();
        }
        Row row = (Row) rows.elementAt(rows.size() - 1);
        row.cells.addElement(cellNode);

        return cellNode;
    }

    public void buildTable() throws CMException {
        // Only the first row is checked for cells. An empty first row or an empty row list gets a
        // new CellNode(1, 1), so later steps have at least one cell.
        if (rows.isEmpty() || ((Row) rows.elementAt(0)).cells.isEmpty()) {
            VM.log(CLASS, 2, "empty table found");
            onBuildBeginCell(new CellNode(1, 1));
        }
        // This value must be set before positionCells runs, because positionCells sizes its arrays
        // and limits from getColumnCount.
        span = ensureSpansValid();
        positionCells(false);
        // The size is measured again from the positions just given to the cells, because the size
        // from ensureSpansValid is taken before any spans are reduced.
        span = countRowsAndColumns();
        buildTableParts();
    }

    /**
     * Takes the maximum of column + colspan and row + rowspan over all cells. For example, a cell
     * at row 2 with a rowspan of 2 means the table has at least 4 rows.
     */
    private VMPoint countRowsAndColumns() {
        VMPoint rc = new VMPoint();
        for (int i = 0; i < rows.size(); i++) {
            Row row = (Row) rows.elementAt(i);
            for (int j = 0; j < row.cells.size(); j++) {
                CellNode cell = (CellNode) row.cells.elementAt(j);
                int rowCount = cell.getRow() + cell.getRowspan();
                int colCount = cell.getColumn() + cell.getColspan();
                rc.x = Math.max(rc.x, colCount);
                rc.y = Math.max(rc.y, rowCount);
            }
        }
        return rc;
    }

    // verify and remove duplicated rows/columns if possible
    private VMPoint ensureSpansValid() {
        // Step 1 gives upper bounds. The row count adds up each input row's largest rowspan, and
        // the column count is the largest sum of colspans in any one row.
        boolean foundSpan = false;
        int tableRowCount = 0;
        int tableMinColCount = 0;
        int rowCount = rows.size();
        // 1. count the rows and columns the table spans at most
        for (int i = 0; i < rowCount; i++) {
            Row row = (Row) rows.elementAt(i);
            int maxRowSpan = 0;
            int rowColCount = 0;
            int cellCount = row.cells.size();
            for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                CellNode cell = (CellNode) row.cells.elementAt(cellIndex);
                int rowspan = cell.getRowspan();
                int colspan = cell.getColspan();
                if (rowspan > 1 || colspan > 1) {
                    foundSpan = true;
                }
                maxRowSpan = Math.max(maxRowSpan, rowspan);
                rowColCount += colspan;
            }
            // Example: row one has cells with colspans 2 and 1, and row two has one cell with
            // rowspan 2. The bounds are then 3 columns and 1 + 2 = 3 rows, even though the rowspan
            // may overlap a later row.
            tableRowCount += maxRowSpan;
            tableMinColCount = Math.max(tableMinColCount, rowColCount);
        }

        VM.log(CLASS, 0, "table appears to span at most " + tableMinColCount + " column(s) and " + tableRowCount + " row(s)");

        // A table with no cells, or whose spans add up to zero, gets an empty VMPoint and no
        // further steps.
        if (tableRowCount == 0 || tableMinColCount == 0) {
            // return empty VMPoint
            return new VMPoint();
        }
        // Check if table contains spans, if not, we're done
        if (!foundSpan) {
            VM.log(CLASS, 0, "table contains no spans, so no reduction required");

            return new VMPoint(tableMinColCount, tableRowCount);
        }
        // The map is indexed [column][row]; every grid position covered by a cell holds a
        // reference to that cell.
        CellNode[][] spots = new CellNode[tableMinColCount][tableRowCount];

        // 2. put all found cells in the spot map

        int rowIndex = 0;
        int colIndex = 0;
        for (int i = 0; i < rowCount; i++) {
            Row row = (Row) rows.elementAt(i);
            int cellCount = row.cells.size();
            int maxRowSpan = 1;
            for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                CellNode cell = (CellNode) row.cells.elementAt(cellIndex);
                // Fills the cell's colspan × rowspan block starting at the current position. Parts
                // that fall outside the bounds are logged and skipped rather than written.
                for (int x = 0; x < cell.getColspan(); x++) {
                    for (int y = 0; y < cell.getRowspan(); y++) {
                        if (colIndex + x >= tableMinColCount) {
                            VM.log(CLASS, 3, "impossible column index found: " + (colIndex + x));
                        } else if (rowIndex + y >= tableRowCount) {
                            VM.log(CLASS, 3, "impossible row index found: " + (rowIndex + y));
                        } else {
                            spots[colIndex + x][rowIndex + y] = cell;
                        }
                    }
                }
                maxRowSpan = Math.max(maxRowSpan, cell.getRowspan());
                // Moves past this cell, then past positions that are already filled by rowspans
                // from earlier rows.
                colIndex += cell.getColspan();
                while (colIndex < tableMinColCount && rowIndex < tableRowCount && spots[colIndex][rowIndex] != null) {
                    colIndex++;
                }
            }
            // Each new input row starts at the first free position of the next grid row. Rows that
            // earlier rowspans have filled completely are skipped. If no free position is left,
            // the remaining input rows are not put on the map.
            if (i < rowCount - 1) {
                rowIndex++;
                colIndex = findFirstEmptyColumn(spots, rowIndex);
                while (colIndex == -1 && rowIndex < tableRowCount - 1) { // hop over rows already filled by spans
                    rowIndex++;
                    colIndex = findFirstEmptyColumn(spots, rowIndex);
                }
                if (colIndex == -1) {
                    VM.log(CLASS, 3, "impossible: not enough rows");
                    break;
                }
            }
        }
        // 3. find duplicated rows and reduce them
        String lastSignature = computeRowSignature(spots, 0);
        // A row whose signature matches the row above is covered by exactly the same cells, so
        // each cell in it loses one rowspan. lastSignature is updated on every row, so three
        // identical rows lead to two reductions.
        for (int y = 1; y < tableRowCount; y++) {
            String signature = computeRowSignature(spots, y);
            if (signature.equals(lastSignature)) {
                VM.log(CLASS, 0, "reducing row " + y);
                for (int x = 0; x < spots.length; x++) {
                    // A cell that covers several columns of this row is reduced only once: only at
                    // its leftmost column, where it differs from its left neighbour.
                    if (spots[x][y] != null && (x == 0 || spots[x][y] != spots[x - 1][y])) {
                        spots[x][y].reduceRowSpan();
                    }
                }
            }
            lastSignature = signature;
        }
        // 4. find duplicated columns and reduce them
        lastSignature = computeColumnSignature(spots, 0);
        // Same as the row step, but for columns. A cell is reduced only at its topmost row, so a
        // tall cell loses one colspan per duplicated column.
        for (int x = 1; x < tableMinColCount; x++) {
            String signature = computeColumnSignature(spots, x);
            if (signature.equals(lastSignature)) {
                VM.log(CLASS, 0, "reducing column " + x);
                for (int y = 0; y < spots[x].length; y++) {
                    if (spots[x][y] != null && (y == 0 || spots[x][y] != spots[x][y - 1])) {
                        spots[x][y].reduceColumnSpan();
                    }
                }
            }
            lastSignature = signature;
        }

        // 5. return the found TableSpan
        return new VMPoint(tableMinColCount, tableRowCount);
    }

    /**
     * Returns the lowest column whose position in this row is empty, or -1 when the row is full.
     */
    private int findFirstEmptyColumn(CellNode[][] spots, int row) {
        for (int col = 0; col < spots.length; col++) {
            if (row < spots[col].length && spots[col][row] == null) {
                return col;
            }
        }
        return -1;
    }

    /**
     * Joins the cells' hash codes from left to right with ':'. An empty position adds nothing, so
     * it shows up only as two colons next to each other.
     */
    private String computeRowSignature(CellNode[][] spots, int row) {
        StringBuffer sig = new StringBuffer();
        for (int col = 0; col < spots.length; col++) {
            if (col != 0) {
                sig.append(':');
            }
            if (spots[col][row] != null) {
                sig.append(spots[col][row].hashCode());
            }
        }
        char[] c = new char[sig.length()];
        sig.getChars(0, sig.length(), c, 0);
        return new String(c);
    }

    private String computeColumnSignature(CellNode[][] spots, int col) {
        StringBuffer sig = new StringBuffer();
        // All columns of the map have the same length, so the length of column 0 is the row count.
        int rowCount = spots[0].length;
        for (int row = 0; row < rowCount; row++) {
            if (row != 0) {
                sig.append(':');
            }
            if (spots[col][row] != null) {
                sig.append(spots[col][row].hashCode());
            }
        }
        char[] c = new char[sig.length()];
        sig.getChars(0, sig.length(), c, 0);
        return new String(c);
    }

    private void positionCells(boolean isFocusTable) {
        // rowspanLeft[c] counts how many more rows column c is still taken by a rowspan that
        // started higher up. Each row that skips a blocked column lowers the count by one.
        int[] rowspanLeft = new int[getColumnCount()];
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            Row row = (Row) rows.elementAt(rowIndex);
            int cellCount = row.cells.size();
            int colIndex = 0;

            // For each cell, where does it go?
            for (int cellIndex = 0; cellIndex < cellCount && colIndex < getColumnCount(); cellIndex++) {
                CellNode cellNode = (CellNode) row.cells.elementAt(cellIndex);

                // check if there's a span that we need to jump over
                while (colIndex < getColumnCount() && rowspanLeft[colIndex] > 0) {
                    rowspanLeft[colIndex]--;
                    colIndex++;
                }
                // now place in colIndex
                if (colIndex == getColumnCount()) {
                    VM.log(CLASS, 3, "extra cells in row " + rowIndex);
                    // nowhere to place this cell, just ignore
                    break;
                }
                cellNode.setColumnAndRow(colIndex, rowIndex);
                // Example: a cell with rowspan 3 placed at column 0 of row 0 sets rowspanLeft[0]
                // to 2. Rows 1 and 2 skip column 0, and row 3 can use it again. Colspans that
                // reach past the last column are cut off.
                for (int i = 0; i < cellNode.getColspan() && colIndex < getColumnCount(); i++) {
                    rowspanLeft[colIndex] = cellNode.getRowspan() - 1;
                    colIndex++;
                }

            }
            // Jump over any remaining empty columns
            while (colIndex < getColumnCount()) {
                if (rowspanLeft[colIndex] > 0) {
                    rowspanLeft[colIndex]--;
                }
                colIndex++;
            }
        }
    }

    private void buildTableParts() {

        // create the table parts
        topLeftPart = null;
        topPart = null;
        leftPart = null;
        mainPart = null;
        // Part creation depends only on the freeze counts. The main part always exists,
        // topLeftPart only when both counts are positive, topPart only when freezeRows is
        // positive, and leftPart only when freezeCols is positive.
        int freezeRows = table.getFreezeRowCount();
        int freezeCols = table.getFreezeColumnCount();

        if (freezeRows > 0 && freezeCols > 0) {
            topLeftPart = new TablePartNode(table, 0, 0);
        }
        if (freezeRows > 0) {
            topPart = new TablePartNode(table, 0, freezeCols);
        }
        if (freezeCols > 0) {
            leftPart = new TablePartNode(table, freezeRows, 0);
        }
        mainPart = new TablePartNode(table, freezeRows, freezeCols);
        // now place the cells in their respective parts... covered - top,left,main(rest)
        for (int i = 0; i < rows.size(); i++) {
            Row row = (Row) rows.elementAt(i);
            for (int j = 0; j < row.cells.size(); j++) {
                CellNode cell = (CellNode) row.cells.elementAt(j);
                if (cell.getRow() == -1 || cell.getColumn() == -1) {
                    VM.log(CLASS, 2, "ignoring extra cell near row=" + i + ", cell=" + j);
                } else {
                    // Each branch only sends a cell to a part that exists. A row or column of at
                    // least 0 that is below a freeze count means that count is positive, so the
                    // matching part was created above.
                    if (cell.getColumn() < freezeCols && cell.getRow() < freezeRows) {
                        topLeftPart.addCell(cell);
                    } else if (cell.getRow() < freezeRows) {
                        topPart.addCell(cell);
                    } else if (cell.getColumn() < freezeCols) {
                        leftPart.addCell(cell);
                    } else {
                        mainPart.addCell(cell);
                    }
                }
            }
        }

        // for tables other than spot tables, set styles so that we can move focus etc
        if (!table.checkStyle(Node.STYLE_TABLE_LAYOUT)) {
            if (table.getFocus() == 0) {
                // simple - we can only go into TOP=>horizontal, LEFT=>vertical styling
                if (topPart != null) {
                    // In focus mode 0, cells in the top part get STYLE_FOCUS_COLUMN, cells in the
                    // left part get STYLE_FOCUS_ROW, and cells in the main part get both.
                    for (int i = 0; i < topPart.getChildCount(); i++) {
                        topPart.getChild(i).setStyle(Node.STYLE_FOCUS_COLUMN, false);
                    }
                }
                if (leftPart != null) {
                    for (int i = 0; i < leftPart.getChildCount(); i++) {
                        leftPart.getChild(i).setStyle(Node.STYLE_FOCUS_ROW, false);
                    }
                }
                if (mainPart != null) {
                    for (int i = 0; i < mainPart.getChildCount(); i++) {
                        mainPart.getChild(i).setStyle(Node.STYLE_FOCUS_COLUMN | Node.STYLE_FOCUS_ROW, false);
                    }

                }
            }

            // cell focus: mark the cells by their column position in the source table
            if (table.getFocus() == 2) {
                TableNode sourceTable = table.getSourceTable();
                TablePartNode[] parts = { topPart, mainPart };
                // Example: the source table has 1 frozen column and 5 columns. A cell that maps to
                // source column 1 gets only NEXT, one that maps to column 4 gets only PREV, and
                // one that maps to columns 2 or 3 gets both.
                for (int j = 0; j < parts.length; j++) {
                    TablePartNode part = parts[j];
                    if (part != null) {
                        for (int i = 0; i < part.getChildCount(); i++) {
                            CellNode cell = (CellNode) part.getChild(i);
                            // convert back to the coordinates of the source table
                            VMPoint sourceCoords = table.focusToAbsolute(cell.getRow(), cell.getColumn());
                            // A cell right of the source's frozen columns gets STYLE_TABLE_COL_PREV, and one
                            // before the last column gets STYLE_TABLE_COL_NEXT, marking that focus can move left
                            // or right.
                            if (sourceCoords.x > sourceTable.getFreezeColumnCount()) {
                                cell.setStyle(Node.STYLE_TABLE_COL_PREV, false);
                            }
                            if (sourceCoords.x < (sourceTable.getColumnCount() - 1)) {
                                cell.setStyle(Node.STYLE_TABLE_COL_NEXT, false);
                            }
                        }
                    }
                }
            }
            if (table.getFocus() == 1) {
                TableNode sourceTable = table.getSourceTable();
                TablePartNode[] parts = { leftPart, mainPart };
                for (int j = 0; j < parts.length; j++) {
                    TablePartNode part = parts[j];
                    if (part != null) {
                        for (int i = 0; i < part.getChildCount(); i++) {
                            CellNode cell = (CellNode) part.getChild(i);
                            // convert back to the coordinates of the source table
                            VMPoint sourceCoords = table.focusToAbsolute(cell.getRow(), cell.getColumn());
                            // Same check along the rows: STYLE_TABLE_ROW_PREV when above is scrollable, STYLE_TABLE_ROW_NEXT when a
                            // row follows.
                            if (sourceCoords.y > sourceTable.getFreezeRowCount()) {
                                cell.setStyle(Node.STYLE_TABLE_ROW_PREV, false);
                            }
                            if (sourceCoords.y < (sourceTable.getRowCount() - 1)) {
                                cell.setStyle(Node.STYLE_TABLE_ROW_NEXT, false);
                            }
                        }
                    }
                }
            }

            // clear this style on every cell outside the top-left part
            TablePartNode[] parts = { topPart, leftPart, mainPart };
            for (int j = 0; j < parts.length; j++) {
                TablePartNode part = parts[j];
                if (part != null) {
                    for (int i = 0; i < part.getChildCount(); i++) {
                        CellNode cell = (CellNode) part.getChild(i);
                        // Cells in the top-left part are not in this list and never get
                        // STYLE_MARKABLE here.
                        cell.setStyle(Node.STYLE_MARKABLE, false);
                    }
                }
            }
        }
    }

}
