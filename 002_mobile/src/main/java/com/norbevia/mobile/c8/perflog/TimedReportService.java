/*
 * Wraps a report service port type so that calls made through it can be timed and logged under
 * this class's own performance logger name. The constructor passes the wrapped object, cast to an
 * Axis Stub, together with that name to TimedStub, and also keeps it as a port type for
 * forwarding. The forwarding methods share one shape. If the inherited infoEnabled flag is set,
 * they format their arguments, start a PerfTimer, make the same call on the wrapped service and
 * stop the timer in a finally block; if it is not set, they just call the service. Results and
 * exceptions from the service pass back to the caller unchanged.
 */
package com.norbevia.mobile.c8.perflog;

import com.norbevia.developer.schemas.bibus._3.AddOptions;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.AuthoredReport;
import com.norbevia.developer.schemas.bibus._3.DrillPath;
import com.norbevia.developer.schemas.bibus._3.MapFeatureInfo;
import com.norbevia.developer.schemas.bibus._3.MapInfo;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ReportServiceAnalysisSpecification;
import com.norbevia.developer.schemas.bibus._3.ReportServiceQuerySpecification;
import com.norbevia.developer.schemas.bibus._3.ReportService_PortType;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.UpdateOptions;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.norbevia.pogo.util.PerfTimer;

import org.apache.axis.client.Stub;

/**
 * This class extends a TimedStub and overrides the methods to log their
 * performance.
 * 
 */
public class TimedReportService extends TimedStub implements ReportService_PortType {
    /**
     * Logger name used both by the constructor, which hands it to TimedStub, and by the static
     * isLoggerEnabled check. Renaming it moves this wrapper's timing entries to a different logger
     * and changes the name that isLoggerEnabled looks up.
     */
    private static final String LOGGER_NAME = "Perf.MOB.C8.ReportService";

    /**
     * The same object given to the constructor, kept under its port type so the forwarding methods
     * can call the report operations on it. The superclass receives it separately, cast to Stub.
     * It is set once in the constructor and not reassigned anywhere in this class.
     */
    private ReportService_PortType service;

    /**
     * Static check that asks the PerfLoggerFactory singleton whether the logger named LOGGER_NAME
     * is enabled for the inherited fatal value. Because it is static it works before any wrapper
     * exists. Java lets a static method read only static members, so fatal must be a static member
     * reachable from TimedStub.
     */
    public static boolean isLoggerEnabled() {
        return PerfLoggerFactory.getInstance().isLoggerEnabled(fatal, LOGGER_NAME);
    }

