/*
 * Loads the drill up/down context string and widget id for the node selected in a VMScene and
 * holds them for the getters. If the load throws CMException, the failure is logged and the fields
 * become null and -1. Any other exception from the load propagates out of the constructor. The
 * selected node is passed on even when it is null.
 */
package com.norbevia.mobile.vm;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.DrillUpDownState;

public class VMDrillUpDownHelper {
    
    private static Class CLASS = VMDrillUpDownHelper.class;
    
    private VMScene scene;
    private String context;
    private int widgetId;
    
    public VMDrillUpDownHelper( VMScene scene ) {
        super();
        this.scene = scene;
        
        Node sn = scene.getSelection().getSelectedNode();
        
        try {
            DrillUpDownState state = scene.loadDrillUpDownContext(sn);
            this.context = state.getDrillUpDownContext();
            this.widgetId = state.getDrillUpDownWidget();
        }
        catch( CMException ex ) {
            VM.log( CLASS, VM.SEVERITY_ERROR, "no drillup/down context loaded", ex );
            this.context = null;
            this.widgetId = -1;
        }
                
    }


    public String getContext() {
        return this.context;
    }
    
    public int getWidgetID() {
        return this.widgetId;
    }
}
