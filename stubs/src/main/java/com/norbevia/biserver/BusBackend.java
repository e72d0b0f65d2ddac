// Stand-in for the BI server behind the bus SDK's Axis stubs: answers the contentManagerService, reportService and indexSearchService calls that reach the BIBusServer seam.
package com.norbevia.biserver;

import com.norbevia.developer.schemas.bibus._3.AnyTypeProp;
import com.norbevia.developer.schemas.bibus._3.AuthoredReport;
import com.norbevia.developer.schemas.bibus._3.BIBusServer;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp;
import com.norbevia.developer.schemas.bibus._3.BaseReport;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMException;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.ClassEnum;
import com.norbevia.developer.schemas.bibus._3.ClassEnumProp;
import com.norbevia.developer.schemas.bibus._3.CookieVar;
import com.norbevia.developer.schemas.bibus._3.DateTimeProp;
import com.norbevia.developer.schemas.bibus._3.Guid;
import com.norbevia.developer.schemas.bibus._3.GuidProp;
import com.norbevia.developer.schemas.bibus._3.HdrSession;
import com.norbevia.developer.schemas.bibus._3.InteractiveReport;
import com.norbevia.developer.schemas.bibus._3.NmtokenArrayProp;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.OptionArrayProp;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.Report;
import com.norbevia.developer.schemas.bibus._3.ReportView;
import com.norbevia.developer.schemas.bibus._3.RunOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.RunTimeState;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.Session;
import com.norbevia.developer.schemas.bibus._3.Shortcut;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.developer.schemas.bibus._3.TokenProp;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumArrayProp;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * The caller of a call is the account of the CAM passport in the stub's biBusHeader (or of its
 * cam_passport cookie), anonymous without one. Every reply carries a new biBusHeader: the request's
 * session variables, preferences and routing with the caller's passport. A failure is a
 * RemoteException; the reply header then carries CAM/exception for a sign-on failure.
 */
final class BusBackend implements BIBusServer {
    private final ContentManager cm;
    private final ReportService reports;

    BusBackend(ContentManager cm) {
        this.cm = cm;
        this.reports = new ReportService(cm);
    }

    public Reply invoke(URL endpoint, String service, String method, Object[] args, BiBusHeader requestHeader) throws RemoteException {
        BiBusHeader header = replyHeader(requestHeader);
        try {
            Caller caller = ContentManager.caller(passport(requestHeader), false);
            if (caller.account != null) {
                header.getCAM().setCAMPassport(passport(caller.account.getPassportId()));
            }
            if ("contentManagerService".equals(service)) {
                return contentManager(method, args, caller, header);
            }
            ReportService.Result result = reports.call(service, method, args, caller);
            return new Reply(result.reply, header, result.attachments);
        } catch (CMFault fault) {
            System.out.println("biserver: " + service + " " + method + " failed: " + fault.getMessage());
            if (fault.cam) {
                CAMException exception = new CAMException();
                exception.setErrorCodeString(fault.errorCode);
                header.getCAM().setException(exception);
                header.getCAM().setCAMPassport(null);
            }
            return new Reply(new RemoteException(fault.getMessage()), header);
        }
    }

