package com.norbevia.mobile.event;

import com.norbevia.mobile.vm.VM;

/**
 * The default implementation of the IEvent interface. This class just implements
 * an Event type. What it does is mostly done in the EventManager class.
 */
public class Event implements IEvent {
    private static final Class CLASS = Event.class;
    /**
     * Indexed by event code, so the order must match the IEvent constants exactly; a new code
     * needs its name appended here too.
     */
    private static final String[] EVENT_CODE_DESCRIPTIONS = new String[] {
            "CODE_NULL",
            "CODE_FONT_CHANGE",
            "CODE_PAGE_CHANGE",
            "CODE_INBOX_LOADED",
            "CODE_SEARCH_DONE",
            "CODE_SYNCHRONIZING_STATE_CHANGED",
            "CODE_CONNECTION_STATE_CHANGED",
            "CODE_INBOX_VIEW_CHANGED",
            "CODE_SETTINGS_CHANGED",
            "CONTEXT_UNREGISTERED",
            "CODE_AUTHENTICATION_STATE_CHANGED",
            "CODE_OPTIONS_CHANGED",
            "CODE_INBOX_NEEDS_REPAINT",
            "CONTEXT_REGISTERED",
            "CODE_DETAIL",
            "CODE_FIRST_SYNCHRONIZATION_STARTED",
            "CODE_FAVOURITES_CHANGED",
            "CODE_WELCOME_CHANGED"
    };

    private final Object source;
    private final int code;
    private final Object argument;

    /**
     * Constructs the event passing only its source
     * @param source The object that fired the event
     * @param code The event code
     */
    public Event(final Object source, final int code) {
        // The argument is null for events that carry no extra data.
        this(source, code, null);
    }

    /**
     * Constructs the event given its source and an argument
     * @param source The object that fired the event
     * @param code The event code
     * @param argument The argument containing more data about the event
     */
    public Event(final Object source, final int code, final Object argument) {
        // Codes past the table are still accepted but not logged; a negative code would throw
        // here.
        if (code < EVENT_CODE_DESCRIPTIONS.length) {
            VM.log(CLASS, 0, "Creating Event: " + EVENT_CODE_DESCRIPTIONS[code] + " from " + (source == null ? "" : source));
        }
        this.source = source;
        this.code = code;
        this.argument = argument;
    }

    /**
     * @return The object that fired the event
     */
    public Object getSource() {
        return source;
    }

    /**
     * @return The event code
     */
    public int getCode() {
        return code;
    }

    /**
     * @return An object containing more data about the event
     */
    public Object getArgument() {
        return argument;
    }

    /**
     * @return A human-readable short text describing this object 
     */
    public String toString() {
        // Unlike the constructor, this indexes the table without a bounds check, so an unknown
        // code throws here.
        return "(source " + (getSource() == null ? "null" : getSource().toString()) + ", desc " + EVENT_CODE_DESCRIPTIONS[getCode()] + ", code " + getCode() + (getArgument() == null ? "" : ", arg " + getArgument()) + ")";
    }
}
