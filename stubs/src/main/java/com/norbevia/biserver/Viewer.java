// Stand-in for the BI server's HTML viewer (b_action=norbeviaViewer form posts to the dispatcher): report runs answered page by page from the HTML and MHT outputs stored with each report.
package com.norbevia.biserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A reply is a {@code <response>} block (status working, complete, prompting or fault; waitURL
 * and cancelURL while working; secondaryRequests with the nextPage and release requests; for an
 * active report the activereportURL that its MHT output is fetched from with a GET) followed by the
 * page's HTML. ui.action run (ui.object = search path, run.outputFormat, run.prompt) starts a run
 * that answers "working" until the following wait; nextPage, forward (answers in fields p_name;
 * a prompt page's form carries ui.action = forward and ui.conversation) and release continue it; view (ui.object = a saved output) answers a wrapper page (a form with the
 * field ui.action = view) whose one iframe
 * shows the output's data from the repository service, with the placeholder
 * "####MobileContextData####" for its context data; mobileScheduled (ui.object = a report) answers
 * the wrapper page that a scheduled output of the report is shown in: the output goes in place of
 * "####MobileScheduledOutput####", its context data in place of the context data placeholder.
 * A page's form carries its ui.conversation; reportAction (the pageGroup field names a tab) goes to
 * the first page whose tab info (gJSONTabs) has that tab as currentTabId; drill (rv_drillparams,
 * rv_drillOption) starts the run over at its first page, since nothing is rendered;
 * authoredDrillThroughMobile (authoredDrill.request: the param "target" and drillParameters/param
 * p_name holding escaped selectChoices) starts a run of the target with those parameters answered. The
 * caller is the account of the cam_passport cookie; without one the reply is an authentication fault.
 */
final class Viewer {
    static final String OUTPUT_PATH = "/viewerOutput/";
    private static final String PROMPT_FORMAT = "prompt";
    /** The field of a reportAction that names the tab (page group) to show. */
    private static final String PAGE_GROUP = "generic.anyURI.http://developer.norbevia.com/ceba/constants/runOptionEnum#pageGroup";

    private final ContentManager cm;
    private final String dispatcherPath;
    private final Map<String, Run> runs = new ConcurrentHashMap<String, Run>();
    private final AtomicInteger ids = new AtomicInteger();

    private static final class Run {
        final String id;
        final CMObject report;
        final Account owner;
        final String format;
        final Set<String> answered = new LinkedHashSet<String>();
        int page;
        boolean working = true;

        Run(String id, CMObject report, Account owner, String format) {
            this.id = id;
            this.report = report;
            this.owner = owner;
            this.format = format;
        }
    }

    Viewer(ContentManager cm, String dispatcherPath) {
        this.cm = cm;
        this.dispatcherPath = dispatcherPath;
    }

