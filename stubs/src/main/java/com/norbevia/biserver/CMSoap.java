// Stand-in for the BI server's Content Manager SOAP endpoint: BIBus envelopes POSTed to the dispatcher with a SOAPAction header (query, multiple query, add, update, delete, logoff, CAM validate).
package com.norbevia.biserver;

import com.norbevia.pogo.bibus.CryptoFacility;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

/**
 * The reply is a BIBus envelope whose header is the request's header with the caller's CAM
 * passport (CAMProtect removed; the caller's capabilities in userCapabilityCache when the request
 * sent none), and whose body is {@code bus:<operation>Response}: queryResponse
 * with queryResult items (or returns/item/queryResult for several requests), addResponse and
 * updateResponse with result items, deleteResponse with the count, logoffResponse; a CAM validate
 * (an empty body with CAM/action "validate") gets an empty body. Saved output data asked for with
 * MIME encoding comes back as a multipart/related reply: the envelope, then one part per data.
 * Failures are SOAP faults (detail/bus:exception/errorCode); a CAM failure also carries
 * CAM/exception/errorCodeString in the header.
 */
final class CMSoap {
    private static final String BOUNDARY = "biserver-cm-boundary";

    private final ContentManager cm;

    CMSoap(ContentManager cm) {
        this.cm = cm;
    }

    void handle(HttpExchange exchange, byte[] body) throws IOException {
        BIBusEnvelope request = new BIBusEnvelope(new ByteArrayInputStream(body));
        BIBusEnvelope response = new BIBusEnvelope();
        response.getEnvelope().addNamespace("cm", BIBusEnvelope.NS_BUS.getURI());
        Element header = request.getBIBusHeader().createCopy();
        Element protect = header.element("CAMProtect");
        if (protect != null) {
            header.remove(protect);
        }
        response.setBIBusHeader(header);
        List<CMItemXml.Attachment> attachments = new ArrayList<CMItemXml.Attachment>();
        String operation = "validate";
        try {
            Caller caller = ContentManager.caller(passport(request), trusted(request, body));
            Element call = request.getBody() == null ? null : firstElement(request.getBody());
            operation = call == null ? "validate" : call.getName();
            setPassport(response, caller);
            switch (operation) {
                case "query":
                    attachments = query(caller, call, response);
                    break;
                case "add":
                    add(caller, call, response);
                    break;
                case "update":
                    update(caller, call, response);
                    break;
                case "delete":
                    delete(caller, call, response);
                    break;
                case "logoff":
                    if (caller.account != null) {
                        SignOn.logoff(caller.account.getPassportId());
                    }
                    response.getBody().addElement(new QName("logoffResponse", BIBusEnvelope.NS_BUS));
                    break;
                case "validate":
                    if (!"validate".equals(request.getCAM().elementText("action")) || caller.account == null) {
                        throw CMFault.passport();
                    }
                    break;
                default:
                    throw CMFault.badRequest("the Content Manager has no operation " + operation);
            }
        } catch (CMFault fault) {
            System.out.println("biserver: Content Manager " + operation + " failed: " + fault.getMessage());
            response = fault(response, fault);
            attachments.clear();
        }
        reply(exchange, response, attachments);
    }

    // ---- identity

    private static String passport(BIBusEnvelope request) {
        String passport = request.getPassportID();
        return passport != null ? passport : request.getCookieValue("cam_passport");
    }

    /**
     * True for a request signed by a BI server service (CAMProtect serviceID and signature); a CAM
     * fault when the signature does not match.
     */
    private static boolean trusted(BIBusEnvelope request, byte[] message) throws CMFault {
        Element protect = request.getBIBusHeader().element("CAMProtect");
        if (protect == null || protect.elementText("signature") == null) {
            return false;
        }
        String service = protect.elementTextTrim("serviceID");
        try {
            Document signed = new SAXReader().read(new ByteArrayInputStream(CryptoFacility.signRequest(message, service)));
            Element expected = signed.getRootElement().element(new QName("Header", request.getEnvelope().getNamespace()))
                    .element(BIBusEnvelope.BUS_BIBUS_HEADER).element("CAMProtect");
            if (expected.elementText("signature").equals(protect.elementText("signature"))) {
                return true;
            }
        } catch (IOException | DocumentException | java.security.GeneralSecurityException e) {
            // an unreadable signature is a refused one
        }
        throw new CMFault("camAuthUnrecoverable", "CAM-CRP-1070 The trusted request of service " + service + " has an invalid signature.", true);
    }

