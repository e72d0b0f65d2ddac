/*
 * Checks the passport in an envelope by running a content manager CAM command with a copy of the
 * envelope's header, and exposes that passport's ID.
 */
package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.CMException;
import com.norbevia.pogo.pdk.BIBusEnvelope;

public class BiBusEnvelopeCAMQueryMachine {
	private static final Class CLASS = BiBusEnvelopeCAMQueryMachine.class;
	
	private final BIBusEnvelope biBusEnvelope;
	
	
	public BiBusEnvelopeCAMQueryMachine(BIBusEnvelope biBusEnvelope) {
		this.biBusEnvelope = biBusEnvelope;
	}
	
	
	
	public void validateCAMPassport() throws CMException
	{
		
		C8ContentManagerCAMCommand cmqc = new C8ContentManagerCAMCommand();
		cmqc.setBIBusHeader(biBusEnvelope.getBIBusHeader().createCopy());

		
		// Any CMException thrown by the bridge propagates to the caller.
		ContentManagerBridge.getInstance().executeCommand(cmqc);
	}
	
	public String getPassport() {
		
		String passport =	biBusEnvelope.getPassport().getId();
		return passport;
	}

}
