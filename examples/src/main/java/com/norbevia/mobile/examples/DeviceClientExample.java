/*
 * Assembles the client core in dependency order. The pool backs the event manager, and options and
 * inbox hang off the events. The proxy sends requests built with the prompter and recovers from
 * faults through its two handlers. The Device passes pool, events, strings, options and proxy on
 * to whatever the Controller asks it to create. main logs on, reads the outcome from the Device's
 * loggedOn flag and opens one report. It then drains the pool's background queue before reading
 * the inbox, since that queue is where background work such as the inbox sync runs.
 */
package com.norbevia.mobile.examples;

import com.norbevia.mobile.client.Controller;
import com.norbevia.mobile.client.IClientApplication;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.ICredentialPrompter;
import com.norbevia.mobile.common.ITimer;
import com.norbevia.mobile.common.MobileServiceProxy;
import com.norbevia.mobile.common.Timer;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.event.EventManager;
import com.norbevia.mobile.html.HTFormElement;
import com.norbevia.mobile.inbox.IInboxSource;
import com.norbevia.mobile.inbox.S2Inbox;
import com.norbevia.mobile.jzlib.ZInputStream;
import com.norbevia.mobile.location.ILocationProvider;
import com.norbevia.mobile.request.BasicAuthenticationFaultHandler;
import com.norbevia.mobile.request.IRecoverableResponseHandler;
import com.norbevia.mobile.request.MobXmlFailureResponseHandler;
import com.norbevia.mobile.request.se.ServerRequestFactory;
import com.norbevia.mobile.standardedition.ISEPainterHost;
import com.norbevia.mobile.standardedition.SEAwtPainter;
import com.norbevia.mobile.standardedition.SEResourceManager;
import com.norbevia.mobile.standardedition.SEXMLParserFactory;
import com.norbevia.mobile.task.Callable;
import com.norbevia.mobile.task.FutureTask;
import com.norbevia.mobile.task.ICancellable;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.task.InvisibleTaskMonitor;
import com.norbevia.mobile.vm.ClientMemDatabase;
import com.norbevia.mobile.vm.ISerializer;
import com.norbevia.mobile.vm.IVMCache;
import com.norbevia.mobile.vm.IVMImage;
import com.norbevia.mobile.vm.IVMPainter;
import com.norbevia.mobile.vm.IVMReader;
import com.norbevia.mobile.vm.InboxItem;
import com.norbevia.mobile.vm.VMInbox;
import com.norbevia.mobile.vm.VMOptions;
import com.norbevia.mobile.vm.VMPoint;
import com.norbevia.mobile.vm.VMRender;
import com.norbevia.mobile.vm.VMScene;
import com.norbevia.mobile.vm.render.SceneManagerStack;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The device application's part for the device client core: it hands the client Controller an
 * application (platform, device id, sync method "2", an in-memory cache, the S2Inbox as inbox
 * source, a painter that measures text with AWT fonts), an executor-backed thread pool, an event
 * manager, options, inbox and the service proxy; logs on, runs one report, waits until the inbox
 * has synced and prints it.
 *
 * Arguments: server URL, user, password, report (a store id, or a path with '/').
 */
public final class DeviceClientExample
{
    private DeviceClientExample()
    {
    }