    /** Also gives the caller's capabilities in userCapabilityCache when the request sent none. */
    private static void setPassport(BIBusEnvelope response, Caller caller) {
        if (caller.account != null) {
            response.setPassportID(caller.account.getPassportId());
            if (response.getBIBusHeader().element("userCapabilityCache") == null) {
                for (String capability : caller.account.getCapabilities()) {
                    response.addUserCapability(capability);
                }
            }
        }
    }

    // ---- operations

    private List<CMItemXml.Attachment> query(Caller caller, Element call, BIBusEnvelope response) throws CMFault {
        Element queryResponse = response.getBody().addElement(new QName("queryResponse", BIBusEnvelope.NS_BUS));
        Element requests = call.element("requests");
        if (requests == null) {
            return queryResult(caller, call, queryResponse);
        }
        Element returns = typed(queryResponse.addElement("returns"), SOAPEnvelope.SOAP_ENC_ARRAY);
        List<CMItemXml.Attachment> attachments = new ArrayList<CMItemXml.Attachment>();
        for (Iterator<?> it = requests.elementIterator("item"); it.hasNext();) {
            Element reply = typed(returns.addElement("item"), "bus:queryReply");
            attachments.addAll(queryResult(caller, (Element) it.next(), reply));
        }
        return attachments;
    }

    private List<CMItemXml.Attachment> queryResult(Caller caller, Element request, Element parent) throws CMFault {
        String path = request.elementTextTrim("search");
        List<String> properties = texts(request.element("properties"));
        String sortProperty = null;
        boolean descending = false;
        Element sortBy = request.element("sortBy");
        if (sortBy != null && sortBy.element("item") != null) {
            sortProperty = sortBy.element("item").elementTextTrim("propName");
            descending = "descending".equals(sortBy.element("item").elementTextTrim("order"));
        }
        Element options = request.element("options");
        boolean mime = options != null && "MIME".equals(options.elementTextTrim("dataEncoding"));
        List<CMObject> found = cm.query(caller, path, sortProperty, descending);
        CMItemXml writer = new CMItemXml(cm.store(), caller, mime);
        Element result = typed(parent.addElement("queryResult"), SOAPEnvelope.SOAP_ENC_ARRAY);
        for (CMObject o : found) {
            writer.write(result, o, properties);
        }
        return writer.attachments;
    }

    private void add(Caller caller, Element call, BIBusEnvelope response) throws CMFault {
        String parentPath = call.elementTextTrim("search");
        Element result = typed(response.getBody().addElement(new QName("addResponse", BIBusEnvelope.NS_BUS)).addElement("result"), SOAPEnvelope.SOAP_ENC_ARRAY);
        CMItemXml writer = new CMItemXml(cm.store(), caller, false);
        for (Element item : objects(call)) {
            String name = propertyValue(item, "defaultName");
            if (name == null) {
                name = firstLocalizedName(item);
            }
            if (name == null) {
                name = className(item);
            }
            CMObject o;
            try {
                o = cm.add(caller, parentPath, className(item), name);
            } catch (CMFault fault) {
                // with options/updateAction "update" an existing object of that name is updated instead
                Element options = call.element("options");
                if (!"cmObjectExists".equals(fault.errorCode) || options == null || !"update".equals(options.elementTextTrim("updateAction"))) {
                    throw fault;
                }
                o = cm.writable(caller, parentPath + "/" + className(item) + "[@name=\"" + name + "\"]");
            }
            setProperties(o, item);
            writer.write(result, o, List.of("searchPath", "storeID", "defaultName"));
        }
    }

    private void update(Caller caller, Element call, BIBusEnvelope response) throws CMFault {
        Element result = typed(response.getBody().addElement(new QName("updateResponse", BIBusEnvelope.NS_BUS)).addElement("result"), SOAPEnvelope.SOAP_ENC_ARRAY);
        CMItemXml writer = new CMItemXml(cm.store(), caller, false);
        for (Element item : objects(call)) {
            CMObject o = cm.writable(caller, identify(item));
            setProperties(o, item);
            cm.store().touch(o);
            writer.write(result, o, List.of("searchPath", "storeID"));
        }
    }

    private void delete(Caller caller, Element call, BIBusEnvelope response) throws CMFault {
        List<String> paths = new ArrayList<String>();
        for (Element item : objects(call)) {
            paths.add(identify(item));
        }
        int count = cm.delete(caller, paths);
        typed(response.getBody().addElement(new QName("deleteResponse", BIBusEnvelope.NS_BUS)).addElement("result"), "xs:int").setText(Integer.toString(count));
    }

    /** The search path that names an object of an add, update or delete: its searchPath, else its storeID. */
    private static String identify(Element item) throws CMFault {
        String path = propertyValue(item, "searchPath");
        if (path == null && propertyValue(item, "storeID") != null) {
            path = "storeID(\"" + propertyValue(item, "storeID") + "\")";
        }
        if (path == null) {
            throw CMFault.badRequest("an object without searchPath or storeID");
        }
        return path;
    }

