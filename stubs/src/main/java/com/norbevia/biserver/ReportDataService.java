// Stand-in for the BI server's report data service (RDS) at <dispatcher>/rds/...: report conversations answered page by page from the layout-data outputs stored with each report, prompt descriptions and prompt pages.
package com.norbevia.biserver;

import com.norbevia.ccs.service.Conversation;
import com.norbevia.ccs.service.Norbevia8Connector;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The protocol of the report data client (described on the ccs stand-in Norbevia8Connector):
 * POST {@code pagedReportData/report/<storeID>} (or {@code .../searchPath/<path>},
 * {@code reportData/...}) starts a conversation and answers its first page at once;
 * {@code sessionOutput/conversationID/<id>} answers the current page, {@code /next} and
 * {@code /drill} (fields context, direction) start work ("working", no body) that the following
 * {@code /wait} completes with the page (the current page while work is pending is "working" too), {@code /release} ends the conversation and
 * {@code /saveState} answers its state as the client persists it. Replies carry the headers
 * X-RDS-ConversationID, X-RDS-Status and X-RDS-SecondaryCommands (NEXT while pages remain, never for
 * a dashboard, whose runner pages through its first reply).
 * {@code promptDescription/report/<storeID>} describes the required parameters that the prompt
 * answers (field xmlData) leave open ({@code rds:GetPromptDescriptionResponse} with
 * {@code rds:prompts/rds:item/rds:PListBox} and the {@code rds:conversationID} of the prompt
 * conversation it starts, all in the rds namespace); it
 * describes a tree parameter as {@code PTreePrompt} with its top nodes; the conversation's
 * {@code treepromptnode/conversationID/<id>} answers the child nodes of the node that the answers
 * (xmlData) name; {@code reportPrompts/report/<storeID>} starts a prompt conversation while
 * parameters are open and redirects to it: its {@code sessionOutput/conversationID/<id>} (or
 * {@code .../forward}) records the answers posted to it (xmlData) and answers the stored
 * layout-data prompt page while parameters are open, then the answers it holds
 * ({@code rds:promptAnswers}); with none open reportPrompts answers an empty layout-data document,
 * and for a dashboard the store IDs of its widgets. A run whose answers name a value that has
 * pages of its own ({@code layoutData:<parameter>=<value>}) answers those pages. Failures
 * are rds:error documents: RDS-ERR-1020 for a missing or ended passport (403), RDS-ERR-1018 for an
 * unknown report or conversation (404).
 */
final class ReportDataService {
    static final String RDS = "http://developer.norbevia.com/schemas/rds/types/2";
    private static final String LAYOUT_DATA = "layoutData";
    private static final String PROMPT_PAGE = "layoutDataPrompt";

    private final ContentManager cm;
    private final Map<String, Run> runs = new ConcurrentHashMap<String, Run>();
    private final AtomicInteger ids = new AtomicInteger();

    /** One conversation: the report, its owner, its answers (name: rds:promptValues), the page and whether work is pending. */
    private static final class Run {
        final String id;
        final CMObject report;
        final Account owner;
        final String searchPath;
        final Map<String, Element> answers;
        /** A prompt conversation answers its answers once no parameter is open. */
        final boolean prompting;
        int page;
        boolean working;

        Run(String id, CMObject report, Account owner, String searchPath, Map<String, Element> answers, boolean prompting) {
            this.id = id;
            this.report = report;
            this.owner = owner;
            this.searchPath = searchPath;
            this.answers = answers;
            this.prompting = prompting;
        }
    }

    /** An RDS failure: HTTP status and rds:error message. */
    private static final class RdsError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        RdsError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    ReportDataService(ContentManager cm) {
        this.cm = cm;
    }

