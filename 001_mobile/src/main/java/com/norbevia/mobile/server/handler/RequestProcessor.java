/*
 * Abstract base for resource-style request processors. It holds six collaborators given once at
 * construction and exposes them to subclasses through final getters. service() logs the call and
 * routes a method name to one of four abstract operations that subclasses implement. get receives
 * the argument map, post and put receive the request body, and delete receives only the path. Any
 * other method name fails with CMException 1152.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.handler.admin.XMLRenderer;
import com.norbevia.mobile.vm.VM;

import java.util.Arrays;
import java.util.Map;

public abstract class RequestProcessor
{
    private static final Class CLASS = RequestProcessor.class;

    /**
     * All six references are final and set only in the constructor, which does not check them for
     * null.
     */
    private final IConfiguration configuration;
    private final IMobileDatabase database;
    private final IInputStreamFactory inFact;
    private final IC8Configuration c8Configuration;
    private final IPersistenceStore tmpStore;
    private final XMLRenderer renderer;

    /**
     * The renderer comes first in the argument list, unlike the field order, so callers must pass
     * arguments in this order.
     */
    public RequestProcessor(XMLRenderer renderer, IConfiguration configuration, IMobileDatabase database,
            IInputStreamFactory inFact, IC8Configuration c8Configuration, IPersistenceStore tmpStore)
    {
        this.configuration = configuration;
        this.database = database;
        this.inFact = inFact;
        this.c8Configuration = c8Configuration;
        this.tmpStore = tmpStore;
        this.renderer = renderer;
    }

    protected final IConfiguration getConfiguration()
    {
        return configuration;
    }

    protected final XMLRenderer getRenderer()
    {
        return renderer;
    }

    protected final IMobileDatabase getDatabase()
    {
        return database;
    }

    protected final IInputStreamFactory getInFact()
    {
        return inFact;
    }

    protected final IC8Configuration getC8Configuration()
    {
        return c8Configuration;
    }

    protected final IPersistenceStore getTmpStore()
    {
        return tmpStore;
    }

    /**
     * Final, so the logging and routing stay the same for every subclass; method, path and session
     * must be non-null, since each is dereferenced before routing.
     */
    public final SCResponse service(String method, String[] path, Map args, String body, SCUserSession session,
            ISCRequest request) throws Exception
    {
        VM.log(CLASS, 0, "method: " + method + " path: " + Arrays.asList(path) + " args: " + args
                + " user: " + session.getUserName());
        // Matching is exact and case-sensitive: "GET" falls through to the unsupported-operation
        // exception.
        if (method.equals("get"))
        {
            return get(path, args, session, request);
        }
        else if (method.equals("post"))
        {
            return post(path, body, session, request);
        }
        else if (method.equals("put"))
        {
            return put(path, body, session, request);
        }
        else if (method.equals("delete"))
        {
            return delete(path, session, request);
        }
        else
        {
            // Error code 1152 carries the rejected method name as its single argument.
            throw new CMException(1152, new String[] { method }, "Unsupported operation: "
                    + method);
        }
    }

    /**
     * Only get receives the query arguments; the body is not passed.
     */
    protected abstract SCResponse get(String[] path, Map args, SCUserSession session, ISCRequest request)
            throws Exception;

    protected abstract SCResponse post(String[] path, String body, SCUserSession session, ISCRequest request)
            throws Exception;

    protected abstract SCResponse put(String[] path, String body, SCUserSession session, ISCRequest request)
            throws Exception;

    /**
     * delete receives neither arguments nor body, only the path.
     */
    protected abstract SCResponse delete(String[] path, SCUserSession session, ISCRequest request) throws Exception;
}
