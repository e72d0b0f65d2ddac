/*
 * Assembles a small page program into an in-memory database, adds one blob, serializes it to a
 * temporary file, then runs the disassembler's main on that file with System.out captured and
 * checks the printed listing for the expected meta, page, table and text instructions, the string
 * table and the blob table.
 */
package com.norbevia.mobile.assembler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.mobile.vm.VMMemDatabase;

public class DASMMainTest {

	@Test
	public void printsTheCodeStringAndBlobRecordsOfAnAssembledPage(@TempDir Path dir) throws Exception {
		String program = ".Title \"Sales\"\n.PageCount 2\n.ThumbnailSmall -1\nPageBegin\nTableBegin\nTableRow\nTableCell\nText \"Revenue\"\nTableEnd\nPageEnd\nEnd\n";
		VMMemDatabase db = new VMMemDatabase();
		new ASMAssembler(false, null).assemble(new ByteArrayInputStream(program.getBytes(StandardCharsets.UTF_8)), db);
		db.onWriterWriteBlob(new byte[] { 1, 2, 3 }, 5); // an image blob, as the report compiler stores one
		Path file = dir.resolve("page.db");
		try (OutputStream out = Files.newOutputStream(file)) {
			db.serialize(out);
		}

		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The listing is captured as UTF-8 and read back with the same charset; the finally block
		// restores the real stream even if main throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			DASMMain.main(new String[] { file.toString() });
		} finally {
			System.setOut(stdout);
		}

		String text = printed.toString("UTF-8");
		// Each fragment is checked with contains, so order and other output lines don't matter;
		// instruction and operand are tab-separated, and the blob written above is expected as
		// entry 0 with its length of 3 bytes.
		for (String expected : new String[] { "INT_META\tP1_META_TITLE\tSales", "INT_META\tP1_META_PAGECOUNT\t2",
				"INT_META\tP1_META_THUMBNAIL_SMALL\t-1", "INT_PAGE_BEGIN\t", "INT_TABLE_CELL\t",
				"INT_TEXT\t\"Revenue\"", "INT_END\t", "String Table", "2:\tRevenue", "Blob Table", "0:\tAQID (3 bytes)" }) {
			assertTrue(text.contains(expected), expected + " in\n" + text);
		}
	}
}
