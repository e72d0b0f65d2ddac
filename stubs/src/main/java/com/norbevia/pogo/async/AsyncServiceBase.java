// Stand-in for the dispatcher SDK class com.norbevia.pogo.async.AsyncServiceBase: base of an asynchronous service; keeps the async threshold and the open conversations, and copies finished replies between message contexts.
package com.norbevia.pogo.async;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AsyncServiceBase implements AsyncService
{
    private static final String RESPONSE_PREFIX = "response.";

    private volatile int asyncThreshold;
    private final Map<String, AsyncContext> conversations = new ConcurrentHashMap<String, AsyncContext>();

    public AsyncServiceBase()
    {
    }

    public int getAsyncThreshold()
    {
        return asyncThreshold;
    }

    public void setAsyncThreshold(int seconds)
    {
        asyncThreshold = seconds;
    }

    public AsyncContext startConversation(MessageContext mc)
    {
        AsyncContext ac = new AsyncContext(StringUtils.getUniqueValue(), mc);
        conversations.put(ac.getConversationID(), ac);
        return ac;
    }

    public AsyncContext getConversation(String conversationID)
    {
        return conversations.get(conversationID);
    }

    public void endConversation(String conversationID)
    {
        conversations.remove(conversationID);
    }

    /**
     * The finished reply of the conversation goes into mc.
     */
    public void replyNow(MessageContext mc, AsyncContext ac)
    {
        collectResponse(ac.getMessageContext(), mc);
    }

    /**
     * Copies the reply held in "from" (every "response.*" property, the response name and the
     * fault) into "to".
     */
    public void collectResponse(MessageContext from, MessageContext to)
    {
        for (Map.Entry<String, Object> e : from.getProperties().entrySet()) {
            if (e.getKey().startsWith(RESPONSE_PREFIX)) {
                to.setProperty(e.getKey(), e.getValue());
            }
        }
        to.setResponseName(from.getResponseName());
        to.setFault(from.getFault());
    }

    public void cancel(MessageContext mc, AsyncContext ac)
    {
        cancelImpl(mc, ac);
    }

    protected abstract void cancelImpl(MessageContext mc, AsyncContext ac);
}