    /** Keeps the item's properties (other than its identity and name) as sent. */
    private static void setProperties(CMObject o, Element item) {
        for (Iterator<?> it = item.elementIterator(); it.hasNext();) {
            Element property = (Element) it.next();
            String name = property.getName();
            if (name.equals("searchPath") || name.equals("storeID") || name.equals("defaultName")) {
                continue;
            }
            Element copy = property.createCopy(name);
            o.xmlProperties.put(name, copy);
        }
    }

    /** The text of the first locale of an object's multilingual name (name/value/item/value), null without one. */
    private static String firstLocalizedName(Element item) {
        Element name = item.element("name");
        Element value = name == null ? null : name.element("value");
        Element first = value == null ? null : value.element("item");
        return first == null ? null : first.elementTextTrim("value");
    }

    private static List<Element> objects(Element call) {
        List<Element> list = new ArrayList<Element>();
        Element objects = call.element("objects");
        if (objects != null) {
            for (Iterator<?> it = objects.elementIterator("item"); it.hasNext();) {
                list.add((Element) it.next());
            }
        }
        return list;
    }

    private static String className(Element item) {
        String type = item.attributeValue(SOAPEnvelope.XSI_TYPE);
        return type == null ? "baseClass" : type.substring(type.indexOf(':') + 1);
    }

    private static String propertyValue(Element item, String property) {
        Element p = item.element(property);
        if (p == null) {
            return null;
        }
        Element value = p.element("value");
        return value == null ? null : value.getTextTrim();
    }

    // ---- reply

    private static BIBusEnvelope fault(BIBusEnvelope response, CMFault fault) {
        BIBusEnvelope faulted = new BIBusEnvelope();
        Element header = response.getBIBusHeader().createCopy();
        faulted.setBIBusHeader(header);
        if (fault.cam) {
            Element cam = faulted.getCAM();
            Element passport = cam.element("CAMPassport");
            if (passport != null) {
                cam.remove(passport);
            }
            Element exception = cam.addElement("exception");
            exception.addElement("severity").setText("error");
            exception.addElement("errorCodeString").setText(fault.errorCode);
            exception.addElement("messages").addElement("item").addElement("messageString").setText(fault.getMessage());
        }
        Element soapFault = faulted.getBody().addElement(new QName("Fault", faulted.getEnvelope().getNamespace()));
        soapFault.addElement("faultcode").setText(faulted.getEnvelope().getNamespacePrefix() + ":Server");
        soapFault.addElement("faultstring").setText(fault.getMessage());
        Element exception = soapFault.addElement("detail").addElement(new QName("exception", BIBusEnvelope.NS_BUS));
        exception.addElement("severity").setText("error");
        exception.addElement("errorCode").setText(fault.errorCode);
        exception.addElement("message").addElement("messageString").setText(fault.getMessage());
        return faulted;
    }

    private static void reply(HttpExchange exchange, BIBusEnvelope response, List<CMItemXml.Attachment> attachments) throws IOException {
        byte[] envelope = response.getEnvelope().getDocument().asXML().getBytes(StandardCharsets.UTF_8);
        if (attachments.isEmpty()) {
            Http.send(exchange, 200, "text/xml; charset=utf-8", envelope);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Http.utf8("--" + BOUNDARY + "\r\nContent-Type: text/xml; charset=utf-8\r\n\r\n"));
        out.write(envelope);
        for (CMItemXml.Attachment a : attachments) {
            out.write(Http.utf8("\r\n--" + BOUNDARY + "\r\nContent-Type: " + a.contentType + "\r\nContent-ID: <" + a.contentId + ">\r\n\r\n"));
            out.write(a.bytes);
        }
        out.write(Http.utf8("\r\n--" + BOUNDARY + "--\r\n"));
        Http.send(exchange, 200, "multipart/related; type=\"text/xml\"; boundary=\"" + BOUNDARY + "\"", out.toByteArray());
    }

    private static Element firstElement(Element parent) {
        Iterator<?> it = parent.elementIterator();
        return it.hasNext() ? (Element) it.next() : null;
    }

    private static List<String> texts(Element array) {
        List<String> list = new ArrayList<String>();
        if (array != null) {
            for (Iterator<?> it = array.elementIterator("item"); it.hasNext();) {
                list.add(((Element) it.next()).getTextTrim());
            }
        }
        return list;
    }

    private static Element typed(Element e, String type) {
        e.addAttribute(SOAPEnvelope.XSI_TYPE, type);
        return e;
    }
}
