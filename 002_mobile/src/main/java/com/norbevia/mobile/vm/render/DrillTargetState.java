/*
 * Gathers drill targets found during execution, with one target open at a time. drillTargetBegin
 * opens a target, the setters fill it, and drillTargetEnd appends it to the list. Setters called
 * while no target is open are ignored.
 */
package com.norbevia.mobile.vm.render;

import com.norbevia.mobile.drill.DrillTargetInfo;
import com.norbevia.mobile.vm.IVMReader;

import java.util.Vector;

/**
 *  Collects the drill targets met while executing the program.
 */
public class DrillTargetState extends State
{


	private DrillTargetInfo drillTarget;
	private Vector drillTargetList = new Vector();

	
	
	
	public DrillTargetState( IVMReader reader )
	{
		super( 7, reader );
	}
	
	
	public void drillTargetBegin()
	{
		// A second begin before an end discards the unfinished target.
		drillTarget = new DrillTargetInfo();	
	}
	
	
	public void drillTargetEnd()
	{
		// An end without a matching begin adds nothing.
		if( drillTarget != null )	drillTargetList.addElement( drillTarget );
		drillTarget = null;	
	}

	
	public void setDrillTargetCMPath( String cmPath )
	{
		if( drillTarget != null )	drillTarget.setCMPath( cmPath );
	}

	
	public void setWidgetID( int wid )
	{
		if( drillTarget != null )	drillTarget.setWidgetID( wid );
	}

	
	public void setDrillTargetLabel( String label )
	{
		if( drillTarget != null )	drillTarget.setLabel( label );
	}
	
	
	public void addDrillTargetParameter( String name, String type )
	{
		if( drillTarget != null )	drillTarget.addParameter( name, type );
	}
	
	
	public void addDrillTargetSearchPath( String ObjName )
	{
		if( drillTarget != null )	drillTarget.addSearchPathObject( ObjName );
	}
	
	
	public Vector getDrillTargets()
	{
		// Returns the same Vector this state appends to, so later ends change what the caller
		// holds.
		return drillTargetList;
	}	

	
}
