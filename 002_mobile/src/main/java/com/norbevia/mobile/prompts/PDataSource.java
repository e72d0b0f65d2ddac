/*
 * Data source prompt whose answer is a credential for its connection: either a named signon or a
 * username and password pair. The signons and the connection's name, search path and selected flag
 * are set from parsed XML. isAcceptable checks an answer, and toPromptAnswers wraps the matching
 * credential, XML-escaped, in a SimplePValue under the prompt's promptValues.
 */
package com.norbevia.mobile.prompts;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.xml.XMLHelper;

import java.util.Enumeration;
import java.util.Vector;

public class PDataSource extends Prompt {
    
    /**
     * One stored signon of the data source; getSignon finds it by name, and its search path is
     * what the credential sends.
     */
    public static class Signon {
        private String name;
        private String searchPath;
        private boolean selected;
        
        public String getName() {
            return name;
        }
        public void setName(String n) {
            this.name = n;
        }
        public String getSearchPath() {
            return searchPath;
        }
        public void setSearchPath(String s) {
            this.searchPath = s;
        }
        public boolean isSelected() {
            return selected;
        }
        public void setSelected(boolean s) {
            this.selected = s;
        }
    }
    
    private String faultcode;
    private String faultstring;
    
    public final String getFaultcode() {
        return faultcode;
    }
    
    public final void setFaultcode(String faultcode) {
        this.faultcode = faultcode;
    }
    
    public final String getFaultstring() {
        return faultstring;
    }
    
    public final void setFaultstring(String faultstring) {
        this.faultstring = faultstring;
    }
    
    private String dataSourceName;

    public final String getDataSourceName() {
        return dataSourceName;
    }

    public final void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }
    
    public final String getTag() {
        return "PDataSource";
    }
    
    public final int type() {
        return 4;
    }
    
    /**
     * The data source connection.
     */
    private String connName;
    private String connSearchPath;
    private boolean connSelected;
    
    /**
     * The possible signons for the data source.
     */
    private Vector signons = new Vector();
    
    public PDataSource() {
    }
    
    public static Signon createSignon() {
        return new Signon();
    }
    
    /**
     * Add a signon to my list.
     * 
     * @param signon The signon.
     */
    public void addSignon(Signon signon) {
        signons.addElement(signon);
    }
    
    /**
     * List the names of all signons.
     * 
     * @return A list of signon names.
     */
    public String[] listSignons() {
        // Entries follow the order in which signons were added.
        String v[] = new String[signons.size()];
        Enumeration en = signons.elements();
        int i = 0;
        while (en.hasMoreElements()) {
            v[i++] = ((Signon)en.nextElement()).getName();
        }
        return v;
    }
    
    public String getConnectionName() {
        return connName;
    }
    
    public String getConnectionSearchPath() {
        return connSearchPath;
    }
    
    public boolean isConnectionSelected() {
        return connSelected;
    }
    
    public void setConnectionSelected(boolean b) {
        connSelected = b;
    }
    
    public void setConnectionName(String s) {
        connName = s;
    }
    
    public void setConnectionSearchPath(String s) {
        connSearchPath = s;
    }
    
    /**
     * null is refused. A String must resolve to a signon, under getSignon's single-signon rule, or
     * an IllegalArgumentException is thrown. Any String[] is accepted and taken as a username and
     * password pair. Other types also throw.
     */
    public boolean isAcceptable(Object o) throws CMException {
        if (o == null) {
            return false;
        } else if (o instanceof String) {
            Signon s = getSignon((String)o);
            
            if (s == null) {
                throw new IllegalArgumentException("No signon named: " + o);
            } else {
                return true;
            }
        } else if (o instanceof String[]) {
            return true;
        }
        
        throw new IllegalArgumentException("PDataSource only accepts String and String[]");
    }
    
    public Object createAcceptableValueFromString(String string) {
        return string;
    }
    
    /**
     * Element 0 is the username and element 1 the password, both XML-escaped; the connection
     * search path goes into dataSourceConnection.
     */
    private String toCAMCredential(String[] uname_pwd) {
        StringBuffer buff = new StringBuffer();
        
        buff.append("<credential>"
            + "<dataSourceConnection>" + connSearchPath + "</dataSourceConnection>");
        
        buff.append("<username>" + XMLHelper.encodeXml(uname_pwd[0]) + "</username>");
        buff.append("<password>" + XMLHelper.encodeXml(uname_pwd[1]) + "</password></credential>");
        
        return buff.toString();
    }
    
    /**
     * With several signons, returns the first whose name equals the argument, or the first unnamed
     * one when the argument is null. It returns null when none match or the list is empty. For
     * example, signons "a" and "b" asked for "c" give null, so isAcceptable throws.
     */
    public Signon getSignon(String name) {
        // A single signon is used whatever name is asked for
        if (signons.size() == 1)
            return (Signon)signons.elementAt(0);
        
        Enumeration en = signons.elements();
        Signon s;
        while(en.hasMoreElements()) {
            s = (Signon)en.nextElement();
            
            if (s.getName() != null) {
                if (s.getName().equals(name))
                    return s;
            } else if (name == null)
                return s;
        }
        return null;
    }
    
    /**
     * Refers to the signon by its search path instead of sending a username and password.
     */
    private String toCAMCredential(String signonName) {
        StringBuffer buff = new StringBuffer();
        
        buff.append("<credential>"
            + "<dataSourceConnection>" + connSearchPath + "</dataSourceConnection>");
        
        Signon s = getSignon(signonName);
        buff.append("<dataSourceSignon>" + s.getSearchPath() +
                    "</dataSourceSignon></credential>");
        return buff.toString();
    }
    
    /**
     * The credential string is escaped once more so it sits as text inside useValue. The closing
     * promptValues tag is appended here. The opening tag, built by createPromptValues from the
     * empty flag, is inserted at the front afterwards, because whether a value was written is only
     * known once the body is done.
     */
    public String toPromptAnswers(Object o) {
        boolean empty = true;
        StringBuffer buff = new StringBuffer();
        buff.append("<values>");
        
        if (!isNull(o)) {
            empty = false;
            buff.append("<item><SimplePValue><inclusive>true</inclusive><useValue>");
            
            // A String[] is a username and password pair; any other non-null value is cast to a
            // signon name.
            if (o instanceof String[]) {
                buff.append(XMLHelper.encodeXml(toCAMCredential((String[])o)));
            } else {
                buff.append(XMLHelper.encodeXml(toCAMCredential((String)o)));
            }
            
            buff.append("</useValue></SimplePValue></item>");
        }
        buff.append("</values>");
        buff.append("</promptValues>");
        buff.insert(0, createPromptValues(empty));
        return buff.toString();
    }
    
    
    /**
     * Adds the escaped connection search path to the entries from Prompt's toString.
     */
    public String toString() {
        return super.toString() +
            toStringEntry("connection",
                          XMLHelper.encodeXml(getConnectionSearchPath()));
    }
}
