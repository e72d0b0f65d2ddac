package com.norbevia.mobile.server.perflog.metric;

/**
 * Longest text length per log column over all parsed lines, filled by the engine for padding text
 * output.
 */
class ColWidth
{
    int server;

    int timestamp;

    int thread;

    int logger;

    int time;

    int className;

    int status;

    int description;
}