    public static void main(String[] args) throws Exception
    {
        // Exactly four arguments are needed; any other count prints the usage and ends before
        // anything is built.
        if (args.length != 4) {
            System.out.println("usage: DeviceClientExample <server URL> <user> <password> <report store id or path>");
            return;
        }
        Pool pool = new Pool();
        EventManager events = new EventManager(pool);
        SEResourceManager strings = new SEResourceManager(new String[0]);
        // The sync method "2" here matches what Device.getSupportedSyncMethods reports.
        VMOptions options = new VMOptions(events, strings, ISerializer.NULL, "2");
        VMInbox inbox = new VMInbox(events, options);
        Prompter prompter = new Prompter(args[0], args[1], args[2]);
        // The Basic-auth fault handler prompts through the same Prompter as the request factory,
        // so both share its count of prompts.
        MobileServiceProxy proxy = new MobileServiceProxy(new ServerRequestFactory(options, prompter), null, options, new SEXMLParserFactory(), events,
                new IRecoverableResponseHandler[] { new BasicAuthenticationFaultHandler(strings, options, prompter),
                        new MobXmlFailureResponseHandler(new SEXMLParserFactory()) });
        // The Device gets the same pool, events, strings, options and proxy, so the cache, inbox
        // source and painter it creates work on the shared ones.
        Device device = new Device(pool, events, strings, options, proxy);
        // the monitorable task runner: runs each task at once on a monitor that shows nothing
        Controller controller = new Controller(events, options, inbox, device, proxy, task -> task.run(new InvisibleTaskMonitor()), ISerializer.NULL,
                pool, strings);
        try {
            // Whether logon succeeded is read from the loggedOn flag that onLogon and onLogoff
            // set, not from a return value.
            controller.logon(prompter);
            if (!device.loggedOn) {
                System.out.println("not logged on as " + args[1]);
                return;
            }
            System.out.println("logged on as " + options.getDisplayName() + " to " + args[0]);
            controller.runReport(strings, args[3]);
            // An empty scene manager stack after runReport means no render was opened.
            if (controller.getSceneManagerStack().peek() == null) {
                System.out.println("no render opened for " + args[3] + " (prompts are left unanswered here)");
            }
            // Reading the inbox without this drain could show it before the background tasks
            // queued so far have run.
            pool.drainBackground();
            InboxItem[] items = inbox.getItems();
            System.out.println("inbox (" + items.length + "):");
            for (InboxItem item : items) {
                System.out.println("  render " + item.getMetadata().renderID + "  " + item.getLabel() + "  (" + item.getMetadata().pageCount + " pages)");
            }
        } catch (CMException e) {
            System.out.println("error " + e.getErrorCode() + ": " + e.getMessage());
        } finally {
            // The finally runs on a CMException and on any other exception too, so the controller
            // is stopped and all three executors are shut down on every way out of the try.
            controller.stop();
            pool.terminate();
        }
    }

    /** Answers the server URL and the first credential prompt with the given account; a second prompt means a refusal. */
    private static final class Prompter implements ICredentialPrompter
    {
        private final String url;
        private final String user;
        private final String password;
        /**
         * Counts calls to promptCredentials; only the first is answered with the account.
         */
        private int prompts;

        Prompter(String url, String user, String password)
        {
            this.url = url;
            this.user = user;
            this.password = password;
        }

        /**
         * The offered URL and exception are ignored; the URL from the command line comes back
         * every time.
         */
        public String promptServerUrl(String serverUrl, Exception exception)
        {
            return url;
        }

        public int promptCredentials(String title, HTFormElement[] formElements, int displayOption)
        {
            // Post-increment: the first call sees 0 and fills the form, while any later call sees
            // 1 or more and cancels, so refused credentials are not sent again.
            if (prompts++ > 0) {
                System.out.println("the server asks again for credentials: " + user + "'s were refused");
                return RESULT_CANCELLED;
            }
            // Only fields named "u" and "p" are filled; any other field keeps its value.
            for (HTFormElement element : formElements) {
                if ("u".equals(element.getName())) {
                    element.setValue(user);
                } else if ("p".equals(element.getName())) {
                    element.setValue(password);
                }
            }
            return RESULT_OK;
        }
    }

    /** Normal tasks on a worker pool, background tasks one at a time on a single thread, delays on a scheduler. */
    private static final class Pool implements IThreadPool
    {
        /**
         * Each executor makes its threads through daemon, so leftover tasks don't keep the JVM
         * alive after main returns.
         */
        private final ExecutorService normal = Executors.newCachedThreadPool(Pool::daemon);
        private final ExecutorService background = Executors.newSingleThreadExecutor(Pool::daemon);
        private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(Pool::daemon);

        /**
         * All threads of the three executors share this one name.
         */
        private static Thread daemon(Runnable r)
        {
            Thread t = new Thread(r, "device-worker");
            t.setDaemon(true);
            return t;
        }

        public void execute(Runnable task)
        {
            normal.execute(task);
        }