    void handle(HttpExchange exchange, Map<String, String> form) throws IOException {
        Account account = passportAccount(exchange);
        String action = form.getOrDefault("ui.action", "run");
        try {
            if (account == null) {
                throw CMFault.passport();
            }
            Caller caller = Caller.of(account);
            switch (action) {
                case "run": {
                    CMObject report = StoredReports.runnable(cm, caller, form.getOrDefault("ui.object", ""));
                    String format = "interactiveReport".equals(report.objectClass) ? "MHT" : form.getOrDefault("run.outputFormat", "HTML");
                    Run run = new Run("v" + ids.incrementAndGet(), report, account, format);
                    answer(run, form);
                    runs.put(run.id, run);
                    System.out.println("biserver: viewer run " + run.id + " of " + report.searchPath() + " as " + caller.describe());
                    reply(exchange, run);
                    break;
                }
                case "wait": {
                    Run run = run(form, account);
                    run.working = false;
                    reply(exchange, run);
                    break;
                }
                case "nextPage": {
                    Run run = run(form, account);
                    run.page = Math.min(run.page + 1, StoredReports.pages(cm.store(), run.report, run.format).size() - 1);
                    run.working = true;
                    reply(exchange, run);
                    break;
                }
                case "forward": {
                    Run run = run(form, account);
                    answer(run, form);
                    run.working = true;
                    reply(exchange, run);
                    break;
                }
                case "reportAction": {
                    Run run = run(form, account);
                    run.page = tabPage(run, form.getOrDefault(PAGE_GROUP, ""));
                    run.working = true;
                    reply(exchange, run);
                    break;
                }
                case "drill": {
                    Run run = run(form, account);
                    System.out.println("biserver: viewer drill " + form.get("rv_drillOption") + " at " + form.get("rv_drillparams") + " in " + run.id);
                    run.page = 0;
                    run.working = true;
                    reply(exchange, run);
                    break;
                }
                case "authoredDrillThroughMobile": {
                    Document request = drillRequest(form.getOrDefault("authoredDrill.request", ""));
                    CMObject target = StoredReports.runnable(cm, caller, drillParam(request.getRootElement(), "target"));
                    Run run = new Run("v" + ids.incrementAndGet(), target, account, "interactiveReport".equals(target.objectClass) ? "MHT" : "HTML");
                    Element parameters = request.getRootElement().element("drillParameters");
                    for (Object o : parameters == null ? List.of() : parameters.elements("param")) {
                        Element param = (Element) o;
                        if (param.attributeValue("name", "").startsWith("p_") && drillAnswered(param.getText())) {
                            run.answered.add(param.attributeValue("name").substring(2));
                        }
                    }
                    runs.put(run.id, run);
                    System.out.println("biserver: viewer drill through " + run.id + " to " + target.searchPath() + " as " + caller.describe());
                    reply(exchange, run);
                    break;
                }
                case "release":
                case "cancel":
                    runs.remove(run(form, account).id);
                    Http.send(exchange, 200, "text/xml; charset=utf-8", Http.utf8("<response><status>complete</status></response>"));
                    break;
                case "view": {
                    CMObject output = StoredReports.readable(cm, caller, form.getOrDefault("ui.object", ""));
                    String content = "http://" + exchange.getRequestHeaders().getFirst("Host") + dispatcherPath + Repository.PATH + output.storeID + "/content";
                    String wrapper = "<html><head><title>" + Http.xmlEscape(title(output))
                            + "</title><script type=\"text/javascript\">var contextData = \"####MobileContextData####\";</script></head>"
                            + "<body><form name=\"viewer\"><input type=\"hidden\" name=\"ui.action\" value=\"view\"/></form><iframe id=\"outputFrame\" src=\"" + Http.xmlEscape(content) + "\"></iframe></body></html>";
                    Http.send(exchange, 200, "text/html; charset=utf-8", Http.utf8(wrapper));
                    break;
                }
                case "mobileScheduled": {
                    CMObject report = StoredReports.runnable(cm, caller, form.getOrDefault("ui.object", ""));
                    String wrapper = "<html><head><title>" + Http.xmlEscape(report.name)
                            + "</title><script type=\"text/javascript\">var contextData = \"####MobileContextData####\";</script></head>"
                            + "<body>####MobileScheduledOutput####</body></html>";
                    Http.send(exchange, 200, "text/html; charset=utf-8", Http.utf8(wrapper));
                    break;
                }
                default:
                    throw new CMFault("cvUnsupported", "The viewer stand-in does not answer ui.action " + action, false);
            }
        } catch (CMFault fault) {
            System.out.println("biserver: viewer " + action + " failed: " + fault.getMessage());
            String camHeader = fault.cam ? "<camHeader><CAM><exception><errorCodeString>" + fault.errorCode + "</errorCodeString><promptInfo/></exception></CAM></camHeader>" : "";
            String xml = "<response><status>fault</status>" + camHeader + "<faultEnvelope><Fault><faultcode>Server</faultcode><faultstring>"
                    + Http.xmlEscape(fault.getMessage()) + "</faultstring><detail><exception><errorCode>" + fault.errorCode + "</errorCode><message>"
                    + Http.xmlEscape(fault.getMessage()) + "</message></exception></detail></Fault></faultEnvelope></response>";
            Http.send(exchange, 200, "text/xml; charset=utf-8", Http.utf8(xml));
        }
    }

    /** GET <dispatcher>/viewerOutput/<id>: the MHT output of an active report run. */
    void output(HttpExchange exchange, String id) throws IOException {
        Account account = passportAccount(exchange);
        Run run = runs.get(id);
        if (account == null || run == null || !run.owner.sameUser(account)) {
            Http.send(exchange, 404, "text/plain; charset=utf-8", Http.utf8("no viewer output " + id));
            return;
        }
        try {
            Http.send(exchange, 200, "multipart/related", StoredReports.pages(cm.store(), run.report, run.format).get(run.page));
        } catch (CMFault fault) {
            Http.send(exchange, 404, "text/plain; charset=utf-8", Http.utf8(fault.getMessage()));
        }
    }

    /** The name of the report that the saved output belongs to, else the object's own name. */
    private static String title(CMObject o) {
        for (CMObject a = o; a != null; a = a.parent) {
            if ("report".equals(a.objectClass) || "reportView".equals(a.objectClass) || "query".equals(a.objectClass) || "analysis".equals(a.objectClass)) {
                return a.name;
            }
        }
        return o.name;
    }

