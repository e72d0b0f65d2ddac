// Stand-in for the BI server's dispatcher: loads the handler chain named in the startup configuration, drives the handlers' life cycle, listens on HTTP on localhost and hands each mobile request through the chain (or an asynchronous conversation).
package com.norbevia.pogo.server;

import com.norbevia.biserver.BIServer;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.AsyncService;
import com.norbevia.pogo.async.Asyncable;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.dom4j.Element;

/**
 * The startup configuration names the chain in {@code <handlerChain>}: {@code <handler>} children
 * run in order for every request; the {@code <redispatchHandler>} runs once after them when a
 * handler asks for a redispatch (property mob_redispatch = "true"), and the chain then runs again.
 * HTTP goes to the port of the internalDispatcher URL; the Apple push and BlackBerry push listeners
 * of the BI server stand-in go to system properties pogo.apns.port (2195) and pogo.mds.port (8080).
 */
public class Dispatcher
{
    public static final String HANDLER_CHAIN = "handlerChain";
    public static final String APNS_PORT_PROPERTY = "pogo.apns.port";
    public static final String MDS_PORT_PROPERTY = "pogo.mds.port";

    private final List<BasicHandler> handlers = new ArrayList<BasicHandler>();
    private BasicHandler redispatchHandler;
    private final Map<String, Conversation> conversations = new ConcurrentHashMap<String, Conversation>();
    private HttpServer http;
    private ExecutorService executor;
    private URL url;
    private boolean stopped;

    /**
     * Loads and starts the handler chain, then serves HTTP. Throws when the configuration cannot be
     * read, a handler cannot be loaded, or a handler is not startable after start (the handlers are
     * then stopped again).
     */
    public static Dispatcher start() throws Exception
    {
        ICCLConfiguration configuration = CCLConfigurationFactory.getInstance();
        Element chain = configuration.getValueElement(HANDLER_CHAIN, false);
        if (chain == null) {
            throw new PogoException("the startup configuration names no " + HANDLER_CHAIN);
        }
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.url = new URL(configuration.getValue("internalDispatcher", false));
        dispatcher.startHandlers(chain);
        dispatcher.listen();
        return dispatcher;
    }

    /**
     * The dispatcher URL, e.g. http://localhost:9300/p2pd/servlet/dispatch.
     */
    public URL getURL()
    {
        return url;
    }

    private void startHandlers(Element chain) throws Exception
    {
        List<BasicHandler> all = new ArrayList<BasicHandler>();
        for (Iterator<?> it = chain.elementIterator(); it.hasNext();) {
            Element e = (Element) it.next();
            BasicHandler handler = (BasicHandler) Class.forName(e.getTextTrim()).getDeclaredConstructor().newInstance();
            if ("redispatchHandler".equals(e.getName())) {
                redispatchHandler = handler;
            } else {
                handlers.add(handler);
            }
            all.add(handler);
        }
        PogoEngine engine = new PogoEngine();
        for (BasicHandler handler : all) {
            handler.compose_impl(engine);
        }
        for (BasicHandler handler : all) {
            handler.initialize();
        }
        for (BasicHandler handler : all) {
            handler.configure(new Configuration());
        }
        for (BasicHandler handler : all) {
            handler.start();
        }
        for (BasicHandler handler : all) {
            if (!handler.isStartable()) {
                stopHandlers();
                throw new PogoException(handler.getClass().getName() + " is not startable");
            }
        }
    }

    private void listen() throws IOException
    {
        String path = url.getPath();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        MobileServiceExchange mobile = new MobileServiceExchange(this, path);
        http.createContext(path + MobileServiceExchange.SERVICE, mobile);
        http.createContext(path + MobileServiceExchange.GATEWAY + MobileServiceExchange.SERVICE, mobile);
        // the gateway itself, where a device client names the service in b_action
        http.createContext(path + MobileServiceExchange.GATEWAY, mobile);
        BIServer.install(http, path);
        BIServer.startPushListeners(Integer.getInteger(APNS_PORT_PROPERTY, 2195), Integer.getInteger(MDS_PORT_PROPERTY, 8080));
        http.start();
    }

    /**
     * Stops serving HTTP, then stops and disposes of the handlers.
     */
    public synchronized void shutdown()
    {
        if (stopped) {
            return;
        }
        stopped = true;
        if (http != null) {
            http.stop(1);
            executor.shutdownNow();
        }
        stopHandlers();
    }

    private void stopHandlers()
    {
        List<BasicHandler> all = new ArrayList<BasicHandler>(handlers);
        if (redispatchHandler != null) {
            all.add(redispatchHandler);
        }
        for (BasicHandler handler : all) {
            handler.stop();
        }
        for (BasicHandler handler : all) {
            handler.dispose();
        }
    }