        public void executeBackground(Runnable task)
        {
            background.execute(task);
        }

        public ICancellable executeBackground(Runnable task, int delayInMs)
        {
            // The scheduler only hands the task to the background queue when the delay ends, so
            // delayed tasks still run one at a time with the others. Cancelling after that
            // hand-off does not stop the run.
            ScheduledFuture<?> f = scheduler.schedule(() -> executeBackground(task), delayInMs, TimeUnit.MILLISECONDS);
            return () -> f.cancel(false);
        }

        public ICancellable executeIntervalBackground(Runnable task, int intervalInMs)
        {
            // The first hand-off is immediate, then one follows per interval. Each tick only
            // queues a copy, so a run longer than the interval leaves copies waiting on the
            // background queue. An interval of 0 or less makes scheduleAtFixedRate throw
            // IllegalArgumentException.
            ScheduledFuture<?> f = scheduler.scheduleAtFixedRate(() -> executeBackground(task), 0, intervalInMs, TimeUnit.MILLISECONDS);
            return () -> f.cancel(false);
        }

        public com.norbevia.mobile.task.Future submit(Callable task)
        {
            // The FutureTask runs on the normal pool and is itself the returned future, so the
            // caller waits on the same object that runs the Callable.
            FutureTask future = new FutureTask(task);
            normal.execute(future);
            return future;
        }

        /** Waits until the background tasks queued so far (the inbox sync among them) have run. */
        void drainBackground() throws Exception
        {
            // The single background thread runs tasks in order, so the empty task finishing means
            // every task queued before it has run. Tasks queued after this call are not waited
            // for.
            background.submit(() -> { }).get();
        }

        public void terminate()
        {
            // Stopping the scheduler first keeps a pending delay or interval from handing work to
            // a background executor already shut down, which would reject it.
            scheduler.shutdownNow();
            background.shutdownNow();
            normal.shutdownNow();
        }
    }

    /** The device's cache: the downloaded page databases and images, in memory. */
    private static final class Cache implements IVMCache
    {
        /**
         * Concurrent maps keep reads and writes from several threads consistent; a null name or
         * value makes put throw NullPointerException.
         */
        private final Map<String, byte[]> dbs = new ConcurrentHashMap<String, byte[]>();
        private final Map<String, IVMImage> images = new ConcurrentHashMap<String, IVMImage>();

        public boolean canWrite()
        {
            return true;
        }

        public void onCacheSaveImage(String filename, IVMImage image)
        {
            images.put(filename, image);
        }

        public IVMImage onCacheLoadImage(String filename)
        {
            return images.get(filename);
        }

        public void writeDB(String filename, byte[] contents)
        {
            dbs.put(filename, contents);
        }

        public IVMReader readDB(String filename, boolean compressed) throws CMException
        {
            // An unknown name gives null rather than an exception.
            byte[] bytes = dbs.get(filename);
            if (bytes == null) {
                return null;
            }
            InputStream in = new ByteArrayInputStream(bytes);
            // Bytes are stored exactly as written, so the compressed flag must match how the
            // writer produced them; true inflates them through ZInputStream first.
            return ClientMemDatabase.fromInputStream(compressed ? new ZInputStream(in) : in);
        }

        public Entry[] list()
        {
            // Lists only databases, each with its size in bytes; cached images are not listed.
            return dbs.entrySet().stream().map(e -> new Entry(e.getKey(), e.getValue().length)).toArray(Entry[]::new);
        }

        public void clear()
        {
            dbs.clear();
            images.clear();
        }

        /**
         * One name is removed from both maps, so a database and an image stored under the same
         * name go together.
         */
        public void delete(String filename)
        {
            dbs.remove(filename);
            images.remove(filename);
        }
    }

    /** The device application as the Controller sees it: a 320x480 screen without location services. */
    private static final class Device implements IClientApplication, ISEPainterHost
    {
        private final Pool pool;
        private final EventManager events;
        private final SEResourceManager strings;
        private final VMOptions options;
        private final MobileServiceProxy proxy;
        /**
         * Created with the Device and disposed in dispose.
         */
        private final ITimer timer = new Timer();
        /**
         * Volatile so that a value set by onLogon or onLogoff on another thread is seen by main.
         */
        volatile boolean loggedOn;

