/*
 * Times calls to a content manager service by wrapping its proxy and forwarding each interface
 * method to it. The constructor hands the proxy, cast to an Axis Stub, and the logger name to the
 * TimedStub base, and keeps the proxy for forwarding. Each timed method checks infoEnabled. When
 * it is set, the method builds a text description of its arguments, starts a timer at the info
 * level with the info indent, calls the wrapped service inside try and stops the timer in finally.
 * When it is not set, the method calls the service directly with no timing or string work.
 */
package com.norbevia.mobile.c8.perflog;

import com.norbevia.developer.schemas.bibus._3.AddOptions;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.CopyOptions;
import com.norbevia.developer.schemas.bibus._3.DeleteOptions;
import com.norbevia.developer.schemas.bibus._3.ListTenantsOptions;
import com.norbevia.developer.schemas.bibus._3.MoveOptions;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.PingOptions;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryCountOptions;
import com.norbevia.developer.schemas.bibus._3.QueryCountResult;
import com.norbevia.developer.schemas.bibus._3.QueryMultipleOptions;
import com.norbevia.developer.schemas.bibus._3.QueryMultipleResult;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.QueryReply;
import com.norbevia.developer.schemas.bibus._3.QueryRequest;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.developer.schemas.bibus._3.TenantInfo;
import com.norbevia.developer.schemas.bibus._3.UpdateOptions;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.norbevia.pogo.util.PerfTimer;

import java.rmi.RemoteException;

import org.apache.axis.client.Stub;

public class TimedCMService extends TimedStub implements ContentManagerService_PortType {

    /**
     * This name is both checked by isLoggerEnabled and passed to the base constructor, so one
     * logging setting under this name decides whether the factory wraps the service at all.
     */
    private static final String LOGGER_NAME = "Perf.MOB.C8.CMService";

    /**
     * Each forwarding method calls this proxy with the same arguments and returns its result
     * unchanged.
     */
    private ContentManagerService_PortType service;

    public static boolean isLoggerEnabled() {
        // Asks whether the fatal level, level 1, is enabled for this name. The factory builds a
        // new PerfLogger on every call, so each check costs an allocation.
        return PerfLoggerFactory.getInstance().isLoggerEnabled(fatal, LOGGER_NAME);
    }
    
    public TimedCMService(ContentManagerService_PortType service) {
        // super must run first, so the base class receives the cast proxy before the service field
        // is set. The cast throws ClassCastException unless the object is an Axis Stub.
        super((Stub) service, LOGGER_NAME);
        this.service = service;
    }

