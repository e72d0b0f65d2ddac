/*
 * Holds the drill up/down context string and widget id set during execution, under state type 9.
 */
package com.norbevia.mobile.vm.render;

import com.norbevia.mobile.vm.IVMReader;

public class DrillUpDownState extends State
{
	private String drillUpDownContext;
	private int drillUpDownWidget;


	public DrillUpDownState( IVMReader reader )
	{
		super( 9, reader );

		// -1 means no widget has been set; the context stays null until it is set.
		this.drillUpDownWidget = -1;
	}

	public String getDrillUpDownContext()
	{
		return drillUpDownContext;
	}

	public void setDrillUpDownContext( String drillUpDownContext )
	{
		this.drillUpDownContext = drillUpDownContext;
	}

	public int getDrillUpDownWidget()
	{
		return drillUpDownWidget;
	}

	public void setDrillUpDownWidget( int drillUpDownWidget )
	{
		this.drillUpDownWidget = drillUpDownWidget;
	}


}
