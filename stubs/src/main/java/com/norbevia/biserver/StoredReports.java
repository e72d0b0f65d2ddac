// Stand-in for the BI server's report lookup shared by its report services (report service, report data service, viewer): which report a run names, its stored outputs and its parameters.
package com.norbevia.biserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class StoredReports {
    private StoredReports() {
    }

    /**
     * The report a run names: the one object of the search path (a shortcut stands for its
     * target); a fault when there is none or the caller may not execute it.
     */
    static CMObject runnable(ContentManager cm, Caller caller, String path) throws CMFault {
        List<CMObject> found = cm.query(caller, path, null, false);
        if (found.isEmpty()) {
            throw CMFault.noObject(path);
        }
        CMObject report = found.get(0);
        if ("shortcut".equals(report.objectClass) && report.property("target") != null) {
            CMObject target = cm.store().byStoreID(report.property("target"));
            if (target == null || !ContentStore.visible(target, caller)) {
                throw CMFault.noObject(path);
            }
            report = target;
        }
        if (!ContentStore.permissions(report, caller).contains("execute")) {
            throw new CMFault("cmAccessDenied", "RSV-SRV-0042 The caller may not run " + report.searchPath(), false);
        }
        return report;
    }

    /** The one object of the search path that the caller may read (a saved output, a report). */
    static CMObject readable(ContentManager cm, Caller caller, String path) throws CMFault {
        List<CMObject> found = cm.query(caller, path, null, false);
        if (found.isEmpty()) {
            throw CMFault.noObject(path);
        }
        if (!ContentStore.permissions(found.get(0), caller).contains("read")) {
            throw new CMFault("cmAccessDenied", "CM-REQ-4021 The caller may not read " + found.get(0).searchPath(), false);
        }
        return found.get(0);
    }

    /** The pages stored for the format; a report view uses its base report's when it has none. */
    static List<byte[]> pages(ContentStore store, CMObject report, String format) throws CMFault {
        List<byte[]> pages = report.output(format);
        if (pages == null && report.property("base") != null) {
            CMObject base = store.byStoreID(report.property("base"));
            if (base != null) {
                pages = base.output(format);
            }
        }
        if (pages == null || pages.isEmpty()) {
            throw new CMFault("rsvNoOutput", "RSV-SRV-0066 " + report.searchPath() + " has no output in the format " + format, false);
        }
        return pages;
    }

    /** The report's parameters (a report view's are its base report's). */
    static List<CMObject.Parameter> parameters(ContentStore store, CMObject report) {
        if (report.parameters.isEmpty() && report.property("base") != null) {
            CMObject base = store.byStoreID(report.property("base"));
            if (base != null) {
                return base.parameters;
            }
        }
        return report.parameters;
    }

    /** The required parameters that have no answer among the given names. */
    static List<CMObject.Parameter> unanswered(ContentStore store, CMObject report, Collection<String> answered) {
        List<CMObject.Parameter> open = new ArrayList<CMObject.Parameter>();
        for (CMObject.Parameter p : parameters(store, report)) {
            if (p.required && !answered.contains(p.name)) {
                open.add(p);
            }
        }
        return open;
    }
}
