// Stand-in for the dispatcher SDK class com.norbevia.pogo.util.PerfLogger: named performance logger that writes one tab-separated START line per started timer and one FINISH line per stopped timer.
package com.norbevia.pogo.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Switches (system properties):
 * <ul>
 * <li>pogo.perf.&lt;logger name or a dotted prefix of it&gt; = n: levels LEVEL1..LEVELn of that
 * logger are on (the longest matching name wins; e.g. pogo.perf.Perf.MOB=5 turns on every level of
 * every Perf.MOB.* logger). Nothing is logged by default.</li>
 * <li>pogo.perf.file: the file the lines are appended to (default perf.log in the working
 * directory).</li>
 * </ul>
 * A line has 27 tab-separated fields: 0 host, 1 process id, 2 time (yyyy-MM-dd HH:mm:ss.SSS), 3
 * time zone, 4 session id, 5 request id, 6 thread group, 7 thread id, 8 thread name, 9 timer number,
 * 10 level, 11 level number, 12 logger name, 13 JVM uptime ms, 14 used heap bytes, 15 total heap
 * bytes, 16 max heap bytes, 17 elapsed ns, 18 timer start time, 19 timer start ms since the epoch,
 * 20 elapsed ms, 21 class name, 22 simple class name, 23 method, 24 number of message arguments, 25
 * START or FINISH, 26 description (method and message arguments). Elapsed times are 0 on START
 * lines; a missing id is written as "-".
 */
public class PerfLogger
{
    public enum Level
    {
        LEVEL1, LEVEL2, LEVEL3, LEVEL4, LEVEL5;

        int number()
        {
            return ordinal() + 1;
        }
    }

    private static final String PROPERTY_PREFIX = "pogo.perf.";
    private static final String FILE_PROPERTY = "pogo.perf.file";
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static final String HOST = hostName();
    private static final long PID = ProcessHandle.current().pid();
    private static Writer out;

    protected String requestId;
    protected String sessionId;

    private final String name;
    private final Class clazz;
    private final int enabledLevels;

    public PerfLogger(String name, Class clazz)
    {
        this.name = name;
        this.clazz = clazz;
        this.enabledLevels = findEnabledLevels(name);
    }

    private static int findEnabledLevels(String name)
    {
        for (String n = name; n.length() > 0; n = n.lastIndexOf('.') > 0 ? n.substring(0, n.lastIndexOf('.')) : "") {
            String value = System.getProperty(PROPERTY_PREFIX + n);
            if (value != null) {
                try {
                    return Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    private static String hostName()
    {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostName();
        }
    }

    public boolean isPerfLevelEnabled(Level level)
    {
        return level.number() <= enabledLevels;
    }

    /**
     * Starts a timer and, when the level is on, writes its START line. The description is the
     * method followed by the message arguments, separated by spaces.
     */
    public PerfTimer startTimer(Level level, String method, Object[] args)
    {
        StringBuilder description = new StringBuilder(method == null ? "" : method);
        if (args != null) {
            for (Object arg : args) {
                if (description.length() > 0) {
                    description.append(' ');
                }
                description.append(arg);
            }
        }
        PerfTimer timer = new PerfTimer(SEQUENCE.incrementAndGet(), level, method == null ? "" : method, description.toString(),
                args == null ? 0 : args.length);
        if (isPerfLevelEnabled(level)) {
            write(timer, "START", timer.startMillis, 0L);
        }
        return timer;
    }

    /**
     * Writes the FINISH line of the timer, with the time since it started, when its level is on.
     */
    public void stopTimer(PerfTimer timer)
    {
        long nanos = System.nanoTime() - timer.startNanos;
        if (isPerfLevelEnabled(timer.level)) {
            write(timer, "FINISH", System.currentTimeMillis(), nanos);
        }
    }

    private void write(PerfTimer timer, String status, long now, long elapsedNanos)
    {
        Thread thread = Thread.currentThread();
        Runtime rt = Runtime.getRuntime();
        Object[] fields = {
            HOST, PID, format(now), TimeZone.getDefault().getID(), sessionId == null ? "-" : sessionId,
            requestId == null ? "-" : requestId, thread.getThreadGroup() == null ? "-" : thread.getThreadGroup().getName(),
            thread.getId(), thread.getName(), timer.sequence, timer.level.name(), timer.level.number(), name,
            ManagementFactory.getRuntimeMXBean().getUptime(), rt.totalMemory() - rt.freeMemory(), rt.totalMemory(), rt.maxMemory(),
            elapsedNanos, format(timer.startMillis), timer.startMillis, elapsedNanos / 1000000L, clazz.getName(),
            clazz.getSimpleName(), timer.method, timer.argumentCount, status, timer.description };
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                line.append('\t');
            }
            line.append(String.valueOf(fields[i]).replace('\t', ' ').replace('\r', ' ').replace('\n', ' '));
        }
        line.append(System.lineSeparator());
        append(line.toString());
    }

    private static String format(long millis)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
    }

    private static synchronized void append(String line)
    {
        try {
            if (out == null) {
                // default charset, as the performance log is read back with a FileReader
                out = new FileWriter(System.getProperty(FILE_PROPERTY, "perf.log"), true);
            }
            out.write(line);
            out.flush();
        } catch (IOException e) {
            System.err.println("Could not write the performance log: " + e);
        }
    }
}
