package com.norbevia.mobile.generator.input.ldx;

import java.util.HashMap;

/**
 * Watches the event stream and, when a registered token arrives, pushes itself, makes that token's
 * handler current after resetting it, and replays the token into it.
 */
public class ObserverFSM implements LdxHandler.FilterFSM {
	
	protected HashMap m_observers = new HashMap();
	protected LdxHandler m_handler = null;
	/**
	 * The default of -1 means no end token, so this handler never pops itself.
	 */
	protected int m_endToken = -1;

	public ObserverFSM(LdxHandler handler) {
		this(handler, -1);
	}

	public ObserverFSM(LdxHandler handler, int end_token) {
		this.m_handler = handler;
		m_endToken = end_token;
	}
	
	public void addObserver(int token, LdxHandler.FilterFSM fsm) {
		m_observers.put(new Integer(token), fsm);
	}
	
	public void reset() {
	}

	public void processEvent(int theEvent) {
		LdxHandler.FilterFSM new_fsm = null;
		// this parses the token for the versionID so we dont have to hard code it
		if ( theEvent == 3100)
		{
			m_handler.RecordTextNodeOn();
		}
		
		// passes the the versionId to the handler as a global var
		if (theEvent == 3101)
		{
			String versionBase = m_handler.getTextNode();
			// The recorded text is stored as the global "versionBase", and recording is not
			// switched off afterwards.
			m_handler.setGlobal("versionBase", versionBase);
		}
		
		// On its end token it pops itself first and then replays the token, so the handler below
		// sees the end.
		if (theEvent == m_endToken) {
			m_handler.popFsm();
			m_handler.injectEvent(theEvent);
		} else {
			new_fsm = (LdxHandler.FilterFSM) m_observers.get(new Integer(theEvent));
			if (new_fsm != null) {
				m_handler.injectEvent(theEvent);
				new_fsm.reset();
				// Pushing this handler before switching lets the child's pop return control here.
				m_handler.pushFsm(this);
				m_handler.SetFsm(new_fsm);
			}
		}
	}

}
