package com.norbevia.mobile.event;

/**
 * This class manages events for a given app context. This way, if an object throws
 * events other objects don't care, they aren't coupled. 
 */
public interface IEventManager {
    /**
     * Posts an event and other objects that are not couple with the
     * object that posted the event will be notified
     * @param aEvent The event to be posted
     */
    void postEvent(IEvent aEvent);

    /**
     * Saves a reference to this listener so it can be notified when an event arrives
     * @param aListener A listener that will be called when an event arrives
     */
    void addEventListener(IEventListener aListener);

    //---------------------------------------------------------------------------------------------
    
    /**
     * An IEventManager NULL implementation so it can be used when needed. It
     * basically does nothing.
     */
    public static final IEventManager NULL = new IEventManager() {
        // Events posted here reach no one.
        public void postEvent(IEvent aEvent) {}

        // Listeners are not kept, so nothing is ever notified.
        public void addEventListener(IEventListener aListener) {}
    };
}
