package com.norbevia.mobile.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URLEncoder;

import org.junit.jupiter.api.Test;

public class CMUrlHelperTest {

	@Test
	public void escapeCharacterEncodingRoundTripsAndKeepsCookieSeparatorsOut() {
		// The value contains the escape character itself and a non-ASCII letter, so both must
		// survive the round trip.
		String value = "a b*c%d|e=f\"g+h/\u00e9";
		String encoded = CMUrlHelper.encodeUrl(value, '*');
		for (char forbidden : new char[] { '%', '|', '=', '"', ' ' })
			assertFalse(encoded.indexOf(forbidden) >= 0, encoded);
		assertEquals(value, CMUrlHelper.decodeUrl(encoded, '*'));
		// An escape followed by a single hex digit is too short and throws.
		assertThrows(StringIndexOutOfBoundsException.class, () -> CMUrlHelper.decodeUrl("ab*4", '*'));
	}

	@Test
	public void percentEncodingMatchesFormEncoding() throws Exception {
		String value = "x=1&y=a b*\u00e9";
		// Same output as URLEncoder with UTF-8: a space becomes '+' and '*' stays unescaped.
		assertEquals(URLEncoder.encode(value, "UTF-8"), CMUrlHelper.encodeUrl(value));
		assertEquals(value, CMUrlHelper.decodeUrl(CMUrlHelper.encodeUrl(value)));
	}
}