    private static String passport(BiBusHeader header) {
        if (header == null) {
            return null;
        }
        if (header.getCAM() != null && header.getCAM().getCAMPassport() != null && header.getCAM().getCAMPassport().getId() != null) {
            return header.getCAM().getCAMPassport().getId();
        }
        if (header.getHdrSession() != null && header.getHdrSession().getCookieVars() != null) {
            for (CookieVar cookie : header.getHdrSession().getCookieVars()) {
                if (cookie != null && "cam_passport".equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    private static CAMPassport passport(String id) {
        CAMPassport passport = new CAMPassport();
        passport.setId(id);
        return passport;
    }

    private static BiBusHeader replyHeader(BiBusHeader request) {
        BiBusHeader header = new BiBusHeader();
        header.setCAM(new CAM());
        HdrSession session = new HdrSession();
        if (request != null) {
            if (request.getHdrSession() != null) {
                CookieVar[] cookies = request.getHdrSession().getCookieVars();
                session.setCookieVars(cookies == null ? null : cookies.clone());
                session.setFormFieldVars(request.getHdrSession().getFormFieldVars() == null ? null : request.getHdrSession().getFormFieldVars().clone());
            }
            header.setUserPreferenceVars(request.getUserPreferenceVars());
            header.setRouting(request.getRouting());
        }
        header.setHdrSession(session);
        return header;
    }

    // ---- contentManagerService

    private Reply contentManager(String method, Object[] args, Caller caller, BiBusHeader header) throws CMFault {
        switch (method) {
            case "query": {
                String path = ((SearchPathMultipleObject) args[0]).get_value();
                Sort[] sort = (Sort[]) args[2];
                String sortProperty = sort != null && sort.length > 0 && sort[0].getPropName() != null ? sort[0].getPropName().getValue() : null;
                boolean descending = sortProperty != null && sort[0].getOrder() != null && "descending".equals(sort[0].getOrder().getValue());
                List<BaseClass> result = new ArrayList<BaseClass>();
                for (CMObject o : cm.query(caller, path, sortProperty, descending)) {
                    result.add(bean(o, (PropEnum[]) args[1], caller));
                }
                return new Reply(result.toArray(new BaseClass[0]), header, null);
            }
            case "add": {
                String parentPath = ((SearchPathSingleObject) args[0]).get_value();
                List<BaseClass> added = new ArrayList<BaseClass>();
                for (BaseClass b : (BaseClass[]) args[1]) {
                    String cls = className(b);
                    CMObject o = cm.add(caller, parentPath, cls, b.getDefaultName() != null ? b.getDefaultName().getValue() : cls);
                    setProperties(o, b);
                    added.add(bean(o, new PropEnum[] { PropEnum.storeID, PropEnum.searchPath, PropEnum.defaultName }, caller));
                }
                return new Reply(added.toArray(new BaseClass[0]), header, null);
            }
            case "update": {
                List<BaseClass> updated = new ArrayList<BaseClass>();
                for (BaseClass b : (BaseClass[]) args[0]) {
                    CMObject o = cm.writable(caller, identify(b));
                    setProperties(o, b);
                    cm.store().touch(o);
                    updated.add(bean(o, new PropEnum[] { PropEnum.storeID, PropEnum.searchPath }, caller));
                }
                return new Reply(updated.toArray(new BaseClass[0]), header, null);
            }
            case "delete": {
                List<String> paths = new ArrayList<String>();
                for (BaseClass b : (BaseClass[]) args[0]) {
                    paths.add(identify(b));
                }
                return new Reply(Integer.valueOf(cm.delete(caller, paths)), header, null);
            }
            case "logon": {
                String[] credential = credential((XmlEncodedXML) args[0]);
                Account account = cm.logon(credential[0], credential[1], credential[2]);
                header.getCAM().setCAMPassport(passport(account.getPassportId()));
                return new Reply(null, header, null);
            }
            case "logoff":
                if (caller.account != null) {
                    SignOn.logoff(caller.account.getPassportId());
                }
                return new Reply(null, header, null);
            default:
                throw new CMFault("cmUnsupported", "The Content Manager stand-in does not answer " + method, false);
        }
    }

    /** namespace, username and password of a logon credential. */
    private static String[] credential(XmlEncodedXML credential) throws CMFault {
        try {
            Document doc = DocumentHelper.parseText(credential.get_value());
            return new String[] { doc.getRootElement().elementText("namespace"), doc.getRootElement().elementText("username"),
                    doc.getRootElement().elementText("password") };
        } catch (DocumentException | NullPointerException e) {
            throw CMFault.logon();
        }
    }

    private static String identify(BaseClass b) throws CMFault {
        if (b.getStoreID() != null && b.getStoreID().getValue() != null) {
            return "storeID(\"" + b.getStoreID().getValue().get_value() + "\")";
        }
        if (b.getSearchPath() != null && b.getSearchPath().getValue() != null) {
            return b.getSearchPath().getValue();
        }
        throw CMFault.badRequest("an object without storeID or searchPath");
    }

    private static String className(BaseClass b) {
        if (b instanceof RunTimeState) {
            return "runTimeState";
        }
        return b.getObjectClass() != null ? b.getObjectClass().getValue().getValue() : "baseClass";
    }

    /** Keeps the properties a change sets: the state of a run-time state object. */
    private static void setProperties(CMObject o, BaseClass b) {
        if (b instanceof RunTimeState && ((RunTimeState) b).getState() != null) {
            String state = ((RunTimeState) b).getState().getValue();
            if (state == null) {
                o.properties.remove("state");
            } else {
                o.properties.put("state", state);
            }
        }
    }

    /** The object as the SDK bean of its class, with the requested properties. */
    private BaseClass bean(CMObject o, PropEnum[] properties, Caller caller) {
        BaseClass b;
        switch (o.objectClass) {
            case "report":
                b = new Report();
                break;
            case "interactiveReport":
                b = new InteractiveReport();
                break;
            case "reportView":
                b = new ReportView();
                break;
            case "query":
            case "analysis":
            case "dashboard":
                b = new AuthoredReport();
                break;
            case "shortcut":
                b = new Shortcut();
                break;
            case "session":
                b = new Session();
                break;
            case "runTimeState":
                b = new RunTimeState();
                break;
            default:
                b = new BaseClass();
        }
        // an object's search path always comes back, whatever was asked, so that it can be named in a later change
        b.setSearchPath(string(o.searchPath()));
        for (PropEnum p : properties == null ? new PropEnum[0] : properties) {
            switch (p.getValue()) {
                case "defaultName":
                    TokenProp name = new TokenProp();
                    name.setValue(o.name);
                    b.setDefaultName(name);
                    break;
                case "storeID":
                    GuidProp id = new GuidProp();
                    id.setValue(new Guid(o.storeID));
                    b.setStoreID(id);
                    break;
                case "objectClass":
                    ClassEnumProp cls = new ClassEnumProp();
                    cls.setValue(ClassEnum.fromValue(o.objectClass));
                    b.setObjectClass(cls);
                    break;
                case "modificationTime":
                    DateTimeProp time = new DateTimeProp();
                    time.setValue(o.modificationTime);
                    b.setModificationTime(time);
                    break;
                case "permissions":
                    NmtokenArrayProp permissions = new NmtokenArrayProp();
                    permissions.setValue(ContentStore.permissions(o, caller).toArray(new String[0]));
                    b.setPermissions(permissions);
                    break;
                case "target":
                    if (b instanceof Shortcut) {
                        ((Shortcut) b).setTarget(reference(o.property("target"), caller));
                    }
                    break;
                case "base":
                    if (b instanceof ReportView) {
                        ((ReportView) b).setBase(reference(o.property("base"), caller));
                    }
                    break;
                case "options":
                    if (b instanceof BaseReport && o.property("prompt") != null) {
                        RunOptionBoolean prompt = new RunOptionBoolean();
                        prompt.setName(RunOptionEnum.prompt);
                        prompt.setValue(Boolean.parseBoolean(o.property("prompt")));
                        OptionArrayProp options = new OptionArrayProp();
                        options.setValue(new Option[] { prompt });
                        ((BaseReport) b).setOptions(options);
                    }
                    break;
                case "routingServerGroup":
                    if (b instanceof BaseReport) {
                        ((BaseReport) b).setRoutingServerGroup(string(o.property("routingServerGroup")));
                    }
                    break;
                case "specification":
                    if (b instanceof Report && o.property("specification") != null) {
                        ((Report) b).setSpecification(new Specification(o.property("specification")));
                    }
                    break;
                case "state":
                    if (b instanceof RunTimeState) {
                        AnyTypeProp state = new AnyTypeProp();
                        state.setValue(o.property("state"));
                        ((RunTimeState) b).setState(state);
                    }
                    break;
                case "userCapabilities":
                    if (b instanceof Session) {
                        List<UserCapabilityEnum> capabilities = new ArrayList<UserCapabilityEnum>();
                        for (String c : o.account.getCapabilities()) {
                            capabilities.add(UserCapabilityEnum.fromValue(c));
                        }
                        UserCapabilityEnumArrayProp prop = new UserCapabilityEnumArrayProp();
                        prop.setValue(capabilities.toArray(new UserCapabilityEnum[0]));
                        ((Session) b).setUserCapabilities(prop);
                    }
                    break;
                default:
                    break;
            }
        }
        return b;
    }

    /** A target or base property: the referenced object with its search path, store ID, name and class. */
    private BaseClassArrayProp reference(String storeID, Caller caller) {
        BaseClassArrayProp prop = new BaseClassArrayProp();
        CMObject referenced = storeID == null ? null : cm.store().byStoreID(storeID);
        if (referenced == null || !ContentStore.visible(referenced, caller)) {
            prop.setValue(new BaseClass[0]);
        } else {
            prop.setValue(new BaseClass[] { bean(referenced, new PropEnum[] { PropEnum.searchPath, PropEnum.storeID, PropEnum.defaultName, PropEnum.objectClass }, caller) });
        }
        return prop;
    }

    private static StringProp string(String value) {
        StringProp prop = new StringProp();
        prop.setValue(value);
        return prop;
    }
}
