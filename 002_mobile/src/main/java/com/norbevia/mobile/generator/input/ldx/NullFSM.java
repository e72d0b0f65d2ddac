/*
 * Does nothing with any event or on reset, and is shared through one lazily created instance that
 * every call returns.
 */
package com.norbevia.mobile.generator.input.ldx;

public class NullFSM implements LdxHandler.FilterFSM
{
	private static NullFSM m_Singleton = null;
	
	public void reset(){}
	
	public static NullFSM getNullFsmRef()
	{
		if (m_Singleton == null)
		{
			m_Singleton = new NullFSM();
		}
		return m_Singleton;
	}
	
	public void processEvent( int theEvent)
	{	
	}

}