    /** path: what follows /rds/. */
    void handle(HttpExchange exchange, String path, byte[] body) throws IOException {
        Map<String, String> form = Http.form(exchange, body);
        try {
            Caller caller = caller(Http.cookie(exchange, "cam_passport"));
            List<String> parts = Arrays.asList(path.split("/"));
            if (parts.size() >= 3 && (parts.get(0).equals("pagedReportData") || parts.get(0).equals("reportData"))) {
                start(exchange, caller, target(parts), form);
            } else if (parts.size() >= 3 && parts.get(0).equals("sessionOutput") && parts.get(1).equals("conversationID")) {
                conversation(exchange, caller, parts.get(2), parts.size() > 3 ? parts.get(3) : "", form);
            } else if (parts.size() >= 3 && parts.get(0).equals("promptDescription")) {
                CMObject report = StoredReports.runnable(cm, caller, target(parts));
                Http.send(exchange, 200, "text/xml; charset=utf-8", Http.utf8(promptDescription(caller, target(parts), report, answered(form.get("xmlData")), "true".equals(form.get("reprompt")))));
            } else if (parts.size() >= 3 && parts.get(0).equals("treepromptnode") && parts.get(1).equals("conversationID")) {
                Http.send(exchange, 200, "text/xml; charset=utf-8", Http.utf8(treePromptNode(caller, parts.get(2), form.get("xmlData"))));
            } else if (parts.size() >= 3 && parts.get(0).equals("reportPrompts")) {
                reportPrompts(exchange, caller, target(parts), StoredReports.runnable(cm, caller, target(parts)), answered(form.get("xmlData")));
            } else {
                throw new RdsError(404, "RDS-ERR-1001 The report data service does not answer " + path);
            }
        } catch (CMFault fault) {
            error(exchange, fault.cam ? 403 : 404, fault.cam ? "RDS-ERR-1020 " + fault.getMessage() : "RDS-ERR-1018 " + fault.getMessage());
        } catch (RdsError e) {
            error(exchange, e.status, e.getMessage());
        }
    }

    private static Caller caller(String passport) throws RdsError {
        Account account = passport == null ? null : SignOn.account(passport);
        if (account == null) {
            throw new RdsError(403, "RDS-ERR-1020 The request carries no valid passport; sign on again.");
        }
        return Caller.of(account);
    }

    /** The search path of report/<storeID> or searchPath/<path>. */
    private static String target(List<String> parts) throws RdsError {
        String value = Http.decode(String.join("/", parts.subList(2, parts.size())));
        if (parts.get(1).equals("report")) {
            return "storeID(\"" + value + "\")";
        }
        if (parts.get(1).equals("searchPath")) {
            return value;
        }
        throw new RdsError(404, "RDS-ERR-1001 Unknown report reference " + parts.get(1));
    }

    private void start(HttpExchange exchange, Caller caller, String searchPath, Map<String, String> form) throws CMFault, IOException {
        CMObject report = StoredReports.runnable(cm, caller, searchPath);
        Run run = new Run("rds" + ids.incrementAndGet(), report, caller.account, searchPath, answered(form.get("xmlData")), false);
        runs.put(run.id, run);
        System.out.println("biserver: report data service conversation " + run.id + " on " + report.searchPath() + " as " + caller.describe());
        page(exchange, run);
    }

    private void conversation(HttpExchange exchange, Caller caller, String id, String command, Map<String, String> form) throws CMFault, RdsError, IOException {
        Run run = runs.get(id);
        if (run == null || !run.owner.sameUser(caller.account)) {
            throw new RdsError(404, "RDS-ERR-1018 The conversation " + id + " is unknown or has ended.");
        }
        switch (command) {
            case "":
            case "forward":
                run.answers.putAll(answered(form.get("xmlData")));
                if (run.prompting && StoredReports.unanswered(cm.store(), run.report, run.answers.keySet()).isEmpty()) {
                    Element answers = DocumentHelper.createElement(DocumentHelper.createQName("promptAnswers", DocumentHelper.createNamespace("rds", RDS)));
                    for (Element values : run.answers.values()) {
                        answers.add(values.createCopy());
                    }
                    Http.send(exchange, 200, "text/xml; charset=utf-8", Http.utf8(answers.asXML()));
                } else if (run.working) {
                    working(exchange, run);
                } else {
                    page(exchange, run);
                }
                break;
            case "wait":
                run.working = false;
                page(exchange, run);
                break;
            case "next":
                run.page = Math.min(run.page + 1, pages(run).size() - 1);
                working(exchange, run);
                break;
            case "drill":
                System.out.println("biserver: drill " + form.get("direction") + " at " + form.get("context") + " in " + run.id);
                run.page = 0;
                working(exchange, run);
                break;
            case "release":
                runs.remove(id);
                Http.send(exchange, 200, null, new byte[0]);
                break;
            case "saveState":
                Conversation state = new Conversation(null);
                state.setProperty(Conversation.SEARCH_PATH, run.searchPath);
                state.setProperty(Conversation.CONVERSATION_ID, run.id);
                state.setProperty(Conversation.STATUS, Norbevia8Connector.STATUS_COMPLETE);
                state.setProperty(Conversation.SECONDARY_COMMANDS, commands(run));
                Http.send(exchange, 200, "text/plain; charset=utf-8", Http.utf8(new Norbevia8Connector().persistConversation(state)));
                break;
            default:
                throw new RdsError(404, "RDS-ERR-1001 The report data service has no command " + command);
        }
    }

