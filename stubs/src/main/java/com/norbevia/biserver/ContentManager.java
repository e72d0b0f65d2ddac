// Stand-in for the BI server's Content Manager service: query, add, update, delete, logon and logoff over the content store, whichever route (SOAP over HTTP or the bus stubs) the call came by.
package com.norbevia.biserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class ContentManager {
    private final ContentStore store;

    ContentManager(ContentStore store) {
        this.store = store;
    }

    ContentStore store() {
        return store;
    }

    /**
     * The identity of a request: trusted when a BI server service signed it, else the account of
     * its passport (a CAM fault when the passport is unknown or ended), else anonymous.
     */
    static Caller caller(String passport, boolean trusted) throws CMFault {
        if (trusted) {
            return Caller.trusted();
        }
        if (passport == null || passport.length() == 0) {
            return Caller.anonymous();
        }
        Account account = SignOn.account(passport);
        if (account == null) {
            throw CMFault.passport();
        }
        return Caller.of(account);
    }

    /** The objects of the search path, sorted by the given property (defaultName, creationTime...) when not null. */
    List<CMObject> query(Caller caller, String path, String sortProperty, boolean descending) throws CMFault {
        List<CMObject> result;
        try {
            result = SearchPath.evaluate(store, caller, path);
        } catch (IllegalArgumentException e) {
            throw CMFault.badRequest(e.getMessage());
        }
        if (sortProperty != null) {
            Comparator<CMObject> order = Comparator.comparing(o -> sortKey(o, sortProperty));
            Collections.sort(result, descending ? order.reversed() : order);
        }
        return result;
    }

    private static String sortKey(CMObject o, String property) {
        if (property.equals("defaultName") || property.equals("name")) {
            return o.name.toLowerCase();
        }
        if (property.equals("modificationTime")) {
            return ContentStore.formatTime(o.modificationTime);
        }
        String value = o.property(property);
        return value == null ? "" : value;
    }

    /** The one object the path names, for a change; a fault when there is none or the caller may not write it. */
    CMObject writable(Caller caller, String path) throws CMFault {
        List<CMObject> found = query(caller, path, null, false);
        if (found.isEmpty()) {
            throw CMFault.noObject(path);
        }
        CMObject o = found.get(0);
        if (!ContentStore.permissions(o, caller).contains("write")) {
            throw CMFault.denied(path);
        }
        return o;
    }

    /** Adds an object of the class under the object the parent path names. */
    CMObject add(Caller caller, String parentPath, String objectClass, String name) throws CMFault {
        CMObject parent = writable(caller, parentPath);
        for (CMObject child : parent.children) {
            if (child.objectClass.equals(objectClass) && child.name.equals(name) && !"runTimeState".equals(objectClass)) {
                throw new CMFault("cmObjectExists", "CM-REQ-4036 An object of that name exists: " + child.searchPath(), false);
            }
        }
        return store.add(parent, objectClass, name);
    }

    /** Deletes the objects; returns how many were deleted. */
    int delete(Caller caller, List<String> paths) throws CMFault {
        List<CMObject> objects = new ArrayList<CMObject>();
        for (String path : paths) {
            objects.add(writable(caller, path));
        }
        for (CMObject o : objects) {
            store.delete(o);
        }
        return objects.size();
    }

    /**
     * Signs on with the credential of a logon call (the namespace, when given, must be the
     * account's); a CAM fault when it is refused.
     */
    Account logon(String namespace, String user, String password) throws CMFault {
        Account known = store.account(user == null ? "" : user);
        if (known == null || (namespace != null && !namespace.equals(known.getObject().parent.camID))) {
            throw CMFault.logon();
        }
        Account account = SignOn.logon(user, password, null);
        if (account == null) {
            throw CMFault.logon();
        }
        return account;
    }
}