    /**
     * Hands one request through the chain: a follow-up (wait, getOutput, release, cancel) of an
     * open conversation goes to its service; else each handler in turn, unless one takes the
     * request as an asynchronous conversation. A requested redispatch runs the chain once more.
     */
    void dispatch(MessageContext mc) throws PogoException
    {
        if (followUp(mc)) {
            return;
        }
        runChain(mc);
        if (redispatchHandler != null && "true".equals(mc.getStrProperty("mob_redispatch"))) {
            redispatchHandler.invokeImpl(mc);
            runChain(mc);
        }
    }

    private void runChain(MessageContext mc) throws PogoException
    {
        for (BasicHandler handler : handlers) {
            AsyncService service = handler instanceof Asyncable ? ((Asyncable) handler).getAsyncRequest(mc) : null;
            if (service != null) {
                converse(service, mc);
                return;
            }
            handler.invokeImpl(mc);
        }
    }

    /**
     * Starts a conversation on a copy of the request, runs it on a thread of its own and waits up
     * to the service's threshold: a finished conversation replies at once and is released; else
     * the reply says "working" and carries the conversation id for the follow-ups.
     */
    private void converse(AsyncService service, MessageContext mc)
    {
        MessageContext work = new MessageContext();
        for (Map.Entry<String, Object> e : mc.getProperties().entrySet()) {
            work.setProperty(e.getKey(), e.getValue());
        }
        work.setProperty("request.envelope", copy((BIBusEnvelope) mc.getProperty("request.envelope")));
        final AsyncContext ac = service.startConversation(work);
        Thread worker = new Thread(() -> service.invoke(ac), "conversation " + ac.getConversationID());
        Conversation conversation = new Conversation(service, ac, worker);
        conversations.put(ac.getConversationID(), conversation);
        worker.start();
        if (conversation.finishes()) {
            service.replyNow(mc, ac);
            release(conversation, mc);
        } else {
            service.workingImpl(mc, ac);
            markConversation(mc, ac);
        }
    }

    private boolean followUp(MessageContext mc)
    {
        BIBusEnvelope envelope = (BIBusEnvelope) mc.getProperty("request.envelope");
        Element body = envelope.getBody();
        Element command = body == null || body.elements().isEmpty() ? null : (Element) body.elements().get(0);
        Element context = envelope.getTracking().element("conversationContext");
        String id = context == null ? null : context.elementTextTrim("id");
        Conversation conversation = id == null ? null : conversations.get(id);
        if (command == null || conversation == null) {
            return false;
        }
        AsyncService service = conversation.service;
        AsyncContext ac = conversation.context;
        switch (command.getName()) {
        case "wait":
            if (conversation.finishes()) {
                service.responseReadyImpl(mc, ac);
            } else {
                service.stillWorkingImpl(mc, ac);
            }
            markConversation(mc, ac);
            break;
        case "getOutput":
            service.getOutputImpl(mc, ac);
            break;
        case "release":
            release(conversation, mc);
            break;
        case "cancel":
            service.cancel(mc, ac);
            conversations.remove(id);
            service.endConversation(id);
            break;
        default:
            return false;
        }
        // a follow-up the service leaves without a reply is answered with the request's header
        if (mc.getProperty("response.envelope") == null && !mc.isFaulted()) {
            BIBusEnvelope reply = new BIBusEnvelope();
            envelope.moveHeaderTo(reply);
            mc.setProperty("response.envelope", reply);
        }
        return true;
    }

    private void release(Conversation conversation, MessageContext mc)
    {
        String id = conversation.context.getConversationID();
        conversation.service.releaseImpl(mc);
        conversations.remove(id);
        conversation.service.endConversation(id);
    }

    private static void markConversation(MessageContext mc, AsyncContext ac)
    {
        BIBusEnvelope reply = (BIBusEnvelope) mc.getProperty("response.envelope");
        if (reply != null) {
            reply.setConversationContextID(ac.getConversationID());
        }
    }

    private static BIBusEnvelope copy(BIBusEnvelope envelope)
    {
        try {
            return new BIBusEnvelope(new ByteArrayInputStream(envelope.getAsDocument().asXML().getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("cannot copy the request envelope", e);
        }
    }

    private static final class Conversation
    {
        final AsyncService service;
        final AsyncContext context;
        final Thread worker;

        Conversation(AsyncService service, AsyncContext context, Thread worker)
        {
            this.service = service;
            this.context = context;
            this.worker = worker;
        }

        /**
         * Waits up to the service's threshold for the work; true when it has ended.
         */
        boolean finishes()
        {
            try {
                long millis = service.getAsyncThreshold() * 1000L;
                if (millis > 0) {
                    worker.join(millis);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return !worker.isAlive();
        }
    }
}
