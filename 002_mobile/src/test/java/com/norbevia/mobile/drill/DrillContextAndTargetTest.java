package com.norbevia.mobile.drill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DrillContextAndTargetTest {

	@Test
	void queryStringKeepsValuesWithAmpersandsAndSpacesWhole() {
		DrillContextAndTarget drill = new DrillContextAndTarget();
		drill.getContext().addParameter("pRegion", "North & South");
		drill.getContext().addParameter("pYear", "2024");

		assertEquals("p_pRegion=North+%26+South&p_pYear=2024", drill.toQueryString());
	}
}
