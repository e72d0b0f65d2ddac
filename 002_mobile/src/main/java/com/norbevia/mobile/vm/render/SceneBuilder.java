/*
 * Builds a scene's node tree by running its program, lays that tree out, and makes focus scenes
 * from the current selection. buildScene runs the program between the given addresses with a
 * BuildState under the scene lock, checks that every push was popped back to the root, and then
 * calls layoutScene. layoutScene runs a sizing pass and a layout pass, each with a fresh
 * RenderState on a VMNullPainter, followed by layout2 and onLayoutEnd. It takes the scene lock
 * only for the last step, which sets the canvas size and restores the selection. buildFocusScene
 * builds a new scene from the selected node's focus tree and lays it out the same way.
 */
package com.norbevia.mobile.vm.render;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.MobileServiceProxy;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.IVMPainter;
import com.norbevia.mobile.vm.IVMSceneHost;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMNullPainter;
import com.norbevia.mobile.vm.VMScene;

public class SceneBuilder
{
    private static final Class CLASS = SceneBuilder.class;

    private VMScene scene;
    
    
    public SceneBuilder(VMScene scene)
    {
        this.scene = scene;
    }


    /**
     * The scene lock is held for the whole program run and released before layout. Layout then
     * runs at the viewport width, unzoomed (level 100, scale 1), with no mobile service.
     */
    public void buildScene(int startAddress, int endAddress, int endInstruction, IVMPainter painter, ITaskMonitor taskMonitor) throws CMException
    {
        BuildState state = null;
        synchronized (scene.getLock())
        {
            try
            {
                VM.log(CLASS, 1, "build begin");
                long startTime = System.currentTimeMillis();
                
                state = new BuildState(scene.getRender().reader, startAddress);
                
                // The root is pushed before the program runs, so the program's pushes nest under
                // it and the single pop below closes it.
                state.pushBuildNode(scene.getRootNode(), true);
                
                Executive.executeProgram(state, startAddress, endAddress, endInstruction);
                
                // Any unmatched push leaves another node current, which fails the build with
                // CMException 1202 before the root is popped.
                if (state.getCurrentNode() != scene.getRootNode())
                {
                    throw new CMException(1202, "badly nested scene objects");
                }
                
                state.popCurrentNode(0);

                scene.getSelection().buildSelectableNodes();
                
                long stopTime = System.currentTimeMillis();
                VM.log(CLASS, 1, "build end in " + Long.toString(stopTime - startTime) + "ms");
            }
            finally
            {
                // The state is disposed even on failure; it is null only when the BuildState
                // constructor itself failed.
                if (null != state) state.dispose();
            }
        }
        
        layoutScene(painter, scene.getViewport().getViewportWidth(), 100, 1d, null, 0, taskMonitor, false);
    }


