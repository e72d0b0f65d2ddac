// Stand-in for the dispatcher SDK class com.norbevia.pogo.util.PerfTimer: one running performance timer handed out by PerfLogger.startTimer.
package com.norbevia.pogo.util;

public class PerfTimer
{
    final long sequence;
    final PerfLogger.Level level;
    final String method;
    final String description;
    final int argumentCount;
    final long startMillis;
    final long startNanos;

    PerfTimer(long sequence, PerfLogger.Level level, String method, String description, int argumentCount)
    {
        this.sequence = sequence;
        this.level = level;
        this.method = method;
        this.description = description;
        this.argumentCount = argumentCount;
        this.startMillis = System.currentTimeMillis();
        this.startNanos = System.nanoTime();
    }
}
