// Stand-in for the dispatcher SDK class com.norbevia.pogo.pdk.BIBusEnvelope: a SOAP envelope carrying the bus header (CAM passport, session variables, cookies, capabilities, tracking), layout as described in pdk.common.Envelope.
package com.norbevia.pogo.pdk;

import com.norbevia.pogo.pdk.common.CAMPassport;
import com.norbevia.pogo.util.NameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class BIBusEnvelope extends SOAPEnvelope
{
    public static final Namespace NS_BUS = NS_BIBUS;
    public static final QName BUS_BIBUS_HEADER = QN_BIBUS_HEADER;
    public static final QName BUS_CAMPASSPORT = new QName(CAM_PASSPORT);
    public static final QName BUS_CAMPROT_SERVICEID = new QName("serviceID");

    /**
     * A blank request: an empty bus header and an empty Body.
     */
    public BIBusEnvelope()
    {
        super();
        getHeader().addElement(BUS_BIBUS_HEADER);
    }

    /**
     * Parses a SOAP message, e.g. a reply read from a dispatcher connection.
     */
    public BIBusEnvelope(InputStream in) throws IOException
    {
        super(in);
    }

    // ---- header elements

    /**
     * The bus:biBusHeader element; an empty one is added when the envelope has none.
     */
    public Element getBIBusHeader()
    {
        Element header = getHeader();
        Element busHeader = header.element(BUS_BIBUS_HEADER);
        return busHeader != null ? busHeader : header.addElement(BUS_BIBUS_HEADER);
    }

    /**
     * Replaces the bus header by the given element, which must have no parent.
     */
    public void setBIBusHeader(Element busHeader)
    {
        Element header = getHeader();
        Element current = header.element(BUS_BIBUS_HEADER);
        if (current != null) {
            header.remove(current);
        }
        header.add(busHeader);
    }

    /**
     * Makes this bus header the header of the target (e.g. a request header becomes the header of
     * its response). This envelope keeps a copy, so the request it belongs to can still be read
     * (e.g. its cookies while the response cookies are set).
     */
    public void moveHeaderTo(BIBusEnvelope target)
    {
        Element busHeader = getHeader().element(BUS_BIBUS_HEADER);
        if (busHeader != null) {
            Element copy = busHeader.createCopy();
            busHeader.detach();
            target.setBIBusHeader(busHeader);
            getHeader().add(copy);
        }
    }

    /**
     * Gives the target a copy of this bus header (passport, session variables, cookies and
     * set-cookies, tracking); this envelope keeps its own.
     */
    public void transferHeaderTo(BIBusEnvelope target)
    {
        Element busHeader = getHeader().element(BUS_BIBUS_HEADER);
        if (busHeader != null) {
            target.setBIBusHeader(busHeader.createCopy());
        }
    }

    /**
     * The CAM element; an empty one is added when missing.
     */
    public Element getCAM()
    {
        return childCreate(getBIBusHeader(), CAM);
    }

    /**
     * The CAM element, or null when missing.
     */
    public Element getOptionalCAM()
    {
        return child(getHeader().element(BUS_BIBUS_HEADER), CAM);
    }

    /**
     * The CAMProtect element; an empty one is added when missing.
     */
    public Element getCAMProtect()
    {
        return childCreate(getBIBusHeader(), CAM_PROTECT);
    }

    public Element getHdrSession()
    {
        return child(getHeader().element(BUS_BIBUS_HEADER), HDR_SESSION);
    }

    public Element getEnvironmentVars()
    {
        return child(getHdrSession(), ENVIRONMENT_VARS);
    }

    public Element getCookieVars()
    {
        return child(getHdrSession(), COOKIE_VARS);
    }

    public Element getSetCookieVars()
    {
        return child(getHdrSession(), SET_COOKIE_VARS);
    }

    public Element getUserPreferenceVars()
    {
        return child(getHeader().element(BUS_BIBUS_HEADER), USER_PREFERENCE_VARS);
    }

    /**
     * The tracking element; an empty one is added when missing.
     */
    public Element getTracking()
    {
        return childCreate(getBIBusHeader(), TRACKING);
    }

    private Element getHdrSessionList(String name)
    {
        return childCreate(childCreate(getBIBusHeader(), HDR_SESSION), name);
    }

    // ---- passport

    public CAMPassport getPassport()
    {
        Element passport = child(getOptionalCAM(), CAM_PASSPORT);
        return passport == null ? null : getBiBusHeader().getCam().getCAMPassport();
    }

    /**
     * The text of CAM/CAMPassport/id; null when any level is missing, the id is xsi:nil or empty.
     */
    public String getPassportID()
    {
        Element id = child(child(getOptionalCAM(), CAM_PASSPORT), ID);
        if (id == null) {
            return null;
        }
        Attribute nil = id.attribute(XSI_NIL);
        if (nil != null && "true".equalsIgnoreCase(nil.getValue())) {
            return null;
        }
        String text = id.getText();
        return text.length() == 0 ? null : text;
    }

    public void setPassportID(String passportID)
    {
        Element id = childCreate(childCreate(getCAM(), CAM_PASSPORT), ID);
        id.setText(passportID);
    }

    public void addUserCapability(String capability)
    {
        childCreate(getBIBusHeader(), USER_CAPABILITY_CACHE).addElement(ITEM).setText(capability);
    }

    // ---- session variables

    public String getEnvironmentValue(String name)
    {
        return itemValue(getEnvironmentVars(), name);
    }

    public void setEnvironmentVar(String name, String value)
    {
        putItem(getHdrSessionList(ENVIRONMENT_VARS), name, value);
    }

    /**
     * The form fields in order, as new pairs; changing a pair does not change the envelope.
     */
    public List<NameValuePair> getFormFieldValues()
    {
        List<NameValuePair> values = new ArrayList<NameValuePair>();
        Element vars = child(getHdrSession(), FORM_FIELD_VARS);
        if (vars != null) {
            for (Iterator it = vars.elementIterator(ITEM); it.hasNext();) {
                Element item = (Element) it.next();
                values.add(new NameValuePair(childText(item, NAME), childText(item, VALUE)));
            }
        }
        return values;
    }

    /**
     * The value of the first form field with that name, or null.
     */
    public String getFormValue(String name)
    {
        return itemValue(child(getHdrSession(), FORM_FIELD_VARS), name);
    }

    /**
     * Appends a form field; a field may occur more than once.
     */
    public void setFormField(String name, String value)
    {
        addItem(getHdrSessionList(FORM_FIELD_VARS), name, value);
    }

    public void removeFormValue(String name)
    {
        removeItems(child(getHdrSession(), FORM_FIELD_VARS), name);
    }

    // ---- cookies

    public String getCookieValue(String name)
    {
        return itemValue(getCookieVars(), name);
    }

    /**
     * Sets the request cookie of that name, replacing an earlier value.
     */
    public void setCookie(String name, String value)
    {
        putItem(getHdrSessionList(COOKIE_VARS), name, value);
    }

    public String getSetCookieValue(String name)
    {
        return itemValue(getSetCookieVars(), name);
    }

    /**
     * Asks for a cookie to be set on the client, replacing an earlier set-cookie of that name.
     */
    public void setSetCookie(String name, String value)
    {
        putItem(getHdrSessionList(SET_COOKIE_VARS), name, value);
    }

    /**
     * As setSetCookie(name, value), with a maximum age in seconds; a negative age asks the client
     * to drop the cookie.
     */
    public void setSetCookie(String name, String value, int maxAge)
    {
        putItem(getHdrSessionList(SET_COOKIE_VARS), name, value).addElement(MAX_AGE).setText(Integer.toString(maxAge));
    }

    // ---- tracking

    public String getRequestContext()
    {
        return childText(child(getHeader().element(BUS_BIBUS_HEADER), TRACKING), REQUEST_CONTEXT);
    }

    public String getSessionContext()
    {
        return childText(child(getHeader().element(BUS_BIBUS_HEADER), TRACKING), SESSION_CONTEXT);
    }

    public void setConversationContextID(String id)
    {
        setConversationContextValue(ID, id);
    }

    public void setConversationContextStatus(String status)
    {
        setConversationContextValue("status", status);
    }

    public void setConversationContextAffinityStrength(String affinityStrength)
    {
        setConversationContextValue("affinityStrength", affinityStrength);
    }

    public void setConversationContextNodeID(String nodeID)
    {
        setConversationContextValue("nodeID", nodeID);
    }

    public void setConversationContextProcessID(String processID)
    {
        setConversationContextValue("processID", processID);
    }

    /**
     * Sets tracking/conversationContext/&lt;name&gt;; a null value removes that child.
     */
    private void setConversationContextValue(String name, String value)
    {
        Element context = childCreate(getTracking(), CONVERSATION_CONTEXT);
        Element e = context.element(name);
        if (value == null) {
            if (e != null) {
                context.remove(e);
            }
        } else {
            childCreate(context, name).setText(value);
        }
    }
}