    /**
     * Each stage checks taskMonitor, which throws when the task is cancelled. A cancelled layout
     * can stop partway through the tree, and the finally block still disposes the state and the
     * null painter.
     */
    public void layoutScene(IVMPainter painter, int pageWidth, int zoomLevel, double zoomScale, MobileServiceProxy mobileService, int tileSize, ITaskMonitor taskMonitor, boolean layoutToViewport) throws CMException
    {
        VMNullPainter nullPainter = null;
        RenderState state = null;
        int cx, cy;
        
        boolean isZoomed = (zoomLevel != 100); //RenderState doesn't have been constructed yet --> cant call isZoomed()
        
        try
        {
            VM.log(CLASS, 1, "layout begin");
            long startTime = System.currentTimeMillis();
            scene.getRootNode().resetLayout();
            taskMonitor.throwIfCancelled();
            
            // RenderState calls setFont, isSupportedTextScale and measureString on this wrapper
            // while sizing the sample text.
            nullPainter = new VMNullPainter(painter);
            
            // size all objects
            //
            state = new RenderState(1, scene.getRender().reader, nullPainter, null, pageWidth, scene.getViewport().getViewportWidth(), zoomLevel, zoomScale, mobileService, tileSize, layoutToViewport, scene.getUnzoomedSampleTextSize());
            // The sample width is stored on the scene only once, from a layout not bound to the
            // viewport. Later RenderStates scale that stored value when the painter cannot measure
            // at their zoom scale.
            if (!layoutToViewport && scene.getUnzoomedSampleTextSize() == -1) 
            {
                scene.setUnzoomedSampleTextSize(state.getSampleTextSize());
            }
            
            scene.getRootNode().size(state);
            taskMonitor.throwIfCancelled();
            
            // perform layout
            //
            state.dispose();
            state = null;
            state = new RenderState(2, scene.getRender().reader, nullPainter, null, pageWidth, scene.getViewport().getViewportWidth(), zoomLevel, zoomScale, mobileService, tileSize, layoutToViewport, scene.getUnzoomedSampleTextSize());
            scene.getRootNode().layout(state, 0, 0);
            taskMonitor.throwIfCancelled();

            // The zoomed style is applied after the first layout pass and before layout2.
            if (isZoomed) scene.setStyle(VMScene.STYLE_ZOOMED);
            else scene.clearStyle(VMScene.STYLE_ZOOMED);

            scene.getRootNode().layout2(state, 0, 0);
            taskMonitor.throwIfCancelled();

            // finish laying out the render tree, size the canvas to fit the
            // root frame, and refresh the selection
            //
            synchronized(scene.getLock())
            {
                // Only this last step runs under the scene lock. The canvas takes the root's
                // laid-out size, and the selection is re-sorted and reapplied after layout.
                scene.getRootNode().onLayoutEnd(state);
                taskMonitor.throwIfCancelled();
                cx = scene.getRootNode().getRect().cx;
                cy = scene.getRootNode().getRect().cy;
                scene.getViewport().setCanvasSize(cx, cy);
        
                scene.getSelection().sortSelectableNodes();
                scene.getSelection().reselect();

                // When a zoomer exists, it records the level, scale and page width that this
                // layout used.
                if (scene.getSceneZoomer() != null) 
                {
                    scene.getSceneZoomer().setPaintLevel(zoomLevel);
                    scene.getSceneZoomer().setPaintScale(zoomScale);
                    scene.getSceneZoomer().setPaintPageWidth(pageWidth);
                }
            }
            
            long stopTime = System.currentTimeMillis();
            VM.log(CLASS, 1, "layout end in " + Long.toString(stopTime - startTime) + "ms");

            // The tree dump reads the layout state, which the finally block disposes only after
            // it.
            if (VM.wouldLog(CLASS, 0))
            {
                VM.log(CLASS, 0, "tree after layout:");
                scene.getRootNode().logTree("", state);
            }
        }
        finally
        {
            if (null != state) state.dispose();
            if (null != nullPainter) nullPainter.dispose();
        }
    }
    
    
    /**
     * Returns null when nothing is selected or the focus tree cannot be built. Otherwise it
     * returns a new focus scene that is already laid out at cxViewport and has a selection made.
     */
    public VMScene buildFocusScene(String scenePath, int focus, int cxViewport, int cyViewport, IVMPainter painter, IVMSceneHost host, ITaskMonitor taskMonitor) throws CMException
    {
        synchronized(scene.getLock())
        {
            Node selectedNode = scene.getSelection().getSelectedNode();
            if (selectedNode == null)
            {
                return null;
            }
    
            VM.log(CLASS, 1, "focus begin");
            long startTime = System.currentTimeMillis();
            
            VMScene focusScene = new VMScene(scene.getRender(), scene.getPageIndex(), scenePath, VMScene.TYPE_FOCUS, cxViewport, cyViewport, host, scene.getClientApplication(),scene.getClientCache());
            // Focus 1 adds the row style and focus 2 the column style; any other value adds
            // neither.
            switch (focus)
            {
                case 1: focusScene.setStyle(VMScene.STYLE_FOCUS_ROW); break;
                case 2: focusScene.setStyle(VMScene.STYLE_FOCUS_COLUMN); break;
            }
                
            VMScene.Hints hints = new VMScene.Hints();
            
            // hints can receive, during tree creation, a node to select after layout; otherwise
            // the first selectable node is chosen.
            if (null == selectedNode.createFocusTree(focusScene.getRootNode(), focus, hints))
            {
                VM.log(CLASS, 2, "failed to create focus tree");
                return null;
            }
                
            focusScene.getSelection().buildSelectableNodes();

            SceneBuilder builder = new SceneBuilder(focusScene);
            // A separate builder lays out the focus scene while this scene's lock is still held.
            builder.layoutScene(painter, cxViewport, 100, 1d, null, 0, taskMonitor, false);
            
            if (null != hints.selected)
            {
                focusScene.getSelection().select(hints.selected);
            }
            else
            {
                focusScene.getSelection().selectFirst(1, 0);
            }
            
            long stopTime = System.currentTimeMillis();
            VM.log(CLASS, 1, "focus end in " + Long.toString(stopTime - startTime) + "ms");
            
            if (VM.wouldLog(CLASS, 0))
            {
                VM.log(CLASS, 0, "focus tree:");
                // The focus tree is logged with a null state, unlike the tree dump after layout.
                focusScene.getRootNode().logTree("", null);
            }
            return focusScene;
        }
    }


}
