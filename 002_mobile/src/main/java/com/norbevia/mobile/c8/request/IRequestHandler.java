package com.norbevia.mobile.c8.request;

import com.norbevia.mobile.common.CMException;
import com.norbevia.pogo.pdk.MessageContext;

/**
 * This interface represents the requirements for a request handler.
 * 
 */
public interface IRequestHandler {
    /**
     * Decides if it is able to handle the specific request and if it has the
     * necessary information for the content to handle it properly
     * 
     * @param context
     *            The context of the incoming message.
     * @return true if we support that request and are ready to handle it. False
     *         otherwise.
     */
    public boolean handle(MessageContext context) throws CMException;
}
