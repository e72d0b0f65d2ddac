// Stand-in for the BI server's search path evaluation: the search path forms the mobile server sends to the Content Manager, evaluated over the content store.
package com.norbevia.biserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Forms: {@code /content...}, {@code //class...}, a relative {@code class/...} (from the root),
 * {@code ~} (the caller's account; its children are the personal folder), {@code ~~} (the caller's
 * session), {@code storeID("id")} or {@code storeID('id')}, {@code CAMID("id")},
 * {@code expandDistributionMembers(path)} (the accounts of the accounts and groups the path names),
 * each followed by steps {@code /step} or {@code //step}, and paths joined by {@code |}. A step is
 * {@code [child::]class} or {@code *} with predicates: {@code @prop='v'}, {@code @prop!='v'},
 * {@code contains(@prop,'v')}, {@code permission('p')}, joined by and, or and parentheses. Only
 * objects the caller may see are found.
 */
final class SearchPath {
    private final ContentStore store;
    private final Caller caller;
    private final String s;
    private int pos;

    private SearchPath(ContentStore store, Caller caller, String path) {
        this.store = store;
        this.caller = caller;
        this.s = path;
    }

    /** The objects the path names, in content order; IllegalArgumentException for a path it cannot read. */
    static List<CMObject> evaluate(ContentStore store, Caller caller, String path) {
        SearchPath p = new SearchPath(store, caller, path.trim());
        Set<CMObject> result = new LinkedHashSet<CMObject>(p.path());
        while (p.skip("|")) {
            result.addAll(p.path());
        }
        p.space();
        if (p.pos != p.s.length()) {
            throw p.error();
        }
        return new ArrayList<CMObject>(result);
    }

    private List<CMObject> path() {
        space();
        List<CMObject> current = new ArrayList<CMObject>();
        if (skip("~~")) {
            if (caller.account != null) {
                current.add(store.session(caller.account));
            }
        } else if (skip("~")) {
            if (caller.account != null) {
                current.add(caller.account.getObject());
            }
        } else if (skip("storeID(")) {
            add(current, store.byStoreID(literalOrWord()));
            expect(")");
        } else if (skip("CAMID(")) {
            add(current, store.byCamID(literalOrWord()));
            expect(")");
        } else if (skip("expandDistributionMembers(")) {
            for (CMObject o : path()) {
                members(o, current);
            }
            expect(")");
        } else if (skip("//")) {
            current = step(descendants(store.root()));
        } else if (skip("/")) {
            current = step(store.root().children);
        } else {
            current = step(store.root().children);
        }
        while (true) {
            if (skip("//")) {
                List<CMObject> all = new ArrayList<CMObject>();
                for (CMObject o : current) {
                    all.addAll(descendants(o));
                }
                current = step(all);
            } else if (skip("/")) {
                List<CMObject> all = new ArrayList<CMObject>();
                for (CMObject o : current) {
                    all.addAll(o.children);
                }
                current = step(all);
            } else {
                return current;
            }
        }
    }

    private void add(List<CMObject> list, CMObject o) {
        if (o != null && ContentStore.visible(o, caller)) {
            list.add(o);
        }
    }

    private void members(CMObject o, List<CMObject> accounts) {
        if ("account".equals(o.objectClass)) {
            if (!accounts.contains(o)) {
                accounts.add(o);
            }
        } else if ("group".equals(o.objectClass)) {
            for (CMObject a : descendants(store.root())) {
                if ("account".equals(a.objectClass) && a.account.getGroups().contains(o.name) && !accounts.contains(a)) {
                    accounts.add(a);
                }
            }
        }
    }

    private static List<CMObject> descendants(CMObject o) {
        List<CMObject> list = new ArrayList<CMObject>();
        for (CMObject child : o.children) {
            list.add(child);
            list.addAll(descendants(child));
        }
        return list;
    }

    private List<CMObject> step(List<CMObject> candidates) {
        skip("child::");
        String test = skip("*") ? "*" : word();
        if (test.length() == 0) {
            throw error();
        }
        List<Condition> predicates = new ArrayList<Condition>();
        while (skip("[")) {
            predicates.add(or());
            expect("]");
        }
        List<CMObject> result = new ArrayList<CMObject>();
        for (CMObject o : candidates) {
            if ((test.equals("*") || test.equals(o.objectClass)) && ContentStore.visible(o, caller)) {
                boolean keep = true;
                for (Condition c : predicates) {
                    keep &= c.test(o);
                }
                if (keep) {
                    result.add(o);
                }
            }
        }
        return result;
    }

    // ---- predicates

    private interface Condition {
        boolean test(CMObject o);
    }

    private Condition or() {
        Condition left = and();
        while (keyword("or")) {
            Condition a = left, b = and();
            left = o -> a.test(o) || b.test(o);
        }
        return left;
    }

    private Condition and() {
        Condition left = primary();
        while (keyword("and")) {
            Condition a = left, b = primary();
            left = o -> a.test(o) && b.test(o);
        }
        return left;
    }

    private Condition primary() {
        if (skip("(")) {
            Condition c = or();
            expect(")");
            return c;
        }
        if (skip("permission(")) {
            String permission = literal();
            expect(")");
            return o -> ContentStore.permissions(o, caller).contains(permission);
        }
        if (skip("contains(")) {
            String property = attribute();
            expect(",");
            String text = literal();
            expect(")");
            return o -> {
                String value = property(o, property);
                return value != null && value.toLowerCase().contains(text.toLowerCase());
            };
        }
        String property = attribute();
        if (skip("!=")) {
            String value = literal();
            return o -> !value.equals(property(o, property));
        }
        if (skip("=")) {
            String value = literal();
            return o -> value.equals(property(o, property));
        }
        return o -> property(o, property) != null;
    }

    /** The property as a predicate sees it; name and defaultName are the object's name. */
    private static String property(CMObject o, String name) {
        switch (name) {
            case "name":
            case "defaultName":
                return o.name;
            case "shown":
                return Boolean.toString(!o.hidden);
            case "hidden":
                return Boolean.toString(o.hidden);
            case "objectClass":
                return o.objectClass;
            case "storeID":
                return o.storeID;
            case "searchPath":
                return o.searchPath();
            default:
                return o.property(name);
        }
    }

    // ---- lexing

    private String attribute() {
        if (!skip("@")) {
            throw error();
        }
        return word();
    }

    private String word() {
        space();
        int start = pos;
        while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_' || s.charAt(pos) == '-' || s.charAt(pos) == '.')) {
            pos++;
        }
        return s.substring(start, pos);
    }

    private String literal() {
        space();
        if (pos >= s.length() || (s.charAt(pos) != '\'' && s.charAt(pos) != '"')) {
            throw error();
        }
        char quote = s.charAt(pos);
        int end = s.indexOf(quote, pos + 1);
        if (end < 0) {
            throw error();
        }
        String value = s.substring(pos + 1, end);
        pos = end + 1;
        return value;
    }

    /** A quoted literal, or the text up to the closing parenthesis (storeID(i123)). */
    private String literalOrWord() {
        space();
        if (pos < s.length() && (s.charAt(pos) == '\'' || s.charAt(pos) == '"')) {
            return literal();
        }
        int end = s.indexOf(')', pos);
        if (end < 0) {
            throw error();
        }
        String value = s.substring(pos, end).trim();
        pos = end;
        return value;
    }

    private boolean keyword(String k) {
        space();
        if (s.startsWith(k, pos) && pos + k.length() < s.length() && !Character.isLetterOrDigit(s.charAt(pos + k.length()))) {
            pos += k.length();
            return true;
        }
        return false;
    }

    private boolean skip(String token) {
        space();
        if (s.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!skip(token)) {
            throw error();
        }
    }

    private void space() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("invalid search path at position " + pos + ": " + s);
    }
}
