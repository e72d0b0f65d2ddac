package com.norbevia.mobile.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

public class CMStringHelperTest {

	private static Date localDate(int y, int mo, int d, int h, int mi, int s, int ms) {
		// Calendar months are 0-based, so mo is 1-based here. clear() leaves no field of the
		// current time behind, and the time zone is the local one.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, mo - 1, d, h, mi, s);
		c.set(Calendar.MILLISECOND, ms);
		return c.getTime();
	}

	@Test
	public void splitOnCharIsLiteralAndKeepsEmptyTokensOnRequest() {
		// Adjacent delimiters and a trailing one each give an empty token when empties are kept.
		assertArrayEquals(new String[] { "a", "", "b", "" }, CMStringHelper.split("a::b:", ':', true));
		assertArrayEquals(new String[] { "a", "b" }, CMStringHelper.split("a::b:", ':', false));
		// The character is literal, not a regular expression, so '.' matches only dots.
		assertArrayEquals(new String[] { "10", "2", "1" }, CMStringHelper.split("10.2.1", '.', false));
	}

	@Test
	public void splitOnStringsTriesDelimitersInOrderAndReturnsThem() {
		String[] delimiters = { "-->", "<", ">", "/" };
		// With delimiters returned, "-->" is tried before ">" so it wins at the same position.
		// "<!--" is not a delimiter, so it splits at "<".
		assertArrayEquals(new String[] { "<", "!-- c ", "-->", "x", "<", "b", ">", "y", "<", "/", "b", ">" },
				CMStringHelper.split("<!-- c -->x<b>y</b>", delimiters, false, true));
		// A leading and a trailing delimiter each give an empty token.
		assertArrayEquals(new String[] { "", "b", "" },
				CMStringHelper.split("<b>", new String[] { "<", ">" }, true, false));
	}

	@Test
	public void replaceAllIsLiteralAndCanStopAtTheFirst() {
		assertEquals("a_b_c", CMStringHelper.replaceAll("a.b.c", ".", "_", true));
		assertEquals("a_b.c", CMStringHelper.replaceAll("a.b.c", ".", "_", false));
		// "$1" is inserted as it is, not read as a group reference.
		assertEquals("PT$1", CMStringHelper.replaceAll("PTx", "x", "$1", false));
		// Inserted text is not searched again, so each quote is doubled exactly once.
		assertEquals("O''Neil''s", CMStringHelper.replaceAll("O'Neil's", "'", "''", true));
	}

	@Test
	public void formatStringFillsOneBasedPlaceholders() {
		assertEquals("jdbc:derby://localhost:1527/mobdb",
				CMStringHelper.formatString("jdbc:derby://{1}/{2}", new String[] { "localhost:1527", "mobdb" }));
		// Placeholders with no matching argument are left as they are.
		assertEquals("a/a/{3}", CMStringHelper.formatString("{1}/{1}/{3}", "a"));
	}

	@Test
	public void formatCopiesTheUnquotedTAndQuotedText() {
		Date d = localDate(2024, 3, 5, 14, 7, 9, 45);
		// The unquoted T is copied literally.
		assertEquals("2024-03-05T14:07:09.045", CMStringHelper.format(d, "yyyy-MM-ddTHH:mm:ss.SSS"));
		// Single letters print without padding, and h gives 14 here.
		assertEquals("DT14H7M9.045S", CMStringHelper.format(d, "'DT'h'H'm'M's.SSS'S'"));
	}

	@Test
	public void parseDateTimeReadsTheTSeparatorAndMilliseconds() {
		assertEquals(localDate(2024, 3, 5, 14, 7, 9, 45), CMStringHelper.parseDateTime("2024-03-05T14:07:09.045"));
		// A one-digit seconds field is accepted.
		assertEquals(localDate(2010, 1, 1, 0, 0, 0, 0), CMStringHelper.parseDateTime("2010-01-01 00:00:0.000"));
		assertEquals(localDate(2010, 1, 1, 23, 59, 59, 999), CMStringHelper.parseDateTime("2010-01-01 23:59:59.999"));
		// A time alone falls on 1970-01-01 local time, and ".5" means 500 ms.
		assertEquals(localDate(1970, 1, 1, 1, 2, 3, 500), CMStringHelper.parseTime("01:02:03.5"));
	}

	@Test
	public void integerLiteralsReadBackWhatTheFormattersWrite() {
		// Hex is read as 32 bits, so eight F digits give -1.
		assertEquals(-1, CMStringHelper.parseIntegerLiteral("0xFFFFFFFF"));
		assertEquals(-1, CMStringHelper.parseIntegerLiteral(CMStringHelper.formatColor(-1)));
		assertEquals(0x00FF0010, CMStringHelper.parseIntegerLiteral(CMStringHelper.formatColor(0x00FF0010)));
		assertEquals(-1234, CMStringHelper.parseIntegerLiteral(CMStringHelper.formatHexLiteral(-1234)));
		assertEquals(-12, CMStringHelper.parseIntegerLiteral("-12"));
		// More than 32 bits is rejected.
		assertThrows(NumberFormatException.class, () -> CMStringHelper.parseIntegerLiteral("0x1FFFFFFFF"));
		// A sign after 0x is rejected.
		assertThrows(NumberFormatException.class, () -> CMStringHelper.parseIntegerLiteral("0x-1"));
	}
}
