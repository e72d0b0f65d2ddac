package com.norbevia.mobile.vm;

/**
 * Interface for handling key events in the VM. 
 * 
 * We can have platforms send raw key-state messages to the VM from UI events 
 * and have the interface handle the translation internally.
 * 
 * 
 */
public interface IKeyHandler
{
    /** 
     * Send press on a key
     * 
     * @param keyEvent the key code
     * @param modifiers the key modifiers
     * @return true if the key was handled by the VM, false otherwise.
     */
	public boolean sendKey(int keyEvent, int modifiers);
}
