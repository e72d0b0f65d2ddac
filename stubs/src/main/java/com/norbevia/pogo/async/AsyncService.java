// Stand-in for the dispatcher SDK interface com.norbevia.pogo.async.AsyncService: the calls a dispatcher makes on a service during an asynchronous conversation.
package com.norbevia.pogo.async;

import com.norbevia.pogo.pdk.MessageContext;

public interface AsyncService
{
    /**
     * Seconds the dispatcher waits for the work before answering "working".
     */
    int getAsyncThreshold();

    /**
     * Opens a conversation for the request in mc and keeps it until endConversation.
     */
    AsyncContext startConversation(MessageContext mc);

    /**
     * The open conversation with that id, or null.
     */
    AsyncContext getConversation(String conversationID);

    void endConversation(String conversationID);

    /**
     * Does the work of the conversation; runs on a thread of its own.
     */
    void invoke(AsyncContext ac);

    /**
     * Fills mc with the reply given while the work has not finished within the threshold.
     */
    void workingImpl(MessageContext mc, AsyncContext ac);

    /**
     * Fills mc (a wait request) with the reply given while the work is still running.
     */
    void stillWorkingImpl(MessageContext mc, AsyncContext ac);

    /**
     * Fills mc (a wait request) with the finished reply.
     */
    void responseReadyImpl(MessageContext mc, AsyncContext ac);

    /**
     * Fills mc with the finished reply when the work ended within the threshold.
     */
    void replyNow(MessageContext mc, AsyncContext ac);

    void getOutputImpl(MessageContext mc, AsyncContext ac);

    void releaseImpl(MessageContext mc);

    void cancel(MessageContext mc, AsyncContext ac);

    void abandonImpl(AsyncContext ac);
}
