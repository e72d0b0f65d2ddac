// Stand-in for the BI server's typed indication logger: writes audit and trace records as plain log lines.
package com.norbevia.indications;

import com.norbevia.cclcfgapi.CCLConfigurationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A record is written when its level (10000 debug, 20000 info, 30000 warning or audit, 40000
 * error) is at least the logger's threshold: the system property mobile.indications.level.NAME,
 * else mobile.indications.level, else 30000. Lines go to logs/NAME.log in the server's home
 * folder when that folder exists, else to standard error.
 */
public class LogTypedLogger {
    public static final String LEVEL_PROPERTY = "mobile.indications.level";
    private static final int DEFAULT_LEVEL = 30000;

    private static final Map<String, LogTypedLogger> LOGGERS = new HashMap<String, LogTypedLogger>();

    private final String name;
    private final int threshold;

    private LogTypedLogger(String name) {
        this.name = name;
        String level = System.getProperty(LEVEL_PROPERTY + "." + name, System.getProperty(LEVEL_PROPERTY));
        this.threshold = (level != null) ? Integer.parseInt(level.trim()) : DEFAULT_LEVEL;
    }

    /** The one logger of that name; indicationClass is the record type it writes. */
    public static synchronized LogTypedLogger getInstance(String name, Class<?> indicationClass) {
        LogTypedLogger logger = LOGGERS.get(name);
        if (logger == null) {
            logger = new LogTypedLogger(name);
            LOGGERS.put(name, logger);
        }
        return logger;
    }

    public boolean isEnabled(int level) {
        return level >= threshold;
    }

    public void log(ILogAuditAccessIndication indication) {
        write(indication.toString(), null);
    }

    public void logTrace(LogTraceIndication indication, Throwable throwable) {
        write(indication.toString(), throwable);
    }

    private synchronized void write(String record, Throwable throwable) {
        String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date()) + " " + name + " " + record;
        File logs = new File(CCLConfigurationUtils.resolveEffectivePath("../logs"));
        if (logs.isDirectory()) {
            try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(logs, name + ".log"), true), StandardCharsets.UTF_8))) {
                out.println(line);
                if (throwable != null) {
                    throwable.printStackTrace(out);
                }
                return;
            } catch (IOException e) {
                System.err.println(name + ": cannot write to " + logs + ": " + e.getMessage());
            }
        }
        System.err.println(line);
        if (throwable != null) {
            throwable.printStackTrace();
        }
    }
}
