// Part of the JSON4J stand-in: writes JSONObject/JSONArray trees as JSON text, strings and numbers formatted by org.json.
package com.ibm.json.java;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

final class JSONTextWriter {

    private static final String INDENT = "   ";

    private JSONTextWriter() {
    }

    /** Compact text, or with verbose one member per line, indented by nesting depth. */
    static String write(Object value, boolean verbose) {
        StringBuilder out = new StringBuilder();
        write(out, value, verbose, 0);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value, boolean verbose, int depth) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Map) {
            out.append('{');
            Iterator<?> entries = ((Map<?, ?>) value).entrySet().iterator();
            boolean empty = !entries.hasNext();
            while (entries.hasNext()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entries.next();
                newLine(out, verbose, depth + 1);
                out.append(org.json.JSONObject.quote(String.valueOf(entry.getKey())));
                out.append(verbose ? ": " : ":");
                write(out, entry.getValue(), verbose, depth + 1);
                if (entries.hasNext()) {
                    out.append(',');
                }
            }
            if (!empty) {
                newLine(out, verbose, depth);
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            Iterator<?> elements = ((Collection<?>) value).iterator();
            boolean empty = !elements.hasNext();
            while (elements.hasNext()) {
                newLine(out, verbose, depth + 1);
                write(out, elements.next(), verbose, depth + 1);
                if (elements.hasNext()) {
                    out.append(',');
                }
            }
            if (!empty) {
                newLine(out, verbose, depth);
            }
            out.append(']');
        } else if (value instanceof Number) {
            out.append(org.json.JSONObject.numberToString((Number) value));
        } else if (value instanceof Boolean) {
            out.append(value.toString());
        } else {
            out.append(org.json.JSONObject.quote(value.toString()));
        }
    }

    private static void newLine(StringBuilder out, boolean verbose, int depth) {
        if (verbose) {
            out.append('\n');
            for (int i = 0; i < depth; i++) {
                out.append(INDENT);
            }
        }
    }
}