    public void activate(SearchPathSingleObject arg0) throws RemoteException {
        // Every timed method below follows this pattern. The description string is built only
        // inside this branch, so a disabled logger costs no string concatenation. A null argument
        // shows up as "arg0: null".
        if (infoEnabled) {
            String description = "arg0: " + arg0;
            // The returned PerfTimer is the handle that stopTimer needs to close this one
            // measurement.
            PerfTimer timer = startTimer(info, infoIndent, "activate", description);
            // The call sits in try so that finally stops the timer even when the service throws
            // RemoteException or a runtime exception. The exception still reaches the caller.
            try {
                service.activate(arg0);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            // This untimed path makes the same call and throws the same exceptions, with no timer
            // and no description.
            service.activate(arg0);
        }
    }

    public void activateURI(String arg0) throws RemoteException {
        if (infoEnabled) {
            // A String argument shows up as its own text, so activateURI("abc") gives the
            // description "arg0: abc".
            String description = "arg0: " + arg0;
            PerfTimer timer = startTimer(info, infoIndent, "activateURI", description);
            try {
                service.activateURI(arg0);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            service.activateURI(arg0);
        }
    }

    public BaseClass[] add(SearchPathSingleObject arg0, BaseClass[] arg1, AddOptions arg2) throws RemoteException {
        if (infoEnabled) {
            // Arrays joined into a string print as their type and identity hash, not their
            // elements. Here arg1 reads like "[L...BaseClass;@1b6d3586", which shows which array
            // was passed but not which objects it holds.
            String description = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;
            PerfTimer timer = startTimer(info, infoIndent, "add", description);
            try {
                // The service result is computed before finally runs, so the timer covers the
                // whole remote call and the value is returned after the timer stops.
                return service.add(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.add(arg0, arg1, arg2);
        }
    }

    public BaseClass[] addAnnotations(SearchPathSingleObject arg0, BaseClass[] arg1, AddOptions arg2) throws RemoteException {
        if (infoEnabled) {
            String description = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;
            PerfTimer timer = startTimer(info, infoIndent, "addAnnotations", description);
            try {
                return service.addAnnotations(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.addAnnotations(arg0, arg1, arg2);
        }
    }

    public void cancel(AsynchRequest arg0) throws RemoteException {
        if (infoEnabled) {
            String description = "arg0: " + arg0;
            PerfTimer timer = startTimer(info, infoIndent, "cancel", description);
            try {
                service.cancel(arg0);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            service.cancel(arg0);
        }
    }

    public BaseClass[] copy(BaseClass[] arg0, SearchPathSingleObject arg1, CopyOptions arg2) throws RemoteException {
        if (infoEnabled) {
            // Same three-part description as add. arg0 is the source array, so it also appears
            // only as type and hash.
            String description = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;
            PerfTimer timer = startTimer(info, infoIndent, "copy", description);
            try {
                return service.copy(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.copy(arg0, arg1, arg2);
        }
    }

    public void copyAccount(SearchPathSingleObject arg0, SearchPathSingleObject arg1, Option[] arg2) throws RemoteException {
        if (infoEnabled) {
            String description = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;
            PerfTimer timer = startTimer(info, infoIndent, "copyAccount", description);
            try {
                service.copyAccount(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            service.copyAccount(arg0, arg1, arg2);
        }
    }

    public BaseClass[] copyRename(BaseClass[] arg0, SearchPathSingleObject arg1, String[] arg2, CopyOptions arg3) throws RemoteException {
        if (infoEnabled) {
            // With four arguments the description reads "arg0: ..., arg1: ..., arg2: ..., arg3:
            // ...". A null options object ends the string with "arg3: null".
            String description = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2 + ", arg3: " + arg3;
            PerfTimer timer = startTimer(info, infoIndent, "copyRename", description);
            try {
                return service.copyRename(arg0, arg1, arg2, arg3);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.copyRename(arg0, arg1, arg2, arg3);
        }
    }

    public int delete(BaseClass[] arg0, DeleteOptions arg1) throws RemoteException {
        if (infoEnabled) {
            String description = "arg0: " + arg0 + ", arg1: " + arg1;
            PerfTimer timer = startTimer(info, infoIndent, "delete", description);
            try {
                // The int result passes through unchanged on both paths, and timing does not alter
                // it.
                return service.delete(arg0, arg1);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.delete(arg0, arg1);
        }
    }

    public void deleteAccount(SearchPathSingleObject arg0, Option[] arg1) throws RemoteException {
        if (infoEnabled) {
            String description = "arg0: " + arg0 + ", arg1: " + arg1;
            PerfTimer timer = startTimer(info, infoIndent, "deleteAccount", description);
            try {
                service.deleteAccount(arg0, arg1);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            service.deleteAccount(arg0, arg1);
        }
    }

    // Tenant operations are not forwarded to the wrapped service.
    public void deleteTenants(String[] arg0) throws RemoteException {

    }

    public String determineRouting(SearchPathSingleObject[] arg0) throws RemoteException {
        if (infoEnabled) {
            // The whole SearchPathSingleObject array goes into the description as one
            // type-and-hash value, whatever its length.
            String description = "arg0: " + arg0;
            PerfTimer timer = startTimer(info, infoIndent, "determineRouting", description);
            try {
                return service.determineRouting(arg0);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.determineRouting(arg0);
        }
    }

    public void elect() throws RemoteException {
        if (infoEnabled) {
            // This call has no arguments, so the description passed to startTimer is the empty
            // string.
            String description = "";
            PerfTimer timer = startTimer(info, infoIndent, "elect", description);
            try {
                service.elect();
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            service.elect();
        }
    }

    public String getActiveContentManager() throws RemoteException {
        if (infoEnabled) {
            // Also has no arguments, so it gets an empty description. The String result is
            // returned untouched.
            String description = "";
            PerfTimer timer = startTimer(info, infoIndent, "getActiveContentManager", description);
            try {
                return service.getActiveContentManager();
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.getActiveContentManager();
        }
    }

    public Option[] getDeploymentOptions(String arg0, Option[] arg1) throws RemoteException {
        if (infoEnabled) {
            String description = "arg0: " + arg0 + ", arg1: " + arg1;
            PerfTimer timer = startTimer(info, infoIndent, "getDeploymentOptions", description);
            try {
                return service.getDeploymentOptions(arg0, arg1);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.getDeploymentOptions(arg0, arg1);
        }
    }

    public boolean[] havePassportsExpired(String[] arg0) throws RemoteException {
        if (infoEnabled) {
            // Only the String[] argument enters the description, as type and hash. The boolean[]
            // result is not logged.
            String description = "arg0: " + arg0;
            PerfTimer timer = startTimer(info, infoIndent, "havePassportsExpired", description);
            try {
                return service.havePassportsExpired(arg0);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.havePassportsExpired(arg0);
        }
    }

    public String[] listArchives() throws RemoteException {
        if (infoEnabled) {
            // No arguments and an empty description. The String[] result comes straight from the
            // wrapped service.
            String description = "";
            PerfTimer timer = startTimer(info, infoIndent, "listArchives", description);
            try {
                return service.listArchives();
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.listArchives();
        }
    }

    /**
     * Returns null at once, with no call to the wrapped service and no timer, so any caller using
     * this wrapper must handle a null array.
     */
    public TenantInfo[] listTenants(ListTenantsOptions arg0) throws RemoteException {
        return null;
    }

    public void logoff() throws RemoteException {
        if (infoEnabled) {
            String description = "";
            // logoff is timed the same way as logon, so a session's start and end calls can be
            // measured side by side under the same logger.
            PerfTimer timer = startTimer(info, infoIndent, "logoff", description);
            try {
                service.logoff();
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            service.logoff();
        }
    }

    public void logon(XmlEncodedXML arg0, SearchPathSingleObject[] arg1) throws RemoteException {
        if (infoEnabled) {
            // Both logon arguments go into the description through string concatenation. arg1 is
            // an array and prints as type and hash.
            String description = "arg0: " + arg0 + ", arg1: " + arg1;
            PerfTimer timer = startTimer(info, infoIndent, "logon", description);
            try {
                service.logon(arg0, arg1);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            service.logon(arg0, arg1);
        }
    }

    public BaseClass[] move(BaseClass[] arg0, SearchPathSingleObject arg1, MoveOptions arg2) throws RemoteException {
        if (infoEnabled) {
            String description = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;
            PerfTimer timer = startTimer(info, infoIndent, "move", description);
            try {
                return service.move(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.move(arg0, arg1, arg2);
        }
    }

    public BaseClass[] moveRename(BaseClass[] arg0, SearchPathSingleObject arg1, String[] arg2, MoveOptions arg3) throws RemoteException {
        if (infoEnabled) {
            // Same four-part description as copyRename, with MoveOptions in place of CopyOptions.
            String description = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2 + ", arg3: " + arg3;
            PerfTimer timer = startTimer(info, infoIndent, "moveRename", description);
            try {
                return service.moveRename(arg0, arg1, arg2, arg3);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.moveRename(arg0, arg1, arg2, arg3);
        }
    }

    public void ping(PingOptions arg0) throws RemoteException {
        if (infoEnabled) {
            // ping is timed as well, so when info is enabled its round trip is measured the same
            // way as heavier calls.
            String description = "arg0: " + arg0;
            PerfTimer timer = startTimer(info, infoIndent, "ping", description);
            try {
                service.ping(arg0);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            service.ping(arg0);
        }
    }

    public BaseClass[] query(SearchPathMultipleObject arg0, PropEnum[] arg1, Sort[] arg2, QueryOptions arg3) throws RemoteException {
        if (infoEnabled) {
            // Example: query(path, props, null, opts) gives "arg0: <path text>, arg1:
            // [L...PropEnum;@<hash>, arg2: null, arg3: <opts text>".
            String description = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2 + ", arg3: " + arg3;
            PerfTimer timer = startTimer(info, infoIndent, "query", description);
            try {
                return service.query(arg0, arg1, arg2, arg3);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.query(arg0, arg1, arg2, arg3);
        }
    }

    public QueryCountResult[] queryCount(SearchPathMultipleObject arg0, PropEnum arg1, QueryCountOptions arg2) throws RemoteException {
        if (infoEnabled) {
            String description = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;
            PerfTimer timer = startTimer(info, infoIndent, "queryCount", description);
            try {
                return service.queryCount(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.queryCount(arg0, arg1, arg2);
        }
    }

    public QueryReply[] queryMultiple(QueryRequest[] arg0) throws RemoteException {
        if (infoEnabled) {
            // The QueryRequest array is logged as one type-and-hash value, so the description does
            // not show how many requests it holds.
            String description = "arg0: " + arg0;
            PerfTimer timer = startTimer(info, infoIndent, "queryMultiple", description);
            try {
                return service.queryMultiple(arg0);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.queryMultiple(arg0);
        }
    }

    public QueryMultipleResult queryMultipleCache(QueryRequest[] arg0, QueryMultipleOptions arg1) throws RemoteException {
        if (infoEnabled) {
            String description = "arg0: " + arg0 + ", arg1: " + arg1;
            // Like queryMultiple but with options; the options object prints through its own
            // toString.
            PerfTimer timer = startTimer(info, infoIndent, "queryMultipleCache", description);
            try {
                return service.queryMultipleCache(arg0, arg1);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.queryMultipleCache(arg0, arg1);
        }
    }

    public String[] queryTenantMembership(String[] arg0) throws RemoteException {
        // Returns null at once, with no call to the wrapped service and no timer, the same as
        // listTenants.
        return null;
    }

    public void release(AsynchRequest arg0) throws RemoteException {
        if (infoEnabled) {
            String description = "arg0: " + arg0;
            PerfTimer timer = startTimer(info, infoIndent, "release", description);
            try {
                service.release(arg0);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            service.release(arg0);
        }
    }

    public AsynchReply run(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        if (infoEnabled) {
            String description = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;
            // The timer measures only this first run call. Any later wait or release for the same
            // request is timed separately by those methods.
            PerfTimer timer = startTimer(info, infoIndent, "run", description);
            try {
                return service.run(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.run(arg0, arg1, arg2);
        }
    }

    public AsynchReply runSpecification(AsynchSpecification arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        if (infoEnabled) {
            String description = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;
            // Same three-part description and timing as run, with an AsynchSpecification in place
            // of a search path.
            PerfTimer timer = startTimer(info, infoIndent, "runSpecification", description);
            try {
                return service.runSpecification(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.runSpecification(arg0, arg1, arg2);
        }
    }

    public void selectRoles(SearchPathSingleObject[] arg0) throws RemoteException {
        if (infoEnabled) {
            String description = "arg0: " + arg0;
            PerfTimer timer = startTimer(info, infoIndent, "selectRoles", description);
            try {
                service.selectRoles(arg0);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            service.selectRoles(arg0);
        }
    }

    /**
     * The BaseClass[] result is returned as the service gives it. Only the argument array enters
     * the description.
     */
    public BaseClass[] update(BaseClass[] arg0, UpdateOptions arg1) throws RemoteException {
        if (infoEnabled) {
            String description = "arg0: " + arg0 + ", arg1: " + arg1;
            PerfTimer timer = startTimer(info, infoIndent, "update", description);
            try {
                return service.update(arg0, arg1);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.update(arg0, arg1);
        }
    }

    /**
     * This three-argument wait overloads Object.wait rather than overriding it, since Object has
     * no wait with these parameter types. It forwards to the service's asynchronous wait.
     */
    public AsynchReply wait(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws RemoteException {
        if (infoEnabled) {
            String description = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;
            PerfTimer timer = startTimer(info, infoIndent, "wait", description);
            try {
                return service.wait(arg0, arg1, arg2);
            } finally {
                // Stopping the timer in finally closes the measurement whether the wait returns a
                // reply or throws.
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.wait(arg0, arg1, arg2);
        }
    }

}
