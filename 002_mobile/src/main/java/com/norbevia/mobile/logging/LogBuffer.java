package com.norbevia.mobile.logging;

import com.norbevia.mobile.event.IEvent;
import com.norbevia.mobile.event.IEventListener;

import java.util.Stack;

/**
 * Keeps up to maxSize recent messages that the wrapped logger would log, then always delegates to
 * it.
 */
public class LogBuffer implements ILGLogger, IEventListener {
    private final ILGLogger logger;
    private IEventListener l;
    private final Stack items;
    private final int maxSize;

    /**
     * <code>logger</code> cannot be <code>null</code>
     */
    public LogBuffer(ILGLogger logger, int size) {
        this.logger = logger;
        items = new Stack();
        maxSize = size;
        if (logger instanceof IEventListener)
            l = (IEventListener) logger;
    }

    /**
     * If the wrapped logger is an event listener, it forwards all events to the
     * listener.
     * 
     * @see com.norbevia.mobile.event.IEventListener#onEvent(IEvent)
     */
    public void onEvent(IEvent event) {
        if (l != null)
            l.onEvent(event);
    }

    /**
     * Buffers the message if the wrapped logger would log it, then passes it
     * on to the wrapped logger.
     */
    public void log(Class clazz, int severity, String message, Throwable t) {
        if (wouldLog(clazz, severity)) {
            synchronized (items) {
                // When full, the oldest entry is removed before the new one is
                // pushed.
                if (items.size() == maxSize)
                    items.removeElementAt(0);
                items.push(message + (t == null ? "" : t.toString()));
            }
        }
        logger.log(clazz, severity, message, t);
    }

    public String[] getItems() {
        String[] r;
        // The copy is taken under the same lock as log so the size and elements stay consistent;
        // index 0 is the oldest entry.
        synchronized (items) {
            r = new String[items.size()];
            for (int i = 0; i < items.size(); i++)
                r[i] = (String) items.elementAt(i);
        }
        return r;
    }

    /**
     * @see ILGLogger#wouldLog(Class, int)
     */
    public boolean wouldLog(Class clazz, int severity) {
        return logger.wouldLog(clazz, severity);
    }

    /**
     * No-Op
     */
    public void dispose() {
    }
}