    /** The run's current page; the stored prompt page while required parameters are open. */
    private void page(HttpExchange exchange, Run run) throws CMFault, IOException {
        List<byte[]> pages = pages(run);
        headers(exchange, run, Norbevia8Connector.STATUS_COMPLETE);
        Http.send(exchange, 200, "text/xml; charset=utf-8", pages.get(Math.min(run.page, pages.size() - 1)));
    }

    private void working(HttpExchange exchange, Run run) throws IOException {
        run.working = true;
        headers(exchange, run, "working");
        Http.send(exchange, 200, null, new byte[0]);
    }

    private List<byte[]> pages(Run run) throws CMFault {
        boolean prompting = !StoredReports.unanswered(cm.store(), run.report, run.answers.keySet()).isEmpty();
        for (Map.Entry<String, Element> answer : run.answers.entrySet()) {
            List<byte[]> pages = run.report.output(LAYOUT_DATA + ":" + answer.getKey() + "=" + answer.getValue().valueOf(".//*[local-name()='useValue']"));
            if (!prompting && pages != null) {
                return pages;
            }
        }
        return StoredReports.pages(cm.store(), run.report, prompting ? PROMPT_PAGE : LAYOUT_DATA);
    }

    private void headers(HttpExchange exchange, Run run, String status) {
        exchange.getResponseHeaders().set(Norbevia8Connector.HEADER_CONVERSATION_ID, run.id);
        exchange.getResponseHeaders().set(Norbevia8Connector.HEADER_STATUS, status);
        exchange.getResponseHeaders().set(Norbevia8Connector.HEADER_SECONDARY_COMMANDS, String.join(",", commands(run)));
    }

    private ArrayList<String> commands(Run run) {
        ArrayList<String> commands = new ArrayList<String>();
        try {
            // a dashboard's output comes whole: its runner pages through the first reply itself
            if (run.page + 1 < pages(run).size() && !"dashboard".equals(run.report.objectClass)) {
                commands.add("NEXT");
            }
        } catch (CMFault e) {
            // a report without pages offers no next page
        }
        commands.add("RELEASE");
        return commands;
    }

    // ---- prompts

    /** The answers (rds:promptAnswers/promptValues) by the parameter name they answer. */
    private static Map<String, Element> answered(String xmlData) {
        Map<String, Element> answers = new LinkedHashMap<String, Element>();
        if (xmlData == null || xmlData.length() == 0) {
            return answers;
        }
        try {
            Document doc = DocumentHelper.parseText(xmlData);
            for (Object n : doc.selectNodes("//*[local-name()='promptValues']")) {
                answers.put(((Element) n).valueOf("*[local-name()='name']").trim(), (Element) n);
            }
        } catch (DocumentException e) {
            // unreadable answers answer nothing
        }
        return answers;
    }

