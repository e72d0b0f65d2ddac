// Stand-in for the dispatcher SDK class com.norbevia.pogo.async.AsyncContext: one asynchronous conversation, with its id, the message context of the original request and an object the service attaches.
package com.norbevia.pogo.async;

import com.norbevia.pogo.pdk.MessageContext;

public class AsyncContext
{
    private final String conversationID;
    private final MessageContext messageContext;
    private Object contextObj;

    public AsyncContext(String conversationID, MessageContext messageContext)
    {
        this.conversationID = conversationID;
        this.messageContext = messageContext;
    }

    public String getConversationID()
    {
        return conversationID;
    }

    public MessageContext getMessageContext()
    {
        return messageContext;
    }

    public synchronized Object getContextObj()
    {
        return contextObj;
    }

    public synchronized void setContextObj(Object contextObj)
    {
        this.contextObj = contextObj;
    }
}
