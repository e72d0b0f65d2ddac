package com.norbevia.mobile.event;

import com.norbevia.mobile.task.Callable;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.VM;

import java.lang.ref.WeakReference;

/**
 * A default implementation of the IEventManager interface. This class saves a set
 * of WeakReferences to IEventListener objects. postEvent() schedules a Callable that
 * calls all listeners with the event object.
 */
public class EventManager implements IEventManager {
    private static final Class CLASS = EventManager.class;
    /**
     * Starts with ten slots and grows by five when full; cleared slots are reused before growing.
     */
    private WeakReference[] listeners = new WeakReference[10];
    private final IThreadPool threadPool;
    private final Object lock = new Object();

    /**
     * Constructs the event manager and defines the thread pool on which
     * event listeners will be called.
     * @param threadPool The thread pool on which listeners will be called
     */
    public EventManager(final IThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    /**
     * Posts an event and other objects that are not couple with the
     * object that posted the event will be notified
     * @param event The event to be posted
     */
    public void postEvent(final IEvent event) {
        threadPool.submit(new Callable() {
            public Object call() {
                // The length is read again each pass, so a listener added during dispatch can
                // still be reached.
                for (int i = 0; i < listeners.length; i++) {
                    IEventListener listener = null;
                    synchronized (lock) {
                        if (listeners[i] == null) {
                            continue;
                        }
                        // A collected listener leaves a null slot that addEventListener can
                        // refill.
                        listener = (IEventListener) listeners[i].get();
                        if (listener == null) {
                            listeners[i] = null;
                        }
                        // The event's source is never notified of its own event.
                        if (listener == event.getSource()) {
                            listener = null;
                        }
                    }
                    // The call is made outside the lock so a listener may add listeners or post
                    // events without blocking the manager.
                    if (listener != null) {
                        try {
                            listener.onEvent(event);
                        } catch (Exception e) {
                            VM.log(CLASS, 3, e);
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Saves a reference to this listener so it can be notified when an event arrives
     * @param listener A listener that will be called when an event arrives
     */
    public void addEventListener(final IEventListener listener) {
        // Null listeners are dropped silently rather than taking a slot.
        if (listener == null) {
            return;
        }
        synchronized (lock) {
            for (int i = 0; i < listeners.length; i++) {
                if (listeners[i] == null) {
                    listeners[i] = new WeakReference(listener);
                    return;
                }
            }
            // Only reached when every slot is in use; for example ten full slots become fifteen,
            // with the new listener at index 10.
            WeakReference[] old = listeners;
            listeners = new WeakReference[listeners.length + 5];
            System.arraycopy(old, 0, listeners, 0, old.length);
            listeners[old.length] = new WeakReference(listener);
        }
    }
}