    private static Account passportAccount(HttpExchange exchange) {
        String passport = Http.cookie(exchange, "cam_passport");
        return passport == null ? null : SignOn.account(passport);
    }

    private Run run(Map<String, String> form, Account account) throws CMFault {
        Run run = runs.get(form.getOrDefault("ui.conversation", ""));
        if (run == null || !run.owner.sameUser(account)) {
            throw new CMFault("cvConversation", "The viewer conversation " + form.get("ui.conversation") + " is unknown or has ended.", false);
        }
        return run;
    }

    /** Parameter answers come as fields p_<parameter name>. */
    private static void answer(Run run, Map<String, String> form) {
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (field.getKey().startsWith("p_") && field.getValue().length() > 0) {
                run.answered.add(field.getKey().substring(2));
            }
        }
    }

    /** The first stored page whose tab info names the tab as the current one; the run's page when none does. */
    private int tabPage(Run run, String tabId) throws CMFault {
        List<byte[]> pages = StoredReports.pages(cm.store(), run.report, run.format);
        for (int i = 0; i < pages.size(); i++) {
            if (new String(pages.get(i), StandardCharsets.UTF_8).contains("\"currentTabId\":\"" + tabId + "\"")) {
                return i;
            }
        }
        return run.page;
    }

    private static Document drillRequest(String xml) throws CMFault {
        try {
            return DocumentHelper.parseText(xml);
        } catch (DocumentException e) {
            throw new CMFault("cvDrill", "The authored drill request cannot be read: " + e.getMessage(), false);
        }
    }

    /** The text of the authored drill request's param of that name; null without one. */
    private static String drillParam(Element request, String name) {
        for (Object o : request.elements("param")) {
            Element param = (Element) o;
            if (name.equals(param.attributeValue("name"))) {
                return param.getTextTrim();
            }
        }
        return null;
    }

    /** True when a drill parameter's selectChoices give a use value. */
    private static boolean drillAnswered(String selectChoices) throws CMFault {
        Element option = drillRequest(selectChoices).getRootElement().element("selectOption");
        return option != null && option.attributeValue("useValue", "").length() > 0;
    }

    private void reply(HttpExchange exchange, Run run) throws CMFault, IOException {
        String request = "b_action=norbeviaViewer&amp;ui.conversation=" + run.id + "&amp;ui.action=";
        StringBuilder response = new StringBuilder("<response>");
        byte[] html = new byte[0];
        if (run.working) {
            response.append("<status>working</status><waitURL>").append(request).append("wait</waitURL><cancelURL>").append(request).append("cancel</cancelURL>");
        } else if (!StoredReports.unanswered(cm.store(), run.report, run.answered).isEmpty()) {
            response.append("<status>prompting</status><secondaryRequests>forward release</secondaryRequests><forward>").append(request)
                    .append("forward</forward><release>").append(request).append("release</release>");
            // the prompt page's form answers the run: a submit sends ui.action=forward with the conversation
            String fields = "<input type=\"hidden\" name=\"ui.action\" value=\"forward\"/><input type=\"hidden\" name=\"ui.conversation\" value=\""
                    + run.id + "\"/></form>";
            html = Http.utf8(new String(StoredReports.pages(cm.store(), run.report, PROMPT_FORMAT).get(0), StandardCharsets.UTF_8).replace("</form>", fields));
        } else {
            List<byte[]> pages = StoredReports.pages(cm.store(), run.report, run.format);
            boolean more = run.page + 1 < pages.size();
            response.append("<status>complete</status><secondaryRequests>").append(more ? "nextPage release" : "release").append("</secondaryRequests>");
            if (more) {
                response.append("<nextPage>").append(request).append("nextPage</nextPage>");
            }
            response.append("<release>").append(request).append("release</release>");
            if (run.format.equals("MHT")) {
                response.append("<activereportURL>").append(OUTPUT_PATH).append(run.id).append("</activereportURL>");
            } else {
                // like a viewer page, the page's form carries the conversation for the page's own requests
                html = Http.utf8(new String(pages.get(run.page), StandardCharsets.UTF_8).replace("</body>",
                        "<form name=\"formWarpRequest\"><input type=\"hidden\" name=\"ui.conversation\" value=\"" + run.id + "\"/></form></body>"));
            }
        }
        response.append("</response>");
        byte[] head = response.toString().getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[head.length + html.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(html, 0, body, head.length, html.length);
        Http.send(exchange, 200, "text/html; charset=utf-8", body);
    }
}
