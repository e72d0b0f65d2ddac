package com.norbevia.mobile.event;

/**
 * An execution event object that needs to be done by the application but not
 * necessarily immediately. The event system is used to modularize application
 * behaviour and to avoid binding parts of the UI that have nothing to do with
 * each other.
 * 
 * The integer codes in the IEvent field are used to describe what happened
 * (i.e. "something has been downloaded", "something has been deleted", etc).
 * The source and argument fields are used to add more information about the
 * event like the object that has fired the event and an object containing
 * more information.
 */
public interface IEvent {
    /**
     * A constant used when the event code is actually null
     */
    int CODE_NULL = 0;

    /**
     * This event is fired when the font of the report changes.
     */
    int CODE_FONT_CHANGE = CODE_NULL + 1;

    /**
     * This event is fired when the page of the report changes
     */
    int CODE_PAGE_CHANGE = CODE_FONT_CHANGE + 1;

    /**
     * This event is fired when the Inbox() has finished loading all items it
     * should be loading.
     */
    int CODE_INBOX_LOADED = CODE_PAGE_CHANGE + 1;

    /**
     * This event is fired when a search is finished and results are available
     */
    int CODE_SEARCH_DONE = CODE_INBOX_LOADED + 1;

    /**
     * This event is fired when the synchronizing state of the app changes
     * (between running or not)
     */
    int CODE_SYNCHRONIZING_STATE_CHANGED = CODE_SEARCH_DONE + 1;

    /**
     * This event is fired when an object is connected or disconnected from the
     * server.
     */
    int CODE_CONNECTION_STATE_CHANGED = CODE_SYNCHRONIZING_STATE_CHANGED + 1;

    /**
     * This event is fired when the Inbox View status changes. This usually
     * means that the current Inbox View has changed, or that the current Inbox
     * View has been edited.
     */
    int CODE_INBOX_VIEW_CHANGED = CODE_CONNECTION_STATE_CHANGED + 1;

    /**
     * This event is fired when the settings have been changed.
     */
    int CODE_SETTINGS_CHANGED = CODE_INBOX_VIEW_CHANGED + 1;

    /**
     * This event is fired when a UI context is unregistered. It doesn't mean
     * that the context has been removed.
     */
    int CONTEXT_UNREGISTERED = CODE_SETTINGS_CHANGED + 1;

    /**
     * This event is fired when the state of an authentication changes.
     */
    int CODE_AUTHENTICATION_STATE_CHANGED = CONTEXT_UNREGISTERED + 1;

    /**
     * This event is fired when some options for an item change. Mostly used so that
     * the Options window knows it must be updated.
     */
    int CODE_OPTIONS_CHANGED = CODE_AUTHENTICATION_STATE_CHANGED + 1;

    /**
     * This event is fired when a repaint of the Inbox is needed
     */
    int CODE_INBOX_NEEDS_REPAINT = CODE_OPTIONS_CHANGED + 1;

    /**
     * This event is fired when a UI context is registered. It doesn't mean
     * that the context is already being displayed (it may be running in the
     * background synchronizing, for example).
     */
    int CONTEXT_REGISTERED = CODE_INBOX_NEEDS_REPAINT + 1;

    /**
     * This event is fired when details for an item have been loaded
     */
    int CODE_DETAIL = CONTEXT_REGISTERED + 1;

    /**
     * This event is fired when the first synchronization is started.
     */
    int CODE_FIRST_SYNCHRONIZATION_STARTED = CODE_DETAIL + 1;

    /**
     * This event is fired when the favourites tree has changed
     */
    int CODE_FAVOURITES_CHANGED = CODE_FIRST_SYNCHRONIZATION_STARTED + 1;

    /**
     * This event is fired when the welcome tree changes
     */
    int CODE_WELCOME_CHANGED = CODE_FAVOURITES_CHANGED + 1;
    
    /**
     * @return The object that fired the event
     */
    Object getSource();

    /**
     * @return The event code
     */
    int getCode();

    /**
     * @return An object containing more data about the event
     */
    Object getArgument();
}
