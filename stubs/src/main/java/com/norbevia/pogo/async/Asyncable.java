// Stand-in for the dispatcher SDK interface com.norbevia.pogo.async.Asyncable: a handler that may take a request as an asynchronous conversation.
package com.norbevia.pogo.async;

import com.norbevia.pogo.pdk.MessageContext;

public interface Asyncable
{
    /**
     * The service that runs this request asynchronously, or null to handle it synchronously.
     */
    AsyncService getAsyncRequest(MessageContext mc);
}