    private String promptDescription(Caller caller, String searchPath, CMObject report, Map<String, Element> answered, boolean reprompt) {
        Element root = DocumentHelper.createElement(DocumentHelper.createQName("GetPromptDescriptionResponse", DocumentHelper.createNamespace("rds", RDS)));
        Element prompts = root.addElement("rds:prompts", RDS);
        prompts.addElement("rds:hasNextPage", RDS).setText("false");
        for (CMObject.Parameter p : StoredReports.parameters(cm.store(), report)) {
            if (!reprompt && answered.containsKey(p.name)) {
                continue;
            }
            Element box = prompts.addElement("rds:item", RDS).addElement(p.children.isEmpty() ? "rds:PListBox" : "rds:PTreePrompt", RDS);
            box.addElement("rds:name", RDS).setText(p.name);
            box.addElement("rds:columnName", RDS).setText(p.caption);
            box.addElement("rds:required", RDS).setText(Boolean.toString(p.required));
            box.addElement("rds:multiSelect", RDS).setText("false");
            for (String[] value : p.values) {
                Element option = box.addElement("rds:options", RDS);
                option.addElement("rds:useValue", RDS).setText(value[0]);
                option.addElement("rds:displayValue", RDS).setText(value[1]);
            }
        }
        // the prompting goes on in a conversation (answers name it; a tree prompt's nodes are browsed in it)
        Run run = new Run("rds" + ids.incrementAndGet(), report, caller.account, searchPath, answered, true);
        runs.put(run.id, run);
        root.addElement("rds:conversationID", RDS).setText(run.id);
        return root.asXML();
    }

    /**
     * The child nodes of the tree prompt node that the answers (promptValues: name, useValue)
     * expand, in the conversation's report.
     */
    private String treePromptNode(Caller caller, String id, String xmlData) throws RdsError {
        Run run = runs.get(id);
        if (run == null || !run.owner.sameUser(caller.account)) {
            throw new RdsError(404, "RDS-ERR-1018 The conversation " + id + " is unknown or has ended.");
        }
        String name = null;
        String node = null;
        try {
            Document doc = DocumentHelper.parseText(xmlData == null ? "" : xmlData);
            name = doc.valueOf("//*[local-name()='promptValues']/*[local-name()='name']");
            node = doc.valueOf("//*[local-name()='promptValues']//*[local-name()='useValue']");
        } catch (DocumentException e) {
            throw new RdsError(400, "RDS-ERR-1003 The tree prompt answers cannot be read.");
        }
        Element root = DocumentHelper.createElement(DocumentHelper.createQName("treePromptNode", DocumentHelper.createNamespace("rds", RDS)));
        for (CMObject.Parameter p : StoredReports.parameters(cm.store(), run.report)) {
            if (p.name.equals(name) && p.children.containsKey(node)) {
                for (String[] value : p.children.get(node)) {
                    Element option = root.addElement("rds:options", RDS);
                    option.addElement("rds:useValue", RDS).setText(value[0]);
                    option.addElement("rds:displayValue", RDS).setText(value[1]);
                }
            }
        }
        return root.asXML();
    }

    private void reportPrompts(HttpExchange exchange, Caller caller, String searchPath, CMObject report, Map<String, Element> answered) throws IOException {
        if ("dashboard".equals(report.objectClass) && report.property("widgets") != null) {
            Element body = DocumentHelper.createElement("document").addElement("pages").addElement("page").addElement("body");
            for (String widget : report.property("widgets").split(" ")) {
                body.addElement("item").addElement("widget").addElement("extension").addElement("storeID").setText(widget);
            }
            Http.send(exchange, 200, "text/xml; charset=utf-8", Http.utf8(body.getDocument().asXML()));
        } else if (!StoredReports.unanswered(cm.store(), report, answered.keySet()).isEmpty()) {
            // the prompting goes on in a conversation: its prompt page's answers are posted to it, and it gives them back
            Run run = new Run("rds" + ids.incrementAndGet(), report, caller.account, searchPath, answered, true);
            runs.put(run.id, run);
            String path = exchange.getRequestURI().getRawPath();
            exchange.getResponseHeaders().set("Location", path.substring(0, path.indexOf("/rds/") + 5) + "sessionOutput/conversationID/" + run.id);
            Http.send(exchange, 302, null, new byte[0]);
        } else {
            Http.send(exchange, 200, "text/xml; charset=utf-8", Http.utf8("<document xmlns=\"urn:layoutData\"/>"));
        }
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        System.out.println("biserver: report data service: " + message);
        String xml = "<rds:error xmlns:rds=\"" + RDS + "\"><rds:message>" + Http.xmlEscape(message) + "</rds:message><rds:trace>"
                + Http.xmlEscape(message) + "</rds:trace></rds:error>";
        Http.send(exchange, status, "text/xml; charset=utf-8", Http.utf8(xml));
    }
}
