/*
 * Runs an HTTP GET that never sends cookie headers, and that another thread can cancel by closing
 * the connection the request is running on.
 */
package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.task.ICancellable;

import java.io.IOException;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.GetMethod;

public class SEGetMethod extends GetMethod implements ICancellable {

    private volatile HttpConnection connection;

    public SEGetMethod() {
        super();
    }

    public SEGetMethod(String uri) {
        super(uri);
    }

    protected void addCookieRequestHeader(HttpState state, HttpConnection conn) throws IOException, HttpException {
        // Cookies are not added to the request
    }

    @Override
    public int execute(HttpState state, HttpConnection connection) throws HttpException, IOException {
        try {
            this.connection = connection;
            return super.execute(state, connection);
        } finally {
            this.connection = null;
        }
    }

    /**
     * The volatile field is read once into a local, so a concurrent clear in execute's finally
     * block cannot make it null between the check and close; between requests cancel does nothing.
     */
    public void cancel() {
        HttpConnection test = this.connection;
        if (test != null) {
            test.close();
        }
    }

}
