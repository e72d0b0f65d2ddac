// Stand-in for the dispatcher SDK class com.norbevia.pogo.pdk.common.Envelope: a SOAP 1.1 envelope (Envelope/Header/Body) whose bus header is read through a BiBusHeader view.
package com.norbevia.pogo.pdk.common;

import com.norbevia.pogo.pdk.SOAPXMLSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

/**
 * Layout of the bus header (children of bus:biBusHeader are unqualified):
 * <pre>
 * SOAP-ENV:Envelope / SOAP-ENV:Header / bus:biBusHeader
 *   CAM / CAMPassport / id            (CAM / exception / errorCodeString on CAM errors)
 *   CAMProtect / serviceID, signature
 *   hdrSession / environmentVars | formFieldVars | cookieVars | setCookieVars / item / name, value [, maxAge]
 *   userPreferenceVars / item / name, value
 *   userCapabilityCache / item        (text = capability name)
 *   tracking / requestContext, sessionContext, conversationContext / id, status, affinityStrength, nodeID, processID
 * SOAP-ENV:Envelope / SOAP-ENV:Body
 * </pre>
 */
public class Envelope extends SOAPXMLSource
{
    protected static final Namespace NS_SOAP_ENV = Namespace.get("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
    protected static final Namespace NS_SOAP_ENC = Namespace.get("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");
    protected static final Namespace NS_XSI = Namespace.get("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    protected static final Namespace NS_XS = Namespace.get("xs", "http://www.w3.org/2001/XMLSchema");
    protected static final Namespace NS_BIBUS = Namespace.get("bus", "http://developer.norbevia.com/schemas/bibus/3/");

    protected static final QName QN_ENVELOPE = new QName("Envelope", NS_SOAP_ENV);
    protected static final QName QN_HEADER = new QName("Header", NS_SOAP_ENV);
    protected static final QName QN_BODY = new QName("Body", NS_SOAP_ENV);
    protected static final QName QN_FAULT = new QName("Fault", NS_SOAP_ENV);
    protected static final QName QN_BIBUS_HEADER = new QName("biBusHeader", NS_BIBUS);

    protected static final String CAM = "CAM";
    protected static final String CAM_PASSPORT = "CAMPassport";
    protected static final String CAM_PROTECT = "CAMProtect";
    protected static final String ID = "id";
    protected static final String ANONYMOUS = "anonymous";
    protected static final String EXCEPTION = "exception";
    protected static final String ERROR_CODE_STRING = "errorCodeString";
    protected static final String HDR_SESSION = "hdrSession";
    protected static final String ENVIRONMENT_VARS = "environmentVars";
    protected static final String FORM_FIELD_VARS = "formFieldVars";
    protected static final String COOKIE_VARS = "cookieVars";
    protected static final String SET_COOKIE_VARS = "setCookieVars";
    protected static final String USER_PREFERENCE_VARS = "userPreferenceVars";
    protected static final String USER_CAPABILITY_CACHE = "userCapabilityCache";
    protected static final String TRACKING = "tracking";
    protected static final String REQUEST_CONTEXT = "requestContext";
    protected static final String SESSION_CONTEXT = "sessionContext";
    protected static final String CONVERSATION_CONTEXT = "conversationContext";
    protected static final String ITEM = "item";
    protected static final String NAME = "name";
    protected static final String VALUE = "value";
    protected static final String MAX_AGE = "maxAge";

    /**
     * A blank envelope: Envelope with an empty Header and Body, declaring the prefixes that
     * attribute values such as "xs:string" or "bus:baseClass[]" refer to.
     */
    protected Envelope()
    {
        super(createBlankDocument());
    }

    /**
     * Parses a SOAP document; a stream that is not well-formed XML gives an IOException.
     */
    protected Envelope(InputStream in) throws IOException
    {
        super(parse(in));
    }

    private static Document createBlankDocument()
    {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement(QN_ENVELOPE);
        root.add(NS_SOAP_ENC);
        root.add(NS_XSI);
        root.add(NS_XS);
        root.add(NS_BIBUS);
        root.addElement(QN_HEADER);
        root.addElement(QN_BODY);
        return doc;
    }

    private static Document parse(InputStream in) throws IOException
    {
        try {
            return new SAXReader().read(in);
        } catch (DocumentException e) {
            IOException io = new IOException("The SOAP message could not be parsed: " + e.getMessage());
            io.initCause(e);
            throw io;
        }
    }

    /**
     * The bus header as a view, or null when the envelope has none.
     */
    public BiBusHeader getBiBusHeader()
    {
        Element header = document.getRootElement().element(QN_HEADER);
        Element busHeader = header == null ? null : header.element(QN_BIBUS_HEADER);
        return busHeader == null ? null : new BiBusHeader(busHeader);
    }

    protected static Element child(Element parent, String name)
    {
        return parent == null ? null : parent.element(name);
    }

    protected static Element childCreate(Element parent, String name)
    {
        Element e = parent.element(name);
        return e != null ? e : parent.addElement(name);
    }

    protected static String childText(Element parent, String name)
    {
        Element e = child(parent, name);
        return e == null ? null : e.getText();
    }

    /**
     * Value of the first item/name equal to the given name in a name/value list, or null.
     */
    protected static String itemValue(Element list, String name)
    {
        Element item = findItem(list, name);
        return item == null ? null : childText(item, VALUE);
    }

    protected static Element findItem(Element list, String name)
    {
        if (list != null) {
            for (Iterator it = list.elementIterator(ITEM); it.hasNext();) {
                Element item = (Element) it.next();
                if (name.equals(childText(item, NAME))) {
                    return item;
                }
            }
        }
        return null;
    }

    protected static List<String> itemNames(Element list)
    {
        List<String> names = new ArrayList<String>();
        if (list != null) {
            for (Iterator it = list.elementIterator(ITEM); it.hasNext();) {
                String name = childText((Element) it.next(), NAME);
                if (name != null) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * Appends an item, so a name may occur more than once.
     */
    protected static Element addItem(Element list, String name, String value)
    {
        Element item = list.addElement(ITEM);
        item.addElement(NAME).setText(name);
        item.addElement(VALUE).setText(value);
        return item;
    }

    protected static void removeItems(Element list, String name)
    {
        Element item;
        while ((item = findItem(list, name)) != null) {
            list.remove(item);
        }
    }

    /**
     * Replaces every item of that name by one new item at the end of the list.
     */
    protected static Element putItem(Element list, String name, String value)
    {
        removeItems(list, name);
        return addItem(list, name, value);
    }
}
