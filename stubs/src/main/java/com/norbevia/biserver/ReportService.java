// Stand-in for the BI server's report service and index search service (asynchronous conversations): runs answered page by page from the outputs stored with each report, with a prompt step for reports that have required parameters.
package com.norbevia.biserver;

import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailContext;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailParameterValues;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportOutput;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportStatus;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailUnstructuredData;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSecondaryRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.EncodingEnum;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.RunOptionEncoding;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.RunOptionStringArray;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.activation.DataHandler;
import javax.activation.DataSource;

import org.apache.axis.attachments.AttachmentPart;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Every request that does work (run, runSpecification, collectParameterValues with questions
 * left, forward, the page moves, getObjectContext, an index search) first answers "working"; the
 * next wait answers "complete" and offers getOutput (a context or search reply carries its result
 * at once). getOutput gives the current page: as text in AsynchDetailReportOutput.outputPages and,
 * when attachmentEncoding MIME was asked for, as an attachment; a run of a report whose required
 * parameters are not answered gives the stored prompt page with the status prompting instead.
 * collectParameterValues and forward end the conversation (conversationComplete, with the
 * parameter values) once every required parameter has an answer. release and cancel end it.
 * The conversation id travels in the primary request's stateData.
 */
final class ReportService {
    private static final String PROMPT_FORMAT = "prompt";
    private static final String CONTEXT_FORMAT = "context";

    private final ContentManager cm;
    private final Map<String, Run> runs = new ConcurrentHashMap<String, Run>();
    private final AtomicInteger ids = new AtomicInteger();

    /** What a call gives back: the reply (null for release and cancel) and its attachments. */
    static final class Result {
        final Object reply;
        final Object[] attachments;

        Result(Object reply, Object[] attachments) {
            this.reply = reply;
            this.attachments = attachments;
        }
    }

    /** One conversation. */
    private static final class Run {
        final String id;
        final String kind; // run, prompt, context, search
        final CMObject report;
        final Account owner;
        final String format;
        final boolean mime;
        final Map<String, ParameterValue> answers = new LinkedHashMap<String, ParameterValue>();
        int page;
        String result; // context or search result

        Run(String id, String kind, CMObject report, Account owner, String format, boolean mime) {
            this.id = id;
            this.kind = kind;
            this.report = report;
            this.owner = owner;
            this.format = format;
            this.mime = mime;
        }
    }

    ReportService(ContentManager cm) {
        this.cm = cm;
    }

    Result call(String service, String method, Object[] args, Caller caller) throws CMFault {
        if ("indexSearchService".equals(service)) {
            return indexSearch(method, args, caller);
        }
        switch (method) {
            case "run":
                return start("run", StoredReports.runnable(cm, caller, path(args[0])), caller, (ParameterValue[]) args[1], (Option[]) args[2]);
            case "runSpecification":
                return start("run", bySpecification(caller, (AsynchSpecification) args[0]), caller, (ParameterValue[]) args[1], (Option[]) args[2]);
            case "collectParameterValues":
                return start("prompt", StoredReports.runnable(cm, caller, path(args[0])), caller, (ParameterValue[]) args[1], (Option[]) args[2]);
            case "getObjectContext":
                return start("context", StoredReports.readable(cm, caller, path(args[0])), caller, (ParameterValue[]) args[1], (Option[]) args[2]);
            case "wait": {
                Run run = run((AsynchRequest) args[0], caller);
                return new Result(reply(run, AsynchReplyStatusEnum.complete, ready(run)), null);
            }
            case "getOutput":
                return output(run((AsynchRequest) args[0], caller));
            case "forward": {
                Run run = run((AsynchRequest) args[0], caller);
                answer(run, (ParameterValue[]) args[1]);
                return continueRun(run);
            }
            case "nextPage":
            case "previousPage":
            case "firstPage":
            case "lastPage":
            case "currentPage": {
                Run run = run((AsynchRequest) args[0], caller);
                int last = StoredReports.pages(cm.store(), run.report, run.format).size() - 1;
                run.page = method.equals("nextPage") ? Math.min(run.page + 1, last) : method.equals("previousPage") ? Math.max(run.page - 1, 0)
                        : method.equals("firstPage") ? 0 : method.equals("lastPage") ? last : run.page;
                return new Result(reply(run, AsynchReplyStatusEnum.working, "wait", "cancel"), null);
            }
            case "release":
            case "cancel":
                runs.remove(run((AsynchRequest) args[0], caller).id);
                return new Result(null, null);
            default:
                throw new CMFault("rsvUnsupported", "RSV-SRV-0011 The report service stand-in does not answer " + method, false);
        }
    }

    private static String path(Object searchPath) throws CMFault {
        if (searchPath == null || ((SearchPathSingleObject) searchPath).get_value() == null) {
            throw CMFault.badRequest("no search path");
        }
        return ((SearchPathSingleObject) searchPath).get_value();
    }

