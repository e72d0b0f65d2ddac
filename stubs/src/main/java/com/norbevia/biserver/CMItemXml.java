// Stand-in for the BI server's SOAP encoding of content store objects: writes an object with the requested properties as a query result item.
package com.norbevia.biserver;

import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.Element;

/**
 * An object is an {@code item} typed {@code cm:<class>}; a property is an element named after it,
 * typed {@code bus:<kind>Prop}, holding {@code value} (text, or {@code item}s for arrays).
 * Object-valued properties (target, base, parent, ancestors) hold {@code item}s typed by the
 * referenced object's class. Saved output data goes out as an attachment when MIME encoding is
 * asked for.
 */
final class CMItemXml {
    /** One attachment of a reply: content id, content type and bytes. */
    static final class Attachment {
        final String contentId;
        final String contentType;
        final byte[] bytes;

        Attachment(String contentId, String contentType, byte[] bytes) {
            this.contentId = contentId;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final ContentStore store;
    private final Caller caller;
    private final boolean mimeData;
    final List<Attachment> attachments = new ArrayList<Attachment>();

    CMItemXml(ContentStore store, Caller caller, boolean mimeData) {
        this.store = store;
        this.caller = caller;
        this.mimeData = mimeData;
    }

    void write(Element parent, CMObject o, Collection<String> properties) {
        Element item = typed(parent.addElement("item"), "cm:" + o.objectClass);
        if (!properties.contains("searchPath")) {
            // an object's search path always comes back, so that it can be named in a later change
            property(item, o, "searchPath");
        }
        for (String p : properties) {
            property(item, o, p);
        }
    }

    private void property(Element item, CMObject o, String p) {
        switch (p) {
            case "defaultName":
                simple(item, p, "tokenProp", o.name);
                break;
            case "name": {
                Element value = array(typed(item.addElement(p), "bus:multilingualTokenProp"));
                Element token = typed(value.addElement("item"), "bus:multilingualToken");
                token.addElement("locale").setText("en");
                token.addElement("value").setText(o.name);
                break;
            }
            case "searchPath":
                simple(item, p, "stringProp", o.searchPath());
                break;
            case "storeID":
                simple(item, p, "guidProp", o.storeID);
                break;
            case "objectClass":
                simple(item, p, "classEnumProp", o.objectClass);
                break;
            case "modificationTime":
                simple(item, p, "dateTimeProp", ContentStore.formatTime(o.modificationTime));
                break;
            case "creationTime":
                simple(item, p, "dateTimeProp", o.property("creationTime") != null ? o.property("creationTime") : ContentStore.formatTime(o.modificationTime));
                break;
            case "hidden":
                simple(item, p, "booleanProp", Boolean.toString(o.hidden));
                break;
            case "userName":
                if (o.account != null) {
                    simple(item, p, "stringProp", o.account.getName());
                }
                break;
            case "permissions": {
                Element value = array(typed(item.addElement(p), "bus:nmtokenArrayProp"));
                for (String permission : ContentStore.permissions(o, caller)) {
                    typed(value.addElement("item"), "xs:string").setText(permission);
                }
                break;
            }
            case "options":
                if (o.property("prompt") != null) {
                    Element value = array(typed(item.addElement(p), "bus:optionArrayProp"));
                    Element option = typed(value.addElement("item"), "bus:runOptionBoolean");
                    typed(option.addElement("name"), "bus:runOptionEnum").setText("prompt");
                    typed(option.addElement("value"), "xs:boolean").setText(o.property("prompt"));
                }
                break;
            case "target":
            case "base":
                if (o.property(p) != null) {
                    CMObject referenced = store.byStoreID(o.property(p));
                    Element value = array(typed(item.addElement(p), "bus:baseClassArrayProp"));
                    if (referenced != null && ContentStore.visible(referenced, caller)) {
                        Element ref = typed(value.addElement("item"), "cm:" + referenced.objectClass);
                        simple(ref, "searchPath", "stringProp", referenced.searchPath());
                        simple(ref, "storeID", "guidProp", referenced.storeID);
                        simple(ref, "defaultName", "tokenProp", referenced.name);
                    }
                }
                break;
            case "parent":
                if (o.parent != null) {
                    Element value = array(typed(item.addElement(p), "bus:baseClassArrayProp"));
                    Element ref = typed(value.addElement("item"), "cm:" + o.parent.objectClass);
                    simple(ref, "searchPath", "stringProp", o.parent.searchPath());
                }
                break;
            case "ancestors": {
                Element value = array(typed(item.addElement(p), "bus:baseClassArrayProp"));
                for (CMObject a : o.ancestors()) {
                    Element ref = typed(value.addElement("item"), "cm:" + a.objectClass);
                    ref.addElement("title").setText(a.name);
                    ref.addElement("objectClass").setText(a.objectClass);
                    ref.addElement("storeID").setText(a.storeID);
                    ref.addElement("searchPath").setText(a.searchPath());
                }
                break;
            }
            case "identity":
                if ("session".equals(o.objectClass)) {
                    identity(item, o.account);
                }
                break;
            case "userCapabilities":
                if ("session".equals(o.objectClass)) {
                    Element value = array(typed(item.addElement(p), "bus:userCapabilityEnumArrayProp"));
                    for (String capability : o.account.getCapabilities()) {
                        typed(value.addElement("item"), "xs:string").setText(capability);
                    }
                }
                break;
            case "data":
                if (o.output("data") != null) {
                    byte[] data = o.output("data").get(0);
                    Element value = typed(item.addElement(p), "bus:base64BinaryProp").addElement("value");
                    if (mimeData) {
                        String id = o.storeID + "-data";
                        value.addAttribute("href", "cid:" + id);
                        attachments.add(new Attachment(id, contentType(o.property("format")), data));
                    } else {
                        value.setText(java.util.Base64.getEncoder().encodeToString(data));
                    }
                }
                break;
            default:
                if (o.xmlProperties.containsKey(p)) {
                    item.add(o.xmlProperties.get(p).createCopy());
                } else if (o.property(p) != null) {
                    simple(item, p, "specification".equals(p) ? "specificationProp" : "stringProp", o.property(p));
                }
        }
    }

    /** The session's identity: the account, its groups and its namespace. */
    private void identity(Element item, Account account) {
        Element value = array(typed(item.addElement("identity"), "bus:baseClassArrayProp"));
        CMObject accountObject = account.getObject();
        Element a = typed(value.addElement("item"), "cm:account");
        simple(a, "searchPath", "stringProp", accountObject.searchPath());
        simple(a, "storeID", "guidProp", accountObject.storeID);
        for (String group : account.getGroups()) {
            CMObject g = store.byCamID(accountObject.parent.camID + ":g:" + group);
            if (g != null) {
                Element ge = typed(value.addElement("item"), "cm:group");
                simple(ge, "searchPath", "stringProp", g.searchPath());
                simple(ge, "storeID", "guidProp", g.storeID);
            }
        }
        Element ns = typed(value.addElement("item"), "cm:namespace");
        simple(ns, "searchPath", "stringProp", accountObject.parent.searchPath());
        simple(ns, "storeID", "guidProp", accountObject.parent.storeID);
    }

    static String contentType(String format) {
        if (format == null) {
            return "application/octet-stream";
        }
        switch (format) {
            case "HTML":
            case "HTMLFragment":
            case "XHTML":
                return "text/html; charset=utf-8";
            case "PDF":
                return "application/pdf";
            case "MHT":
                return "multipart/related";
            case "XML":
                return "text/xml; charset=utf-8";
            case "CSV":
                return "text/csv";
            default:
                return "application/octet-stream";
        }
    }

    private static void simple(Element item, String name, String kind, String text) {
        typed(typed(item.addElement(name), "bus:" + kind).addElement("value"), "xs:string").setText(text == null ? "" : text);
    }

    private static Element array(Element property) {
        return typed(property.addElement("value"), SOAPEnvelope.SOAP_ENC_ARRAY);
    }

    private static Element typed(Element e, String type) {
        if (type != null) {
            e.addAttribute(SOAPEnvelope.XSI_TYPE, type);
        }
        return e;
    }
}
