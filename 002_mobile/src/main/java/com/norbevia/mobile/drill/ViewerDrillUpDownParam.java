package com.norbevia.mobile.drill;

import java.net.URLDecoder;

/**
 * Viewer drill up or down; widget and page are always 0 in the fingerprint, and getWidgetId
 * returns -1.
 */
public class ViewerDrillUpDownParam implements IDrillUpDownParam {

	private String srcCMPath;
	private String mobSrcId;
	private String direction;          //drill up or drill down directrion
	private String drillParams;
	
	public ViewerDrillUpDownParam(String cmPath,String mobSrcId, String direction, String drillParams) {
		srcCMPath = cmPath;
		this.mobSrcId = mobSrcId;
		this.direction = direction;
		this.drillParams  = drillParams;
	}

	@Override
	public String toFingerPrint() {
		
		 /**
		   * The ctx parameter may arrive still URL-encoded (it then starts with "%").
		   * It is decoded here so that the fingerprint carries the real drill context.
		   */
		if(drillParams.startsWith("%")){ //$NON-NLS-1$
			
			// The field is overwritten, so later calls see the decoded value and do not decode it
			// twice. This uses the single-argument decode, which takes the platform default
			// charset.
			drillParams = URLDecoder.decode(drillParams);
			
		}
		
		// mob_srcid is included only when it is non-empty, so its presence changes the fingerprint
		// shape.
		if(mobSrcId != null && mobSrcId.length()>0){
			return
				"src="                //$NON-NLS-1$
				+ srcCMPath
				+ ";mob_srcid="  			  //$NON-NLS-1$
				+ mobSrcId 
		        + ";DRILL"             //$NON-NLS-1$
		        + direction.toUpperCase()
		        
		        + ";ctx="              //$NON-NLS-1$
		        + drillParams
		        + ";wid=0"             //$NON-NLS-1$
		        + ";pid=0";            //$NON-NLS-1$
		}
		
			return
			"src="                  //$NON-NLS-1$
			  + srcCMPath
			  + ";DRILL"             //$NON-NLS-1$
			  + direction.toUpperCase()
			  
			  + ";ctx="              //$NON-NLS-1$
			  + drillParams
			  + ";wid=0"             //$NON-NLS-1$
			  + ";pid=0";            //$NON-NLS-1$
		
	}

	@Override
	public String getDirection() {
		return direction;
	}

	@Override
	public String getDrillContext() {
		return null;
	}

	@Override
	public int getWidgetId() {
		return -1;
	}
	
	public String getMobSrcId() {
		return mobSrcId;
	}

}