    /** The report whose stored specification is the given one. */
    private CMObject bySpecification(Caller caller, AsynchSpecification specification) throws CMFault {
        String spec = specification == null || specification.getValue() == null ? null : specification.getValue().getValue();
        for (CMObject o : cm.query(caller, "//report", null, false)) {
            if (spec != null && spec.equals(o.property("specification"))) {
                return StoredReports.runnable(cm, caller, "storeID(\"" + o.storeID + "\")");
            }
        }
        throw new CMFault("rsvNoReport", "RSV-SRV-0040 No report in the content store has the given specification.", false);
    }

    private Result start(String kind, CMObject report, Caller caller, ParameterValue[] parameters, Option[] options) throws CMFault {
        String format = "HTML";
        boolean mime = false;
        for (Option o : options == null ? new Option[0] : options) {
            if (o instanceof RunOptionStringArray && ((RunOptionStringArray) o).getName() == RunOptionEnum.outputFormat
                    && ((RunOptionStringArray) o).getValue().length > 0) {
                format = ((RunOptionStringArray) o).getValue()[0];
            } else if (o instanceof RunOptionEncoding && ((RunOptionEncoding) o).getName() == RunOptionEnum.attachmentEncoding) {
                mime = ((RunOptionEncoding) o).getValue() == EncodingEnum.MIME;
            }
        }
        Run run = new Run("rs" + ids.incrementAndGet(), kind, report, caller.account, format, mime);
        answer(run, parameters);
        if (kind.equals("context")) {
            run.result = new String(StoredReports.pages(cm.store(), report, CONTEXT_FORMAT).get(0), StandardCharsets.UTF_8);
        }
        runs.put(run.id, run);
        System.out.println("biserver: report service " + kind + " " + run.id + " of " + report.searchPath() + " as " + caller.describe());
        return continueRun(run);
    }

    /** The next step once the answers changed: a prompt conversation with every answer given is complete. */
    private Result continueRun(Run run) {
        if (run.kind.equals("prompt") && StoredReports.unanswered(cm.store(), run.report, run.answers.keySet()).isEmpty()) {
            runs.remove(run.id);
            AsynchReply reply = reply(run, AsynchReplyStatusEnum.conversationComplete);
            AsynchDetailParameterValues values = new AsynchDetailParameterValues();
            values.setParameters(run.answers.values().toArray(new ParameterValue[0]));
            reply.setDetails(new AsynchDetail[] { values });
            return new Result(reply, null);
        }
        return new Result(reply(run, AsynchReplyStatusEnum.working, "wait", "cancel"), null);
    }

    private static void answer(Run run, ParameterValue[] parameters) {
        for (ParameterValue p : parameters == null ? new ParameterValue[0] : parameters) {
            ParmValueItem[] values = p.getValue();
            if (p.getName() != null && values != null && values.length > 0) {
                run.answers.put(p.getName(), p);
            }
        }
    }

    /** The secondary requests of a run that finished working. */
    private static String[] ready(Run run) {
        return run.kind.equals("context") ? new String[] { "release" } : new String[] { "getOutput", "release" };
    }

    private Result output(Run run) throws CMFault {
        boolean prompting = run.kind.equals("prompt") || !StoredReports.unanswered(cm.store(), run.report, run.answers.keySet()).isEmpty();
        List<byte[]> pages = StoredReports.pages(cm.store(), run.report, prompting ? PROMPT_FORMAT : run.format);
        int page = prompting ? 0 : Math.min(run.page, pages.size() - 1);
        List<String> next = new ArrayList<String>();
        if (!prompting) {
            if (page + 1 < pages.size()) {
                next.add("nextPage");
            }
            if (page > 0) {
                next.add("previousPage");
            }
            next.addAll(Arrays.asList("firstPage", "lastPage", "currentPage"));
        } else {
            next.add("forward");
        }
        next.add("release");
        AsynchReply reply = reply(run, AsynchReplyStatusEnum.complete, next.toArray(new String[0]));
        byte[] bytes = pages.get(page);
        AsynchDetailReportOutput output = new AsynchDetailReportOutput();
        output.setOutputPages(new String[] { new String(bytes, StandardCharsets.UTF_8) });
        if (prompting) {
            AsynchDetailReportStatus status = new AsynchDetailReportStatus();
            status.setStatus(AsynchDetailReportStatusEnum.prompting);
            reply.setDetails(new AsynchDetail[] { status, output });
        } else {
            reply.setDetails(new AsynchDetail[] { output });
        }
        Object[] attachments = run.mime ? new Object[] { attachment(bytes, CMItemXml.contentType(prompting ? "HTML" : run.format)) } : null;
        return new Result(reply, attachments);
    }

    private Run run(AsynchRequest request, Caller caller) throws CMFault {
        XmlEncodedXML state = request == null ? null : request.getStateData();
        Run run = state == null ? null : runs.get(state.get_value());
        if (run == null || (run.owner != null && !run.owner.sameUser(caller.account))) {
            throw new CMFault("rsvConversation", "RSV-SRV-0025 The conversation is unknown or has ended.", false);
        }
        return run;
    }

