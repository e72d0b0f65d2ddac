/*
 * Gathers drill contexts found during execution, with one context open at a time.
 * drillContextBegin opens a context, the setters fill it, and drillContextEnd appends it to the
 * list. Setters called while no context is open are ignored.
 */
package com.norbevia.mobile.vm.render;

import com.norbevia.mobile.drill.DrillContext;
import com.norbevia.mobile.vm.IVMReader;

import java.util.Vector;

/**
 *  Collects the drill contexts met while executing the program.
 */
public class DrillContextState extends State
{


	private DrillContext drillContext;
	
	private Vector drillContextList = new Vector();
	
	
	
	
	public DrillContextState( IVMReader reader )
	{
		super( 6, reader );
	}
	
	
	public void drillContextBegin()
	{
		// A second begin before an end discards the unfinished context.
		drillContext = new DrillContext();	
	}
	
	
	public void drillContextEnd()
	{
		// An end without a matching begin adds nothing.
		if( drillContext != null )	drillContextList.addElement( drillContext );
		drillContext = null;	
	}
	

	public void setDrillIndex( int index )
	{
		if( drillContext != null )	drillContext.setDrillIndex( index );
	}
	
	
	public void setWidgetID( int wid )
	{
		if( drillContext != null )	drillContext.setWidgetID( wid );
	}
	
	
	public void setDrillParameter( String name, String value )
	{
		if( drillContext != null )	drillContext.addParameter( name, value );
	}
	
	
	public void setDrillParameterMun( String mun )
	{
		if( drillContext != null )	drillContext.setParameterMun( mun );
	}
	
	
	public Vector getDrillContexts()
	{
		// Returns the same Vector this state appends to, not a copy.
		return drillContextList;
	}


}
