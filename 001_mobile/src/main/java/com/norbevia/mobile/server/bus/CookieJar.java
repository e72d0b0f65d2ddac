/*
 * Tracks the cookies of one bus request and decides which of them reach the client. The
 * constructor reads the passport, mob_session and usersessionid cookies from the request envelope,
 * while getHash and updateCookies build a per-jar cookie table that addSetCookieVars later copies
 * into the response. updateResponse strips cookies whose lower-cased names are in the static
 * BLACKLIST from the response and stores them per user as a binary blob in the database.
 * updateRequest adds those stored cookies back to downstream requests. The blob is read once per
 * jar and kept in internalState, so the userId in effect at the first database access decides
 * which user's cookies are used.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMPropertiesCookie;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.ICookieCallback;
import com.norbevia.mobile.common.IntMap;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.standardedition.StringUtil;
import com.norbevia.mobile.vm.VM;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.CookieVars;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Collects the cookies of a request and caches blacklisted cookies per user in the database.
 * 
 * CMStringHelper.compareStrings returns 0 when both strings are equal.
 */
public class CookieJar implements ICookieCallback {
    private static final Class CLASS = CookieJar.class;

    /**
     * Lower-case cookie names that are not allowed to stay on the client; every lookup lower-cases
     * the cookie name first, so entries must be stored in lower case to match.
     */
    private static final Set BLACKLIST = new HashSet();

    /**
     * Kept so getHash, updateCookies and addSetCookieVars can read and write the request's cookie
     * elements after construction.
     */
    private final BIBusEnvelope requestEnvelope;

    private final CMPropertiesCookie sessionCookie;

    private final IMobileDatabase database;

    private final String passportID;

    /**
     * The jar's own cookie table, shared by getHash, both updateCookies methods and
     * addSetCookieVars. Hashtable rejects null keys and values, so every name and value put here
     * must be non-null.
     */
    private final Hashtable/* <String, String> */cookies = new Hashtable/* <String, String> */();

    /**
     * Holds the passport value in quoted form after construction; setPassport replaces it
     * unchanged.
     */
    private String passportCookie;

    private String userSessionIDCookie;

    /**
     * Stays 0 until setUserId is called; both the database read and the database write key on this
     * value.
     */
    private int userId;

    /**
     * Written as the first int of every stored cookie blob; a blob whose first int differs is
     * ignored when read.
     */
    private static final int SIGNATURE = 0xcafebabe;

    /**
     * Creates a new CookieJar instance.
     * 
     * @param requestEnvelope
     *            The requestEnvelope from the DOM
     * 
     * @param database
     *            The Mobile database.
     */
    public CookieJar(BIBusEnvelope requestEnvelope, IMobileDatabase database) throws CMException {
        this.requestEnvelope = requestEnvelope;
        this.database = database;

        // --- get the passport id; fails if the envelope carries none
        this.passportID = requestEnvelope.getPassportID();
        if (this.passportID == null) {
            // Throws CMException when the envelope's CAM element has no usable passport id
            // (missing, xsi:nil or empty).
            CookieJar.getPassportID(requestEnvelope);
        }

        // --- load the mobile session cookie
        String sc = requestEnvelope.getCookieValue("mob_session");
        // With no mob_session cookie an empty session cookie is created; updateResponse only sends
        // it back if it becomes dirty.
        if (sc == null) {
            this.sessionCookie = new CMPropertiesCookie();
            VM.log(CLASS, 0, "created new session cookie");
        } else {
            this.sessionCookie = new CMPropertiesCookie(sc);
            VM.log(CLASS, 0, "session cookie = " + sc);
        }

        // --- save the initial cam_passport cookie
        this.passportCookie = requestEnvelope.getSetCookieValue("cam_passport");
        if (this.passportCookie == null) {
            this.passportCookie = requestEnvelope.getCookieValue("cam_passport");
        }
        if (this.passportCookie == null) {
            VM.log(CLASS, 0, "Passport Cookie not found, using passport ID ");
            // Falls back to the passport ID wrapped in double quotes, the same quoted form used
            // for old-format cookies.
            this.passportCookie = "\"" + this.passportID + "\"";
        } else {
            // old-format passport cookies contain ':'; wrap them in quotes
            if (this.passportCookie.indexOf(":") != -1) {
                VM.log(CLASS, 0, "Old format of Passport Cookie detected ");
                this.passportCookie = "\"" + this.passportCookie + "\"";
            }
        }

        VM.log(CLASS, 0, "passportCookie:" + StringUtil.maskPassport(this.passportCookie));

        // --- save the usersessionid cookie
        this.userSessionIDCookie = requestEnvelope.getSetCookieValue("usersessionid");
        if (this.userSessionIDCookie == null) {
            this.userSessionIDCookie = requestEnvelope.getCookieValue("usersessionid");
        }

    }

