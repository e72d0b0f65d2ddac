package com.norbevia.mobile.server.validation;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norbevia.mobile.common.CMException;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import org.junit.jupiter.api.Test;

public class MobileValidatorTest {

	private static BIBusEnvelope envelope(String comment) throws Exception {
		BIBusEnvelope envelope = new BIBusEnvelope();
		envelope.setEnvironmentVar("PATH_INFO", "/mobileService/notification");
		envelope.setFormField("mob_ir", "12");
		envelope.setFormField("mob_bdy", comment);
		return envelope;
	}

	@Test
	public void scriptInAParameterRejectsTheRequest() throws Exception {
		MobileValidator validator = new MobileValidator(new VerifySessionAdaptor());
		validator.validate(envelope("<comment>totals differ</comment>"));

		assertThrows(CMException.class,
				() -> validator.validate(envelope("nice <SCRIPT>alert(1)</script>")));
	}
}
