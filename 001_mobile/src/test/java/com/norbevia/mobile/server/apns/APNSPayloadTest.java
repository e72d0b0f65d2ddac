/*
 * Checks that autoTruncateText brings an oversized alert under the payload limit while keeping a
 * prefix of the text and leaving the sound untouched.
 */
package com.norbevia.mobile.server.apns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class APNSPayloadTest {

	@Test
	public void plainAlertIsCutWithoutBreakingCharacters() {
		StringBuilder text = new StringBuilder();
		// Each round adds one surrogate pair, which is 4 UTF-8 bytes, one 2-byte letter and a
		// quote that JSON escapes to 2 bytes, so 100 rounds give about 800 bytes.
		for (int i = 0; i < 100; i++)
			text.append("\uD83D\uDCC8\u00fc\"");
		APNSPayload payload = new APNSPayload();
		payload.setAlert(text.toString());
		payload.setSound("default");
		assertTrue(payload.hasExceededMaxPayloadSize());

		payload.autoTruncateText();

		assertFalse(payload.hasExceededMaxPayloadSize());
		String json = new String(payload.toBytes(), StandardCharsets.UTF_8);
		String alert = new JSONObject(json).getJSONObject("aps").getString("alert");
		assertTrue(alert.length() > 0 && text.toString().startsWith(alert), alert);
		// A high surrogate at the end would mean a pair had been split by the cut.
		assertFalse(Character.isHighSurrogate(alert.charAt(alert.length() - 1)), alert);
		assertEquals("default", new JSONObject(json).getJSONObject("aps").getString("sound"));
	}
}
