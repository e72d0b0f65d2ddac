// Stand-in for the BI server's report-data client library (CCS) command session: state shared by the requests of one command.
package com.norbevia.ccs.service;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the cookies the report data service set, so the later requests of the command send them back. */
public class CommandSession {
    private final Map<String, String> cookies = new LinkedHashMap<String, String>();

    public CommandSession() {
    }

    synchronized void setCookie(String name, String value) {
        cookies.put(name, value);
    }

    synchronized Map<String, String> getCookies() {
        return new LinkedHashMap<String, String>(cookies);
    }
}
