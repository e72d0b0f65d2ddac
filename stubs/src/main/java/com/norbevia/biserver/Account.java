// Stand-in for an account of the BI server's security namespace: a user of the content data (name, password, groups, capabilities), and, once signed on, the passport of that sign-on.
package com.norbevia.biserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Account {
    private final String name;
    private final String password;
    private final List<String> groups;
    private final List<String> capabilities;
    private final CMObject object;
    private final String passportId;

    Account(String name, String password, List<String> groups, List<String> capabilities, CMObject object) {
        this(name, password, groups, capabilities, object, null);
    }

    private Account(String name, String password, List<String> groups, List<String> capabilities, CMObject object, String passportId) {
        this.name = name;
        this.password = password;
        this.groups = groups;
        this.capabilities = capabilities;
        this.object = object;
        this.passportId = passportId;
    }

    /** The same account signed on under the given passport. */
    Account signedOn(String passport) {
        return new Account(name, password, groups, capabilities, object, passport);
    }

    /** The user name. */
    public String getName() {
        return name;
    }

    /** The CAM passport id of this sign-on (null for the account as read from the content data). */
    public String getPassportId() {
        return passportId;
    }

    /** The user capabilities, e.g. canUseMobileService, canUseMobileAdministration. */
    public List<String> getCapabilities() {
        return Collections.unmodifiableList(capabilities);
    }

    boolean checkPassword(String given) {
        return password.equals(given);
    }

    /** The names of the groups the account belongs to. */
    List<String> getGroups() {
        return new ArrayList<String>(groups);
    }

    /** The account object of the content store (its search path, properties, personal folder). */
    CMObject getObject() {
        return object;
    }

    boolean sameUser(Account other) {
        return other != null && name.equals(other.name);
    }
}