    /**
     * Constructor. Providing a porttype instance to this constructor allows all
     * future calls to it to be logged. This is useful to encapsulate logging
     * when the client is not aware of what instance of the service it's using.
     * 
     * @param service Class implementing the ReportService_PortType interface
     */
    public TimedReportService(ReportService_PortType service) {
        // The cast requires the given port type to also be an Axis Stub; any other implementation
        // fails here with a ClassCastException before the wrapper exists. A null service passes
        // the cast and reaches the superclass as null.
        super((Stub) service, LOGGER_NAME);
        // Stored only after super returns, because Java requires the superclass constructor call
        // to come first. The forwarding methods read this field, not the Stub held by TimedStub.
        this.service = service;

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#_private
     * (java.lang.String,
     * com.norbevia.developer.schemas.bibus._3.XmlEncodedXML)
     */
    public XmlEncodedXML _private(String methodName, XmlEncodedXML inXML) throws java.rmi.RemoteException {
        // infoEnabled is inherited from TimedStub and read on every call. When it is false the
        // else branch forwards at once, so no argument text is built and no timer is started, and
        // a disabled logger costs only this test.
        if (infoEnabled) {

            // Concatenation turns each argument into text through toString and writes a null as
            // the word null, so a methodName of "ping" with a null inXML yields "arg0: ping, arg1:
            // null".
            String paramMessage = "arg0: " + methodName + ", arg1: " + inXML;

            // startTimer comes from TimedStub and receives the inherited info value, a fixed
            // six-space string, the operation label and the argument text. The PerfTimer it
            // returns is the handle that stopTimer needs later.
            PerfTimer perfTimer = startTimer(info, "      ", "_private", paramMessage);
            // The try opens only after the timer exists, so if startTimer itself throws there is
            // no timer to stop and the finally block is never entered.
            try {
                // Whatever XmlEncodedXML the wrapped service returns is handed back as it is.
                // There is no catch clause, so a RemoteException or runtime exception from the
                // service reaches the caller unchanged.
                return service._private(methodName, inXML);
            } finally {
                // Runs on both a normal return and an exception, so a failed remote call is still
                // measured. The result computed in the try is held back until the timer has been
                // stopped.
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            // Untimed path with the same arguments and result as the timed one, so switching
            // logging on or off never changes what callers receive.
            return service._private(methodName, inXML);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#add(com
     * .norbevia.developer.schemas.bibus._3.SearchPathSingleObject,
     * com.norbevia.developer.schemas.bibus._3.AuthoredReport,
     * com.norbevia.developer.schemas.bibus._3.AddOptions)
     */
    public AuthoredReport add(SearchPathSingleObject arg0, AuthoredReport arg1, AddOptions arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // A null in any of the three arguments is logged as the word null rather than failing,
            // because string concatenation never dereferences it. A null AddOptions, for example,
            // ends the text with "arg2: null".
            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            // The text was built before this call, so formatting the three arguments is not part
            // of the measured time; only the forwarded call below is.
            PerfTimer perfTimer = startTimer(info, "      ", "add", paramMessage);
            try {
                // The AuthoredReport returned by the wrapped service's add is passed straight back
                // to the caller.
                return service.add(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            // Disabled path: forwards the same three arguments and returns the service's report
            // with no timing.
            return service.add(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#addDrillPath
     * (com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject,
     * com.norbevia.developer.schemas.bibus._3.DrillPath,
     * com.norbevia.developer.schemas.bibus._3.AddOptions)
     */
    public DrillPath addDrillPath(SearchPathSingleObject arg0, DrillPath arg1, AddOptions arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // The DrillPath argument appears in the text through its own toString. If that type
            // does not override toString, only its class name and an identity hash code are
            // written.
            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            // A label separate from add's keeps the two operations apart in the timing output,
            // even though both take a search path, an object and AddOptions.
            PerfTimer perfTimer = startTimer(info, "      ", "addDrillPath", paramMessage);
            try {
                return service.addDrillPath(arg0, arg1, arg2);
            } finally {
                // Stops the timer even when addDrillPath throws; in that case the logged time runs
                // from the start of the call to the failure.
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.addDrillPath(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#back(com
     * .norbevia.developer.schemas.bibus._3.AsynchRequest,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply back(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // arg1 and arg2 are arrays, and Java arrays do not override toString. The text
            // therefore shows only a type code such as "[Lcom...ParameterValue;@" followed by a
            // hex hash code, never the parameter values themselves. A null array is written as
            // null.
            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "back", paramMessage);
            try {
                // The AsynchReply is returned without being inspected. Any later call that uses
                // it, such as wait or a page request, is timed as its own separate entry.
                return service.back(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            // Same forwarding without the timer; the reply and any exception are identical to the
            // timed branch.
            return service.back(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#cancel(com
     * .norbevia.developer.schemas.bibus._3.AsynchRequest)
     */
    public void cancel(AsynchRequest arg0) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // With a single argument there is no separator in the text; a null request logs as
            // "arg0: null".
            String paramMessage = "arg0: " + arg0;

            PerfTimer perfTimer = startTimer(info, "      ", "cancel", paramMessage);
            try {
                // Void call: nothing is returned from the try, so the method simply ends once the
                // finally block has stopped the timer.
                service.cancel(arg0);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            // There is no result to pass back; an exception from cancel still propagates to the
            // caller on this path as well.
            service.cancel(arg0);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#collectParameterValues
     * (com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply collectParameterValues(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // The first argument is a search path object rather than an asynchronous request, so
            // its toString fills the "arg0: " slot.
            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "collectParameterValues", paramMessage);
            try {
                // The call is synchronous from this wrapper's view, so the timer keeps running for
                // as long as the service takes to return and records the full wait the caller
                // sees.
                return service.collectParameterValues(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.collectParameterValues(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#collectParameterValuesSpecification
     * (com.norbevia.developer.schemas.bibus._3.AsynchSpecification,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply collectParameterValuesSpecification(AsynchSpecification arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        // This variant takes an AsynchSpecification first. Its own label keeps its timings apart
        // from collectParameterValues, which takes a search path instead.
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "collectParameterValuesSpecification", paramMessage);
            try {
                // Returns the service's AsynchReply unchanged once the finally block has stopped
                // the timer.
                return service.collectParameterValuesSpecification(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.collectParameterValuesSpecification(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#convertDrillThroughContext
     * (com.norbevia.developer.schemas.bibus._3.XmlEncodedXML,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply convertDrillThroughContext(XmlEncodedXML arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // The XmlEncodedXML first argument is written through its toString, so how much of the
            // embedded XML reaches the log depends entirely on that type.
            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "convertDrillThroughContext", paramMessage);
            try {
                // Exceptions thrown while converting are not caught here. They leave through the
                // finally block, which closes the timer first.
                return service.convertDrillThroughContext(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.convertDrillThroughContext(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#currentPage
     * (com.norbevia.developer.schemas.bibus._3.AsynchRequest,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply currentPage(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // Three-argument shape shared by the page operations: an asynchronous request followed
            // by the parameter and option arrays, which are logged by identity only.
            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "currentPage", paramMessage);
            try {
                // Each page call is its own timed entry, so asking for the current page twice
                // records two durations.
                return service.currentPage(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.currentPage(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#deliver
     * (com.norbevia.developer.schemas.bibus._3.AsynchRequest,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply deliver(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            // The timer starts immediately before the forwarded call, so the measured span matches
            // the remote deliver operation and nothing else.
            PerfTimer perfTimer = startTimer(info, "      ", "deliver", paramMessage);
            try {
                return service.deliver(arg0, arg1, arg2);
            } finally {
                // The timer is stopped here whether deliver returns a reply or throws.
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.deliver(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#drill(com
     * .norbevia.developer.schemas.bibus._3.AsynchRequest,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply drill(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // An empty ParameterValue array is still a non-null object, so it logs by identity
            // exactly like a full one; only a null array prints as null.
            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "drill", paramMessage);
            try {
                // The drill result comes back as an AsynchReply and is returned without change.
                return service.drill(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.drill(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#editAnalysis
     * (com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject,
     * java.lang.String, com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply editAnalysis(SearchPathSingleObject arg0, String arg1, ParameterValue[] arg2, Option[] arg3) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // Four arguments give a four-part text. A null search path, the String "x" and two
            // null arrays produce "arg0: null, arg1: x, arg2: null, arg3: null".
            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2 + ", arg3: " + arg3;

            PerfTimer perfTimer = startTimer(info, "      ", "editAnalysis", paramMessage);
            try {
                // All four arguments are forwarded in the same order they were logged, so the text
                // lines up with the parameter positions of the service call.
                return service.editAnalysis(arg0, arg1, arg2, arg3);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.editAnalysis(arg0, arg1, arg2, arg3);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#editAnalysisSpecification
     * (com.norbevia.developer.schemas.bibus._3.ReportServiceAnalysisSpecification
     * , java.lang.String, com.norbevia.developer.schemas.bibus._3.ParameterValue[]
     * , com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply editAnalysisSpecification(ReportServiceAnalysisSpecification arg0, String arg1, ParameterValue[] arg2, Option[] arg3) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // A String argument is inserted without quotes or escaping, so any commas it contains
            // run together with the separators in the logged text.
            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2 + ", arg3: " + arg3;

            PerfTimer perfTimer = startTimer(info, "      ", "editAnalysisSpecification", paramMessage);
            try {
                // Returns the reply for the analysis specification; the timer stops before the
                // value leaves the method.
                return service.editAnalysisSpecification(arg0, arg1, arg2, arg3);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.editAnalysisSpecification(arg0, arg1, arg2, arg3);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#editQuery(
     * com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject,
     * java.lang.String, com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply editQuery(SearchPathSingleObject arg0, String arg1, ParameterValue[] arg2, Option[] arg3) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // Same four-part layout as the analysis editors, with a search path first and a String
            // second.
            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2 + ", arg3: " + arg3;

            PerfTimer perfTimer = startTimer(info, "      ", "editQuery", paramMessage);
            try {
                // Forwards to editQuery on the wrapped object. The timed and untimed branches
                // differ only in the logging around this call.
                return service.editQuery(arg0, arg1, arg2, arg3);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.editQuery(arg0, arg1, arg2, arg3);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#editQuerySpecification
     * (com.norbevia.developer.schemas.bibus._3.ReportServiceQuerySpecification,
     * java.lang.String, com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply editQuerySpecification(ReportServiceQuerySpecification arg0, String arg1, ParameterValue[] arg2, Option[] arg3) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // The first argument is a ReportServiceQuerySpecification, and its toString supplies
            // the arg0 text.
            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2 + ", arg3: " + arg3;

            PerfTimer perfTimer = startTimer(info, "      ", "editQuerySpecification", paramMessage);
            try {
                return service.editQuerySpecification(arg0, arg1, arg2, arg3);
            } finally {
                // Closes the timer for editQuerySpecification on both success and failure.
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.editQuerySpecification(arg0, arg1, arg2, arg3);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#email(com
     * .norbevia.developer.schemas.bibus._3.AsynchRequest,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply email(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // Argument text is prepared only in the enabled branch, so the cost of calling
            // toString on the request is avoided when the logger is off.
            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "email", paramMessage);
            try {
                // The service's reply to the email request is returned unchanged.
                return service.email(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.email(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#findDrillThroughPaths
     * (com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply findDrillThroughPaths(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            // Has its own label, distinct from queryDrillPath, so the two search-path lookups are
            // reported separately.
            PerfTimer perfTimer = startTimer(info, "      ", "findDrillThroughPaths", paramMessage);
            try {
                // A RemoteException from the lookup passes through, and the finally block below
                // still runs.
                return service.findDrillThroughPaths(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.findDrillThroughPaths(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#firstPage
     * (com.norbevia.developer.schemas.bibus._3.AsynchRequest,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply firstPage(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // Page navigation calls share this shape. A sequence of firstPage and then nextPage
            // twice produces three separate timing entries, one per remote call.
            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "firstPage", paramMessage);
            try {
                // Returns the reply for the first page exactly as the service gave it.
                return service.firstPage(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.firstPage(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#forward
     * (com.norbevia.developer.schemas.bibus._3.AsynchRequest,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply forward(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            // The argument text is fixed before the timer starts and is not updated afterwards
            // with anything about the outcome of the call.
            PerfTimer perfTimer = startTimer(info, "      ", "forward", paramMessage);
            try {
                return service.forward(arg0, arg1, arg2);
            } finally {
                // Stopping here covers both a normal reply and any exception from forward.
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.forward(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#generatePrompts
     * (com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply generatePrompts(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // Takes a search path rather than a request, like run and query. Its arguments are
            // logged in the same order they are forwarded.
            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "generatePrompts", paramMessage);
            try {
                // The prompt-generation reply is returned to the caller as received.
                return service.generatePrompts(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.generatePrompts(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#getContext
     * (com.norbevia.developer.schemas.bibus._3.AsynchRequest,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply getContext(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "getContext", paramMessage);
            try {
                // The wrapper adds no caching, so repeated getContext calls each reach the service
                // and are each timed.
                return service.getContext(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.getContext(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#getMapFeatureInfo
     * (com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public MapFeatureInfo[] getMapFeatureInfo(Option[] arg0) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // The only argument is an Option array, so the text is either "arg0: null" or the
            // array's type code and hash code, never the options themselves.
            String paramMessage = "arg0: " + arg0;

            PerfTimer perfTimer = startTimer(info, "      ", "getMapFeatureInfo", paramMessage);
            try {
                // The result is an array of MapFeatureInfo rather than an AsynchReply, and it is
                // returned as the service gave it.
                return service.getMapFeatureInfo(arg0);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.getMapFeatureInfo(arg0);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#getMapInfo()
     */
    public MapInfo[] getMapInfo() throws java.rmi.RemoteException {
        if (infoEnabled) {

            // There are no arguments, so the message carries no argument text and only the label
            // identifies the call in the log.
            String paramMessage = "";

            PerfTimer perfTimer = startTimer(info, "      ", "getMapInfo", paramMessage);
            try {
                // Returns the service's MapInfo array directly after the timed call.
                return service.getMapInfo();
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.getMapInfo();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#getMapPreview
     * (java.lang.String)
     */
    public byte[] getMapPreview(java.lang.String arg0) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // The String argument is written into the text verbatim, so a name of "world" logs as
            // "arg0: world".
            String paramMessage = "arg0: " + arg0;

            PerfTimer perfTimer = startTimer(info, "      ", "getMapPreview", paramMessage);
            try {
                // The byte array reference from the service is returned without this wrapper
                // copying it; the timing covers the call that produced it.
                return service.getMapPreview(arg0);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.getMapPreview(arg0);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#getObjectContext
     * (com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply getObjectContext(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // Search path first, then the two arrays; the layout matches getParameters and run and
            // differs only in the label.
            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "getObjectContext", paramMessage);
            try {
                // The object context reply is forwarded back untouched.
                return service.getObjectContext(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.getObjectContext(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#getOutput
     * (com.norbevia.developer.schemas.bibus._3.AsynchRequest,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply getOutput(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            // Labelled getOutput, so these calls are timed apart from run and render even when
            // they use the same request object.
            PerfTimer perfTimer = startTimer(info, "      ", "getOutput", paramMessage);
            try {
                // Returns the output reply produced by the service without change.
                return service.getOutput(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.getOutput(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#getParameters
     * (com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply getParameters(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // Argument text for the parameter lookup: a search path's toString followed by the
            // identities of the two arrays.
            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "getParameters", paramMessage);
            try {
                // The search path, values and options are forwarded in that order, and the reply
                // is returned untouched.
                return service.getParameters(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.getParameters(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#getParametersSpecification
     * (com.norbevia.developer.schemas.bibus._3.AsynchSpecification,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply getParametersSpecification(AsynchSpecification arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        // Specification form of getParameters: an AsynchSpecification replaces the search path,
        // and a separate label keeps the entries distinct.
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "getParametersSpecification", paramMessage);
            try {
                return service.getParametersSpecification(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.getParametersSpecification(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#getPromptValues
     * (com.norbevia.developer.schemas.bibus._3.AsynchRequest,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply getPromptValues(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "getPromptValues", paramMessage);
            try {
                return service.getPromptValues(arg0, arg1, arg2);
            } finally {
                // The timer is stopped even if the prompt-value lookup fails, so an error path
                // still produces a duration.
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.getPromptValues(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#lastPage
     * (com.norbevia.developer.schemas.bibus._3.AsynchRequest,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply lastPage(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "lastPage", paramMessage);
            try {
                // A jump to the last page is timed as one call, because this wrapper sees only the
                // single remote request that makes it.
                return service.lastPage(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.lastPage(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#lineage(com
     * .norbevia.developer.schemas.bibus._3.AsynchRequest,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply lineage(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            // Labelled lineage; the argument text is computed once and used only for this entry.
            PerfTimer perfTimer = startTimer(info, "      ", "lineage", paramMessage);
            try {
                // The lineage reply is returned directly from the wrapped service.
                return service.lineage(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.lineage(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#nextPage
     * (com.norbevia.developer.schemas.bibus._3.AsynchRequest,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply nextPage(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "nextPage", paramMessage);
            try {
                // A RemoteException while paging forward is rethrown to the caller after the timer
                // stops.
                return service.nextPage(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.nextPage(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#previousPage
     * (com.norbevia.developer.schemas.bibus._3.AsynchRequest,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply previousPage(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "previousPage", paramMessage);
            try {
                // Returns the reply for the previous page; as with the other page moves, the
                // AsynchReply is not examined here.
                return service.previousPage(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.previousPage(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#print(com
     * .norbevia.developer.schemas.bibus._3.AsynchRequest,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply print(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // The three parts are joined with ", " separators, so a null request and two null
            // arrays give "arg0: null, arg1: null, arg2: null".
            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "print", paramMessage);
            try {
                // The print reply is returned as produced by the service.
                return service.print(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.print(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#query(com
     * .norbevia.developer.schemas.bibus._3.SearchPathSingleObject,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply query(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            // The query label is distinct from queryDrillPath's, even though both take a search
            // path followed by the two arrays.
            PerfTimer perfTimer = startTimer(info, "      ", "query", paramMessage);
            try {
                return service.query(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.query(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#queryDrillPath
     * (com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply queryDrillPath(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "queryDrillPath", paramMessage);
            try {
                // Forwards the drill path query and returns its reply once the finally block has
                // closed the timer.
                return service.queryDrillPath(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.queryDrillPath(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#release(com
     * .norbevia.developer.schemas.bibus._3.AsynchRequest)
     */
    public void release(AsynchRequest arg0) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // One argument and so no separator, as with cancel.
            String paramMessage = "arg0: " + arg0;

            PerfTimer perfTimer = startTimer(info, "      ", "release", paramMessage);
            try {
                // Void call: the try ends when release returns, and the finally block then stops
                // the timer before the method exits.
                service.release(arg0);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            service.release(arg0);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#render(com
     * .norbevia.developer.schemas.bibus._3.AsynchRequest,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply render(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            // The render call gets its own label, so rendering time is reported apart from run and
            // the page moves.
            PerfTimer perfTimer = startTimer(info, "      ", "render", paramMessage);
            try {
                // Returns the rendered reply without change.
                return service.render(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.render(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#run(com
     * .norbevia.developer.schemas.bibus._3.SearchPathSingleObject,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply run(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "run", paramMessage);
            try {
                // The timer spans only this single request, from sending it to receiving the
                // AsynchReply; follow-up calls on the reply are timed separately.
                return service.run(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.run(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#runSpecification
     * (com.norbevia.developer.schemas.bibus._3.AsynchSpecification,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply runSpecification(AsynchSpecification arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            // Specification form of run, timed under its own label.
            PerfTimer perfTimer = startTimer(info, "      ", "runSpecification", paramMessage);
            try {
                return service.runSpecification(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.runSpecification(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#save(com
     * .norbevia.developer.schemas.bibus._3.AsynchRequest,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply save(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            // The save reply is returned after the timer stops.
            PerfTimer perfTimer = startTimer(info, "      ", "save", paramMessage);
            try {
                return service.save(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.save(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#saveAs(com
     * .norbevia.developer.schemas.bibus._3.AsynchRequest,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply saveAs(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            // A label distinct from save's, so saving under a new name is reported on its own.
            PerfTimer perfTimer = startTimer(info, "      ", "saveAs", paramMessage);
            try {
                return service.saveAs(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.saveAs(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#testDataSourceConnection
     * (java.lang.String, com.norbevia.developer.schemas.bibus._3.XmlEncodedXML)
     */
    public void testDataSourceConnection(String arg0, XmlEncodedXML arg1) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // Two arguments, a String and an XmlEncodedXML, are logged in order; a null XML
            // argument appears as "arg1: null".
            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1;

            PerfTimer perfTimer = startTimer(info, "      ", "testDataSourceConnection", paramMessage);
            try {
                // Void call; if it throws, the attempt is still timed, since the finally block
                // stops the timer before the exception leaves.
                service.testDataSourceConnection(arg0, arg1);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            service.testDataSourceConnection(arg0, arg1);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#update(com
     * .norbevia.developer.schemas.bibus._3.AuthoredReport,
     * com.norbevia.developer.schemas.bibus._3.UpdateOptions)
     */
    public AuthoredReport update(AuthoredReport arg0, UpdateOptions arg1) throws java.rmi.RemoteException {
        if (infoEnabled) {

            // Two-part text for the report and its UpdateOptions, built only when logging is
            // enabled.
            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1;

            PerfTimer perfTimer = startTimer(info, "      ", "update", paramMessage);
            try {
                // Returns whatever AuthoredReport the service's update produces; this wrapper does
                // not compare it with the one passed in.
                return service.update(arg0, arg1);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.update(arg0, arg1);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#updateDrillPath
     * (com.norbevia.developer.schemas.bibus._3.DrillPath,
     * com.norbevia.developer.schemas.bibus._3.UpdateOptions)
     */
    public DrillPath updateDrillPath(DrillPath arg0, UpdateOptions arg1) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1;

            // Two-argument text for the drill path and its update options.
            PerfTimer perfTimer = startTimer(info, "      ", "updateDrillPath", paramMessage);
            try {
                // The updated DrillPath comes back from the service and is returned as is.
                return service.updateDrillPath(arg0, arg1);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.updateDrillPath(arg0, arg1);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#validate
     * (com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply validate(SearchPathSingleObject arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            // Validation of a search path object is labelled validate, apart from
            // validateSpecification.
            PerfTimer perfTimer = startTimer(info, "      ", "validate", paramMessage);
            try {
                // The validation reply is returned unchanged, including when it reports problems,
                // since this wrapper never examines it.
                return service.validate(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.validate(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#validateSpecification
     * (com.norbevia.developer.schemas.bibus._3.AsynchSpecification,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply validateSpecification(AsynchSpecification arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            // Specification form of validate, timed under its own label.
            PerfTimer perfTimer = startTimer(info, "      ", "validateSpecification", paramMessage);
            try {
                return service.validateSpecification(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.validateSpecification(arg0, arg1, arg2);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.developer.schemas.bibus._3.ReportService_PortType#wait(com
     * .norbevia.developer.schemas.bibus._3.AsynchRequest,
     * com.norbevia.developer.schemas.bibus._3.ParameterValue[],
     * com.norbevia.developer.schemas.bibus._3.Option[])
     */
    public AsynchReply wait(AsynchRequest arg0, ParameterValue[] arg1, Option[] arg2) throws java.rmi.RemoteException {
        // This wait takes three parameters, so it is a separate overload that does not replace
        // Object's wait methods and never touches this object's monitor.
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "wait", paramMessage);
            try {
                // Calls the three-argument wait on the wrapped service, which is the port type
                // operation and not the monitor wait of that object.
                return service.wait(arg0, arg1, arg2);
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
        } else {
            return service.wait(arg0, arg1, arg2);
        }
    }

    public AsynchReply normalizeSpecification(SearchPathSingleObject arg0, AsynchSpecification arg1, Option[] arg2) throws java.rmi.RemoteException {
        if (infoEnabled) {

            String paramMessage = "arg0: " + arg0 + ", arg1: " + arg1 + ", arg2: " + arg2;

            PerfTimer perfTimer = startTimer(info, "      ", "normalizeSpecification", paramMessage);
            try {
            } finally {
                perfLogger.stopTimer(perfTimer);
            }
            return null;
        } else {
            return null;
        }
    }
}
