// Stand-in for an object of the BI server's content store (folder, report, account, saved output, session...): one node of the in-memory content tree.
package com.norbevia.biserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * One content store object: its class (the element name in the content data, e.g. "report"), name,
 * store ID, permissions (inherited from the parent when not given), plain properties, properties set
 * as XML by add/update, the outputs stored for it per format (page by page) and its children.
 */
final class CMObject {
    final String objectClass;
    String name;
    final String storeID;
    CMObject parent;
    final List<CMObject> children = new ArrayList<CMObject>();
    List<String> permissions;
    boolean hidden;
    Calendar modificationTime;
    /** Set for objects with a search path of their own (namespace, account, group: CAMID("...")). */
    String camID;
    /** Plain string properties: defaultDescription, routingServerGroup, format, locale, burstKey, givenName... */
    final Map<String, String> properties = new LinkedHashMap<String, String>();
    /** Properties stored as they were sent (add, update) or given in the content data. */
    final Map<String, Element> xmlProperties = new LinkedHashMap<String, Element>();
    /** Stored outputs: format -> pages. */
    final Map<String, List<byte[]>> outputs = new LinkedHashMap<String, List<byte[]>>();
    /** Report parameters that a run asks for (the prompt step). */
    final List<Parameter> parameters = new ArrayList<Parameter>();
    /** The account of an account object, the session's account for a session object. */
    Account account;

    CMObject(String objectClass, String name, String storeID) {
        this.objectClass = objectClass;
        this.name = name;
        this.storeID = storeID;
    }

    void add(CMObject child) {
        child.parent = this;
        children.add(child);
    }

    String property(String name) {
        return properties.get(name);
    }

    /**
     * The object's search path: CAMID("...") for directory objects, ~~ for a session, storeID("...")
     * for the objects kept in a session, else the parent's path and a step such as
     * report[@name='Revenue'] (the content root and the other top objects: /content, /capability...).
     */
    String searchPath() {
        if (camID != null) {
            return "CAMID(\"" + camID + "\")";
        }
        if ("session".equals(objectClass)) {
            return "~~";
        }
        if (parent != null && "session".equals(parent.objectClass)) {
            return "storeID(\"" + storeID + "\")";
        }
        if (parent == null) {
            return "/";
        }
        if (parent.parent == null) {
            return "/" + objectClass;
        }
        String quote = name.indexOf('\'') >= 0 ? "\"" : "'";
        return parent.searchPath() + "/" + objectClass + "[@name=" + quote + name + quote + "]";
    }

    List<String> permissions() {
        for (CMObject o = this; o != null; o = o.parent) {
            if (o.permissions != null) {
                return o.permissions;
            }
        }
        return new ArrayList<String>();
    }

    /** The account whose personal folder (or session) holds this object, null for shared objects. */
    Account owner() {
        for (CMObject o = parent; o != null; o = o.parent) {
            if (o.account != null && ("account".equals(o.objectClass) || "session".equals(o.objectClass))) {
                return o.account;
            }
        }
        return null;
    }

    /** The ancestors from the top down, without the root. */
    List<CMObject> ancestors() {
        List<CMObject> list = new ArrayList<CMObject>();
        for (CMObject o = parent; o != null && o.parent != null; o = o.parent) {
            list.add(0, o);
        }
        return list;
    }

    List<byte[]> output(String format) {
        return outputs.get(format);
    }

    /** A report parameter: its name, whether an answer is required, and the values it offers. */
    static final class Parameter {
        final String name;
        final String caption;
        final boolean required;
        final List<String[]> values = new ArrayList<String[]>(); // {use, display}
        /** A tree prompt's nodes below a value: use value -> its child values {use, display}. */
        final Map<String, List<String[]>> children = new HashMap<String, List<String[]>>();

        Parameter(String name, String caption, boolean required) {
            this.name = name;
            this.caption = caption;
            this.required = required;
        }
    }
}