    private static AsynchReply reply(Run run, AsynchReplyStatusEnum status, String... secondary) {
        AsynchReply reply = new AsynchReply();
        reply.setStatus(status);
        AsynchRequest primary = new AsynchRequest();
        primary.setName(run.kind);
        if (run.report != null) {
            primary.setObjectPath(new SearchPathSingleObject(run.report.searchPath()));
        }
        primary.setStateData(new XmlEncodedXML(run.id));
        reply.setPrimaryRequest(primary);
        AsynchSecondaryRequest[] requests = new AsynchSecondaryRequest[secondary.length];
        for (int i = 0; i < secondary.length; i++) {
            requests[i] = new AsynchSecondaryRequest();
            requests[i].setName(secondary[i]);
        }
        reply.setSecondaryRequests(requests);
        if (status == AsynchReplyStatusEnum.complete && run.result != null) {
            if (run.kind.equals("context")) {
                AsynchDetailContext context = new AsynchDetailContext();
                context.setContext(new XmlEncodedXML(Http.xmlEscape(run.result)));
                reply.setDetails(new AsynchDetail[] { context });
            } else {
                AsynchDetailUnstructuredData data = new AsynchDetailUnstructuredData();
                data.setData(new XmlEncodedXML(Http.xmlEscape(run.result)));
                reply.setDetails(new AsynchDetail[] { data });
            }
        } else {
            reply.setDetails(new AsynchDetail[0]);
        }
        return reply;
    }

    private static AttachmentPart attachment(final byte[] bytes, final String contentType) {
        return new AttachmentPart(new DataHandler(new DataSource() {
            public InputStream getInputStream() {
                return new ByteArrayInputStream(bytes);
            }

            public OutputStream getOutputStream() {
                throw new UnsupportedOperationException("a report output is read only");
            }

            public String getContentType() {
                return contentType;
            }

            public String getName() {
                return "output";
            }
        }));
    }

    // ---- index search

    private static final String CS = "http://developer.norbevia.com/schemas/cs/";

    /**
     * runSpecification reads the terms, page size and type list of the search query (cs:document)
     * and finds the objects under /content and the personal folder whose name or description holds
     * every term; the result comes with the wait that follows, as XML-encoded cs:item elements
     * (cs:id = store ID, cs:type = class).
     */
    private Result indexSearch(String method, Object[] args, Caller caller) throws CMFault {
        switch (method) {
            case "runSpecification": {
                Document query;
                try {
                    AsynchSpecification spec = (AsynchSpecification) args[0];
                    query = DocumentHelper.parseText(spec.getValue().getValue());
                } catch (DocumentException | NullPointerException e) {
                    throw CMFault.badRequest("the search specification is not a search query");
                }
                Map<String, String> ns = Map.of("cs", CS);
                String terms = text(query, "//cs:terms", ns).toLowerCase();
                int pageSize = Integer.parseInt(text(query, "//cs:pageSize", ns).length() == 0 ? "40" : text(query, "//cs:pageSize", ns));
                Set<String> types = new java.util.HashSet<String>();
                org.dom4j.XPath typeList = query.createXPath("//cs:typeList/cs:type");
                typeList.setNamespaceURIs(ns);
                for (Object t : typeList.selectNodes(query)) {
                    types.add(((Element) t).getTextTrim());
                }
                StringBuilder result = new StringBuilder("<cs:document xmlns:cs=\"" + CS + "\"><cs:results>");
                int count = 0;
                for (CMObject o : cm.query(caller, "/content//* | ~//*", null, false)) {
                    String text = (o.name + " " + (o.property("defaultDescription") == null ? "" : o.property("defaultDescription"))).toLowerCase();
                    boolean match = types.contains(o.objectClass) && count < pageSize;
                    for (String term : terms.split("\\s+")) {
                        match &= text.contains(term);
                    }
                    if (match) {
                        count++;
                        result.append("<cs:item><cs:id>").append(o.storeID).append("</cs:id><cs:type>").append(o.objectClass)
                                .append("</cs:type><cs:title>").append(Http.xmlEscape(o.name)).append("</cs:title></cs:item>");
                    }
                }
                result.append("</cs:results></cs:document>");
                Run run = new Run("is" + ids.incrementAndGet(), "search", null, caller.account, "XML", false);
                run.result = result.toString();
                runs.put(run.id, run);
                System.out.println("biserver: index search " + run.id + " for '" + terms + "' found " + count);
                return new Result(reply(run, AsynchReplyStatusEnum.working, "wait", "cancel"), null);
            }
            case "wait": {
                Run run = run((AsynchRequest) args[0], caller);
                return new Result(reply(run, AsynchReplyStatusEnum.complete, "release"), null);
            }
            case "release":
                runs.remove(run((AsynchRequest) args[0], caller).id);
                return new Result(null, null);
            default:
                throw new CMFault("rsvUnsupported", "The index search stand-in does not answer " + method, false);
        }
    }

    private static String text(Document doc, String xpath, Map<String, String> ns) {
        org.dom4j.XPath x = doc.createXPath(xpath);
        x.setNamespaceURIs(ns);
        org.dom4j.Node n = x.selectSingleNode(doc);
        return n == null ? "" : n.getText().trim();
    }
}
