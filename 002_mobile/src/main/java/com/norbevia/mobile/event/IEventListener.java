package com.norbevia.mobile.event;

/**
 * A listener that is called when an object fires an IEventManager.postEvent.
 * A listener is not notified of events whose source is the listener itself.
 */
public interface IEventListener {
    /**
     * Called when an event is posted on some IEventManager this listener is
     * registered on. The event has to come from an object other than the listener.
     * Otherwise, nothing is done.
     * @param aEvent The event containing the information that was fired.
     */
    void onEvent(IEvent aEvent);
}
