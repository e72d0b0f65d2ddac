package com.norbevia.mobile.vm;

/**
 * Interface for handling mouse events in the VM.
 * 
 * We can have platforms send raw mouse-state messages to the VM from UI events
 * and have the interface handle the translation internally.
 * 
 * 
 */
public interface IMouseHandler
{
    /**
     * Sends mouse pointer data to the VM.
     * 
     * @param fInputType
     *            the input action type
     * @param _x
     *            x-coordinate
     * @param _y
     *            y-coordinate
     */
    public void sendMouse(int fInputType, int _x, int _y);
}