    /**
     * Must be called before the first database access, because _getCookiesFromDatabase caches what
     * it reads for this userId and never reloads.
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    public CMPropertiesCookie getSessionCookie() {
        return this.sessionCookie;
    }

    public String getUserSessionID() {
        return this.userSessionIDCookie;
    }

    public String getPassport() {
        return this.passportCookie;
    }

    public void setPassport(String passport) {
        this.passportCookie = passport;
    }

    public String getPassportID() {
        return this.passportID;
    }

    /**
     * Synchronized with updateCookies(Hashtable) because both modify the shared cookies table.
     * Names are gathered from cookie vars, then set-cookie vars, so a set-cookie overrides a
     * cookie of the same name. Example: cookie vars a=1 and set-cookie vars a=2 give a=2.
     */
    public synchronized Hashtable<String, String> getHash() throws CMException {
        Hashtable oldCookies = new Hashtable();
        Element el = requestEnvelope.getCookieVars();

        if (el != null) {
            for (Iterator it = el.elementIterator(); it.hasNext();) {
                Element e = (Element) it.next();
                Element elName = e.element("name");
                Element elValue = e.element("value");
                if (elName != null && elValue != null) {
                    String name = elName.getText();
                    String value = elValue.getText();
                    oldCookies.put(name, value);
                }
            }
        }

        el = requestEnvelope.getSetCookieVars();

        if (el != null) {
            for (Iterator it = el.elementIterator(); it.hasNext();) {
                Element e = (Element) it.next();
                Element elName = e.element("name");
                Element elValue = e.element("value");
                if (elName != null && elValue != null) {
                    String name = elName.getText();
                    String value = elValue.getText();
                    oldCookies.put(name, value);
                }
            }
        }

        //--- save the initial cam_passport cookie
        oldCookies.put("cam_passport", passportCookie);

        StringBuffer sb = new StringBuffer("cookies hash contains [");
        boolean first = true;
        for (Enumeration e = oldCookies.keys(); e.hasMoreElements();) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(e.nextElement());
            first = false;
        }
        sb.append("]");
        VM.log(CLASS, 1, sb.toString());

