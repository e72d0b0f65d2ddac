/*
 * Declares the callbacks a host receives from a VMScene: showing or hiding a tooltip, an
 * invalidated rectangle, and a changed selected node.
 */
package com.norbevia.mobile.vm;

/**
 * The VMSceneHost object.
 * 
 */
public interface IVMSceneHost
{
    public void onSceneShowTooltip(VMScene scene, String tooltipString);

    public void onSceneHideTooltip(VMScene scene);

    public void onSceneInvalidateRect(VMScene scene, VMRect scrollRect);

    public void onSceneSelectionChanged(VMScene scene, Node selectedNode);
}
