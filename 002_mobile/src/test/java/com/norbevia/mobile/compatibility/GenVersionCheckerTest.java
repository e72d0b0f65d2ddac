package com.norbevia.mobile.compatibility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class GenVersionCheckerTest {

	private static String check(String platform, String clientVersion, String serverVersion) {
		CompatibilityResult result = new GenVersionChecker().checkCompatibility(platform, clientVersion, serverVersion);
		return result.getCompatibility() + " " + result.getMsgID();
	}

	@Test
	public void patchReleasesOfAnUpperBoundAreWithinItsRange() {
		assertEquals("true ", check("ANDROID", "11.2.0.1", "11.2.0.1"));
		assertEquals("true ", check("RIM", "10.2.0.3", "10.1.0.5"));
		assertEquals("false MSG_IPAD_SUPPORTED_IN_10_1", check("IOS", "11.2", "10.1.0.5"));
		assertEquals("true ", check("IOS", "11.0.0.1.0", "11.2"));
		assertEquals("unknown ", check("ANDROID", "11.3", "11.2"));
		assertEquals("unknown ", check("ANDROID", "11.2", "11.3"));
	}
}
