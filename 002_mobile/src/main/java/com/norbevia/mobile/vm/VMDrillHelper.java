/*
 * Prepares drill-through data for the node currently selected in a VMScene before handing off to
 * DrillHelper. The constructor takes the drill contexts from the selected node and loads the drill
 * targets from the scene. A failure to load targets is logged and replaced with an empty list, so
 * construction still succeeds. The scene passed in must not be null, because it is dereferenced
 * straight away.
 */
package com.norbevia.mobile.vm;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.drill.DrillHelper;

import java.util.Vector;

public class VMDrillHelper extends DrillHelper {
    
    private static Class CLASS = VMDrillHelper.class;
    
    private VMScene scene;
    
    public VMDrillHelper( VMScene scene ) {
        super();
        this.scene = scene;
        
        Node sn = scene.getSelection().getSelectedNode();
        // contexts stays an empty Vector unless a node is selected and that node carries the
        // drill-through style.
        this.contexts = new Vector<>();
        // 262144: drill-through style bit
        if( sn!=null && sn.checkStyle(Node.STYLE_DRILL_THROUGH))
            this.contexts = sn.getDrillContext(scene);
        
        try {
            this.drillTargets = scene.loadDrillTargetsInfo();
        }
        catch( Exception ex ) {
            VM.log( CLASS, VM.SEVERITY_ERROR, "no drill targets loaded", ex );
            // Any exception from loading is logged, and drillTargets is set to an empty Vector
            // instead, so later calls on the targets do not see a null value.
            this.drillTargets = new Vector<>();
        }        
    }

    @Override
    public String[] getDrillTargetLabels() throws CMException {
        // Throws CMException with code 2025 when no scene is held, and otherwise returns the
        // labels computed by DrillHelper.
        if( this.scene==null )
            throw new CMException(2025,"scene is null");
        return super.getDrillTargetLabels();
    }

}
