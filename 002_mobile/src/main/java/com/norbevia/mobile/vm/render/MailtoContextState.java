/*
 * Gathers mailto details found during execution, with one entry open at a time. mailtoBegin opens
 * an entry, the setters fill it, and mailtoEnd appends it to the list. Setters called while no
 * entry is open are ignored.
 */
package com.norbevia.mobile.vm.render;

import com.norbevia.mobile.html.HTMailInfo;
import com.norbevia.mobile.vm.IVMReader;

import java.util.Vector;

/**
 *  Collects the mailto contexts met while executing the program.
 */
public class MailtoContextState extends State
{


	private HTMailInfo mailtoContext;
	
	private Vector mailtoContextList = new Vector();
	
	
	
	
	public MailtoContextState( IVMReader reader )
	{
		super( 8, reader );
	}
	
	
	public void mailtoBegin()
	{
		// A second begin before an end discards the unfinished entry.
		mailtoContext = new HTMailInfo();	
	}
	
	
	public void mailtoEnd()
	{
		// An end without a matching begin adds nothing.
		if( mailtoContext != null )	mailtoContextList.addElement( mailtoContext );
		mailtoContext = null;	
	}
	

	public void setMailto( String to )
	{
		if( mailtoContext != null )	mailtoContext.setMailTo( to );
	}	
	
	
	public void setBccto( String bcc )
	{
		if( mailtoContext != null )	mailtoContext.setBccTo( bcc );
	}
	
	
	public void setCCto( String cc )
	{
		if( mailtoContext != null )	mailtoContext.setCcTo( cc );
	}


	public void setSubjectBody( String subject, String body )
	{
		// Subject and body are always set together from one instruction.
		if( mailtoContext != null )
		{
			mailtoContext.setSubject( subject );
			mailtoContext.setBody( body );
		}
	}

		
	public Vector getMailtoContexts()
	{
		// Returns the same Vector this state appends to, not a copy.
		return mailtoContextList;
	}


}