        // Only names absent from the jar are copied in, so values already stored by updateCookies
        // win over the envelope's values.
        if (oldCookies.size() > 0 && this.cookies != null) {
            for (Enumeration en = oldCookies.keys(); en.hasMoreElements();) {
                String name = (String) en.nextElement();
                String value = (String) oldCookies.get(name);
                if (! this.cookies.containsKey(name) ) {
                    this.cookies.put(name, value);
                }
            }
        }
        return this.cookies;
    }

    /**
     * Reads the cached database cookies, loading them on first use, and adds each to the
     * downstream request unless that request already carries a cookie with the same name.
     */
    public void updateRequest(BIBusEnvelope request) throws CMException {
        // --- look for any additional cookies in the database
        Hashtable/* <String, String> */databaseCookies = _getCookiesFromDatabase();
        for (Iterator it = databaseCookies.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (request.getCookieValue( (String) e.getKey()) == null) {
                request.setCookie( (String) e.getKey(), (String) e.getValue());
                VM.log(CLASS, 0,
                        "added cookie '" + e.getKey() + "' to downstream request");
            } else {
                VM.log(CLASS, 0,
                        "downstream request already has cookie '" + e.getKey() + "'");
            }
        }
    }

    /**
     * Guards creation of the per-user lock objects in WRITE_LOCKS, so two threads writing for the
     * same new userId get the same lock.
     */
    private static final Object WRITE_LOCKS_LOCK = new Object();

    /**
     * Maps userId to its lock object; entries are added but never removed.
     */
    private static final IntMap WRITE_LOCKS = new IntMap();

    /**
     * The order of steps matters. First the jar's cookies are copied into the set-cookie vars.
     * Then blacklisted cookies are collected from cookie vars and set-cookie vars into the
     * database cache. Blanking set-cookies follow, then the database write, the optional CAM
     * clearing and the session cookie.
     */
    public void updateResponse(BIBusEnvelope responseEnvelope, boolean needToClearCAMCookie)
    throws CMException {
        boolean databaseIsDirty = false;
        Hashtable databaseCookies = null;

        // --- get the set-cookie values out of these cookie vars, with
        // name/value pairs
        addSetCookieVars(responseEnvelope);
        Element el = responseEnvelope.getCookieVars();
        // Names of blacklisted cookies seen in the response's cookie vars; each later gets an
        // empty set-cookie so the client drops it.
        ArrayList toBeBlanked = new ArrayList();

        if (el != null) {
            for (Iterator it = el.elementIterator(); it.hasNext();) {
                Element e = (Element) it.next();
                Node n = e.element("name");
                Node v = e.element("value");
                if (n == null || v == null) {
                    if (e.asXML() != null) {
                        VM.log(CLASS, 0,
                             "couldn't find 'name' or 'value' elements in cookie header: " + ((e.asXML().indexOf("cam_passport") != -1) ? "" : e.asXML()));
                    }
                    continue;
                }
                String name = n.getText();
                // --- blacklisted cookies are removed from the client and cached in the database
                if (BLACKLIST.contains(name.toLowerCase())) {
                    VM.log(CLASS, 0, "will remove cookie '" + name + "' from client");
                    toBeBlanked.add(name);
                    String value = v.getText();
                    // The database cache is loaded only when a blacklisted cookie is found, so
                    // responses without one never read the database.
                    if (databaseCookies == null) {
                        databaseCookies = _getCookiesFromDatabase();
                    }
                    databaseCookies.put(name, value);
                    databaseIsDirty = true;
                }
            }
        }

        el = responseEnvelope.getSetCookieVars();
        if (el != null) {
            // Matching elements are collected and removed after the loop, rather than while the
            // element iterator is still open.
            ArrayList elementsToRemove = new ArrayList();
            for (Iterator it = el.elementIterator(); it.hasNext();) {
                Element e = (Element) it.next();
                Node n = e.element("name");
                Node v = e.element("value");
                if (n == null || v == null) {
                    if (e.asXML() != null) {
                        // the header XML is not logged when it contains the passport
                        VM.log(CLASS, 0,
                              "couldn't find 'name' or 'value' elements in set-cookie header: " + ((e.asXML().indexOf("cam_passport") != -1) ? "" : e.asXML()));
                    }
                    continue;
                }
                String name = n.getText();
                // --- blacklisted cookies are cached in the database instead of being set on the client
                if (BLACKLIST.contains(name.toLowerCase())) {
                    String value = v.getText();
                    if (databaseCookies == null) {
                        databaseCookies = _getCookiesFromDatabase();
                    }
                    String databaseValue = (String) databaseCookies.get(name);
                    // Only a changed value marks the cache dirty. Example: a new value "x" with
                    // "x" already cached causes no database write, but the set-cookie header is
                    // still removed.
                    if (0 == CMStringHelper.compareStrings(value,databaseValue)) {
                        // --- if the old cookie is same as current cookie from
                        // --- database, do nothing; otherwise save new cookie
                        VM.log(CLASS, 0,
                            "caching cookie '" + name + "'; old value in cache is still correct");
                    } else {
                        databaseCookies.put(name, value);
                        databaseIsDirty = true;
                        VM.log(CLASS, 0, "caching cookie '" + name + "'; cache is out-of-date");
                    }
                    elementsToRemove.add(e);
                    VM.log(CLASS, 0, "removed set-cookie header for '" + name + "'");
                } else {
                    VM.log(CLASS, 0, "allowing cookie '" + name + "'to be set on client");

                }
            }
            for (Iterator it = elementsToRemove.iterator(); it.hasNext();) {
                el.remove((Element) it.next());
            }
        }

        // Runs after the set-cookie loop has finished.
        for (Iterator it = toBeBlanked.iterator(); it.hasNext();) {
            String name = (String) it.next();
            VM.log(CLASS, 0, "removing cookie '" + name + "' from client");
            responseEnvelope.setSetCookie(name, "", -1);
        }

        // Blob layout: int SIGNATURE, int entry count, then for each entry an int key length, the
        // key bytes, an int value length and the value bytes. getBytes uses the platform default
        // charset, matching new String in the reader. Example: one entry "a"="bc" gives
        // 4+4+4+1+4+2 = 19 bytes.
        if (databaseIsDirty) {
            VM.log(CLASS, 0, "cookie cache is dirty; writing");
            try {
                StringBuffer sb = new StringBuffer();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(SIGNATURE);
                dos.writeInt(databaseCookies.size());
                int i = 0;
                for (Iterator it = databaseCookies.entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    String key = (String) e.getKey();
                    String value = (String) e.getValue();
                    VM.log(CLASS, 0, "writing cookie: " + key + " to database");
                    byte[] bk = key.getBytes();
                    byte[] bv = value.getBytes();
                    dos.writeInt(bk.length);
                    dos.write(bk);
                    dos.writeInt(bv.length);
                    dos.write(bv);
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(key);
                    ++i;
                }
                dos.close();
                baos.close();
                byte[] blob = baos.toByteArray();
                // The per-user lock serializes only the writeCookies call for the same userId;
                // each jar builds its blob from its own cached table beforehand, so two jars for
                // one user each write their own full set.
                Object perUserLock = null;
                synchronized (WRITE_LOCKS_LOCK) {
                    perUserLock = WRITE_LOCKS.get(userId);
                    if (perUserLock == null) {
                        perUserLock = new Object();
                        WRITE_LOCKS.put(userId, perUserLock);
                    }
                }
                synchronized (perUserLock) {
                    this.database.writeCookies(userId, blob);
                }
                VM.log(CLASS, 0, "wrote cookie cache (" + i + " cookies) to database: [" +sb.toString()+"]");

            } catch (IOException ioe) {
                // The streams write to memory, and any IOException is turned into CMException
                // 1121.
                throw new CMException(1121, "couldn't write cookies: " + ioe.toString());
            }
        }

        // clear the CAM cookies when requested
        if (needToClearCAMCookie) {
            VM.log(CLASS, 0, "clearing CAM Cookie");
            responseEnvelope.setSetCookie("cam_passport", "", -1);
            responseEnvelope.setSetCookie("CRN", "", -1);
            responseEnvelope.setSetCookie("userCapabilities", "", -1);
        }

        // The session cookie is sent back only when it has changed since it was loaded or created.
        if ( this.sessionCookie.isDirty() ) {
            VM.log(CLASS, 0, "setting session cookie: " + this.sessionCookie.toString() );
            responseEnvelope.setSetCookie("mob_session", this.sessionCookie.toString() );
        }
    }

    /**
     * Holds the State built by the first _getCookiesFromDatabase call. It is set even when reading
     * failed, so a failed read is not retried for this jar.
     */
    private Object internalState = null;

    /**
     * Returns the same Hashtable on every call, so entries that updateResponse puts are also seen
     * by a later updateRequest on this jar. An empty or null blob gives an empty table.
     */
    private Hashtable _getCookiesFromDatabase() throws CMException {

        /**
         * Struct for holding all the state we need for the cookie rewrite functionality.
         * At this moment, it's only a Hashtable.
         */
        class State {
            public Hashtable/* <String, String> */databaseCookies = new Hashtable/* <String, String> */();
        }

        if (this.internalState == null) {
            State state = new State();
            byte[] b = this.database.readCookies(this.userId);
            if (b != null && b.length > 0) {
                ByteArrayInputStream bais = null;
                DataInputStream dis = null;
                try {
                    bais = new ByteArrayInputStream(b);
                    dis = new DataInputStream(bais);
                    StringBuffer sb = new StringBuffer();
                    int sig = dis.readInt();
                    if (sig != SIGNATURE) {
                        VM.log(CLASS, 3, "couldn't read database cookies for user " + this.userId + ": invalid signature " + sig);
                    } else {
                        int count = dis.readInt();
                        // A count above 1000 is rejected as corrupt and the table stays empty.
                        if (count > 1000) {
                            VM.log(CLASS, 3, "couldn't read database cookies for user " + this.userId + ": invalid cookie count " + count);
                        } else {
                            // an invalid length stops reading without the summary log
                            entries: {
                                for (int i = 0; i < count; ++i) {
                                    int size = dis.readInt();
                                    // A stored length larger than the whole blob cannot be valid.
                                    // Breaking out of the labelled block keeps the entries read so
                                    // far in the table.
                                    if (size > b.length) {
                                        VM.log(CLASS, 3, "couldn't read database cookies for user " + this.userId + ": invalid key length" + size);
                                        break entries;
                                    }
                                    byte[] bk = new byte[size];
                                    dis.read(bk);
                                    size = dis.readInt();
                                    if (size > b.length) {
                                        VM.log(CLASS, 3, "couldn't read database cookies for user " + this.userId + ": invalid value length " + size);
                                        break entries;
                                    }
                                    byte[] bv = new byte[size];
                                    dis.read(bv);
                                    String key = new String(bk);
                                    String value = new String(bv);
                                    state.databaseCookies.put(key, value);
                                    if (i > 0) {
                                        sb.append(", ");
                                    }
                                    sb.append(key);
                                }
                                VM.log(CLASS, 0, "read database cookies for user " + this.userId + 
                                ": " + b.length + " bytes, " + count + " cookies [" + sb.toString() + "]");
                            }
                        }
                    }
                }
                catch (IOException ioe) {
                    // A truncated blob ends here through EOFException; entries read before the
                    // failure remain in the table.
                    VM.log(CLASS, 0, "couldn't read cookie render for user " + this.userId + " from database: " + ioe.toString());
                }
                finally {
                    // Both closes are wrapped separately so a failure closing one stream does not
                    // skip the other.
                    try {
                        dis.close();
                    } catch (Exception e) {
                        // ---nothing to do
                    }
                    try {
                        bais.close();
                    } catch (Exception e) {
                        // ---nothing to do
                    }
                }
            }
            this.internalState = state;
        }
        return ((State) internalState).databaseCookies;
    }

    /**
     * Walks CAM element, then passport, then id, and throws CMException 1112 at the first step
     * that is missing, marked xsi:nil true, or has empty text. On success it returns the id text.
     */
    private static String getPassportID(BIBusEnvelope r) throws CMException {
        Element camElement = r.getOptionalCAM();
        if (camElement == null) {
            throw new CMException(1112, "Encountered a null passport - missing CAMElement in the BIBusEnvelope"); //$NON-NLS-1$
        }
        Element camPassport = camElement.element(BIBusEnvelope.BUS_CAMPASSPORT.getName());
        if (camPassport == null) {
            throw new CMException(1112,"Encountered a null passport - missing CAMPassport in the CAMElement in the BIBusEnvelope"); //$NON-NLS-1$
        }
        Element idElement = camPassport.element("id"); //$NON-NLS-1$
        if (idElement == null) {
            throw new CMException(1112,"Encountered a null passport - missing idElement in the CAMPassport element in the BIBusEnvelope"); //$NON-NLS-1$
        }
        Attribute xsiNil = idElement.attribute(BIBusEnvelope.XSI_NIL);
        if ((xsiNil != null) && "true".equalsIgnoreCase(xsiNil.getValue())) {
            throw new CMException(1112, "XSI_NIL in the idElement in the BIBusEnvelope");

        }

        String idString = idElement.getText();
        if ((idString == null) || (idString.length() == 0)) {
            throw new CMException(1112,"idString is null or 0 length in the idElement in the BIBusEnvelope"); //$NON-NLS-1$
        }
        return (idString);
    }

    /**
     * Add enclosed cookies to the BIBusEnvelope
     */
    @Override
    public synchronized void updateCookies(Hashtable newCookies) {
        // Each name is either new to the jar or carries a changed value; both cases store it in
        // the jar and set it on the request envelope as both cookie and set-cookie. A name with an
        // unchanged value is skipped, so repeated calls with the same values do not touch the
        // envelope.
        if (newCookies.size() > 0) {
            Enumeration en = newCookies.keys();
            String cookie = "";
            while (en.hasMoreElements()) {
                String name = (String) en.nextElement();
                String value = (String) newCookies.get(name);

        //if already have a cookie with that name, replace
        if (cookies.containsKey(name)){
                    if (!((String)cookies.get(name)).equals(value)) {
                        cookies.remove(name);
                        cookies.put(name, value);
            requestEnvelope.setCookie(name, value);
                        requestEnvelope.setSetCookie(name, value);
                    }
                }
                // is a new Cookie.
                else {
                    cookies.put(name, value);
                    requestEnvelope.setCookie(name, value);
                    requestEnvelope.setSetCookie(name, value);                        
                }
            }

        }
    }

    /**
     * Collects name/value pairs from the child elements, skipping children without both; a later
     * duplicate name overrides an earlier one. The pairs then go through the synchronized
     * updateCookies.
     */
    public void updateCookies(Element el) {
       Hashtable newCookies = new Hashtable();

       if (el != null) {
            for (Iterator it = el.elementIterator(); it.hasNext();) {
                Element e = (Element) it.next();
                Element elName = e.element("name");
                Element elValue = e.element("value");
                if (elName != null && elValue != null) {
                    String name = elName.getText();
                    String value = elValue.getText();
                    newCookies.put(name, value);
                }
            }
         }

      updateCookies(newCookies);
    }



    /**
     * Copies jar cookies into the response's set-cookie vars, leaving names the response already
     * sets unchanged.
     */
    private void addSetCookieVars(BIBusEnvelope responseEnvelope) {

        Hashtable existingVars = new Hashtable();
        Element el = responseEnvelope.getSetCookieVars();

        if (el != null) {
            for (Iterator it = el.elementIterator(); it.hasNext();) {

                Element e = (Element) it.next();
                Element elName = e.element("name");
                Element elValue = e.element("value");
                if (elName != null && elValue != null) {
                    String name = elName.getText();
                    String value = elValue.getText();
                    existingVars.put(name, value);
                }
            }
        }

        CookieVars requestCookieVars = null;
        try {
            // Any failure reading the request header's cookie vars is only logged; with none
            // available, every jar cookie missing from the response is set.
            requestCookieVars = requestEnvelope.getBiBusHeader().getHdrSession().getCookieVars();
        } catch (Exception e) {
            VM.log(CLASS, 2, "failed to get cookieVars: " + e.getMessage());
        }
        if (cookies.size() > 0) {
            Enumeration en = cookies.keys();
            String cookie = "";
            while (en.hasMoreElements()) {
                String name = (String) en.nextElement();
                String value = (String) cookies.get(name);
                if (!existingVars.containsKey(name)){
                    // skip cookies the request already carries with the same value
                    if (requestCookieVars != null && requestCookieVars.getNames().contains(name) && value.equals(requestCookieVars.getValue(name))) {
                        VM.log(CLASS, 0, "Do not setCookie for:" + name + " because the same cookie with the same value is found in soap request.");
                        continue;
                    }
                    responseEnvelope.setSetCookie(name,value);
                    VM.log(CLASS, 0, "Added setCookie in soap response for key:" + name);
                }
            }
        }

    }


}