        Device(Pool pool, EventManager events, SEResourceManager strings, VMOptions options, MobileServiceProxy proxy)
        {
            this.pool = pool;
            this.events = events;
            this.strings = strings;
            this.options = options;
            this.proxy = proxy;
        }

        public String getPlatformID()
        {
            return "ANDROID";
        }

        public String getDeviceID()
        {
            return "example-device-1";
        }

        public String getSupportedSyncMethods()
        {
            return "2";
        }

        /**
         * The type and data are ignored; each call returns a new, empty cache, so nothing stored
         * in an earlier one is seen.
         */
        public IVMCache createCache(String type, byte[] data)
        {
            return new Cache();
        }

        /**
         * The id is ignored; the inbox source is built on the shared proxy, pool, events, strings
         * and options and on the given cache.
         */
        public IInboxSource createInboxSource(String id, IVMCache cache) throws CMException
        {
            return new S2Inbox(proxy, pool, cache, events, strings, options);
        }

        public IVMPainter getPainter(VMRender r, IVMCache cache)
        {
            SEAwtPainter painter = new SEAwtPainter(null, false);
            VMPoint screen = getScreenDimensions();
            // This Device is the painter's host, so text is measured with the font from
            // onPainterGetFontName and onPainterGetFontSize: SansSerif at 12 for any flags, on the
            // 320x480 screen.
            painter.initialize(this, screen.x, screen.y, 0, 0);
            return painter;
        }

        public VMPoint getScreenDimensions()
        {
            return new VMPoint(320, 480);
        }

        public void showRender(SceneManagerStack root) throws CMException
        {
            // Takes the current scene of the top scene manager. The page index is zero-based,
            // hence the +1, and runs of whitespace in the page text collapse to single spaces so
            // it prints on one line.
            VMScene page = root.peek().getCurrentScene();
            System.out.println("opened render " + page.getRender().getMeta().renderID + " '" + page.getRender().getMeta().label + "' page "
                    + (page.getPageIndex() + 1) + " of " + page.getRender().getPageCount() + ", laid out " + page.getViewport().getCanvasWidth() + "x"
                    + page.getViewport().getCanvasHeight() + ": " + page.loadText(null).replaceAll("\\s+", " ").trim());
        }

        public void onLogon()
        {
            loggedOn = true;
        }

        public void onLogoff()
        {
            loggedOn = false;
        }

        public void onException(String msg, Throwable t)
        {
            System.out.println(msg + ": " + t);
        }

        public String onPainterGetFontName(IVMPainter p, int flags)
        {
            return "SansSerif";
        }

        public int onPainterGetFontSize(IVMPainter p, int flags)
        {
            return 12;
        }

        public Hashtable onPainterGetCamCookies(IVMPainter p)
        {
            return null;
        }

        public ITimer getTimer()
        {
            return timer;
        }

        public void dispose()
        {
            timer.dispose();
        }

        /**
         * Work meant for the UI thread runs on the normal pool, so two such calls can run at the
         * same time instead of one after the other.
         */
        public void invokeOnUIThread(Callable c)
        {
            pool.submit(c);
        }

        public boolean locationServicesAreSupported()
        {
            return false;
        }

        public ILocationProvider createLocationProvider(IConfiguration cfg)
        {
            return null;
        }

        /**
         * Every yes/no question is answered no.
         */
        public int askYesNoQuestion(String question, String details)
        {
            return NO;
        }

        public void dump(StringBuffer buffer)
        {
            buffer.append("example device " + getDeviceID() + '\n');
        }

        public void triggerNewRendersAlert()
        {
        }

        public void triggerInboxRefreshedAlert()
        {
        }

        public void untriggerNewRendersAlert()
        {
        }

        public void onClose()
        {
        }

        public void onCall(String number)
        {
        }

        public void onLookUp(String location)
        {
        }

        public void removeRender()
        {
        }

        public void composeEmail(String address, String subject)
        {
        }
    }
}
