// Stand-in for the dispatcher SDK interface com.norbevia.pogo.http.httpclient.MsgBodyGenerator: writes the body of a request sent through a ServerConnection.
package com.norbevia.pogo.http.httpclient;

import java.io.IOException;
import java.io.OutputStream;

public interface MsgBodyGenerator
{
    void writeBody(OutputStream os) throws IOException;

    /**
     * Whether writeBody may be called again, e.g. to resend after a failed attempt.
     */
    boolean rewind();
}
