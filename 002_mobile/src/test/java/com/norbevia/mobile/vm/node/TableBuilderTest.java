/*
 * Places a two-column-wide cell in a row whose first column is still held by a rowspan cell from
 * the row above.
 */
package com.norbevia.mobile.vm.node;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class TableBuilderTest {

	@Test
	public void wideCellBesideARowspanIsPlaced() throws Exception {
		// <tr><td rowspan=2></td><td></td></tr><tr><td colspan=2></td></tr>
		TableBuilder builder = new TableBuilder(new TableNode(0, null, null, "t"));
		builder.onBuildBeginRow();
		builder.onBuildBeginCell(new CellNode(1, 2));
		builder.onBuildBeginCell(new CellNode(1, 1));
		builder.onBuildBeginRow();
		CellNode wide = builder.onBuildBeginCell(new CellNode(2, 1));
		builder.buildTable();
		// Column 0 of row 1 is taken, so the wide cell starts at column 1 and covers columns 1 and
		// 2, giving three columns and two rows.
		assertEquals("1,1 3x2", wide.getColumn() + "," + wide.getRow() + " " + builder.getColumnCount() + "x" + builder.getRowCount());
	}
}
