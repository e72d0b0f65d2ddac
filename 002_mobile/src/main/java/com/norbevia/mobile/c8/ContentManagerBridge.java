/*
 * Sends content manager commands through one process-wide bridge and builds two operations on it:
 * reading the session's group and role ids, and logging off. The static instance is created lazily
 * as the default implementation, which just calls execute on the command, unless setInstance has
 * installed another one first. executeCommand always forwards to the current static instance, so
 * the installed bridge runs every command, whichever object it was called on.
 */
package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.CMException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public abstract class ContentManagerBridge {

    private static ContentManagerBridge s_instance;

    public static void setInstance(ContentManagerBridge bridge) {
        s_instance = bridge;
    }

    /**
     * Lazy creation happens only while nothing is set; after setInstance(null) the next call falls
     * back to the default again.
     */
    public static ContentManagerBridge getInstance() {
        if (s_instance == null) {
            s_instance = new ContentManagerBridgeImpl();
        }
        return s_instance;
    }

    public void executeCommand(C8ContentManagerCommand queryCommand) throws CMException {
    	// Delegates to getInstance() rather than to this, so replacing the instance redirects
    	// every caller.
    	ContentManagerBridge.getInstance().executeCommandImpl(queryCommand);
    }

    protected abstract void executeCommandImpl(C8ContentManagerCommand queryCommand) throws CMException;
    
    static class ContentManagerBridgeImpl extends ContentManagerBridge {
        @Override
        protected void executeCommandImpl(C8ContentManagerCommand queryCommand) throws CMException {
        	queryCommand.execute();
        }
    }
    
    public List<String> getGroupsAndRoles(Element header) throws CMException {
        // Builds a query for "~~" that asks for the identity property only, and sends it with the
        // caller's header.
        C8ContentManagerQueryCommand queryCommand = new C8ContentManagerQueryCommand("~~");
        queryCommand.addQueryPropertyName("identity");
        queryCommand.setBIBusHeader(header);
        getInstance().executeCommand(queryCommand);
        List <C8CMClass> resultList = queryCommand.getResultList();

        List<String> res = new ArrayList<String>();
        for (C8CMClass cmClass : resultList) {
            String type = cmClass.getCMClassName();
            if (type.equals("cm:session")) {
                List pl = cmClass.getPropertyList();
                for (int i = 0; i < pl.size(); i++) {
                    // Each list entry equal to "identity" reads the property again, so a repeated
                    // name would add its ids twice.
                    if ("identity".equals(pl.get(i))) {
                        Element identityElement = cmClass.getPropertyAsElement("identity");
                        Element value = (Element) identityElement.selectSingleNode("value");
                        List children = value.elements();
                        for (int childIdx = 0; childIdx < children.size(); childIdx++) {
                            Element child = (Element) children.get(childIdx);
                            Attribute typeAtt = child.attribute("type");
                            // Children of other types, or children with no type attribute, are
                            // skipped.
                            if (typeAtt != null && typeAtt.getValue().equals("cm:group")) {
                                Element storeID = (Element) child.selectSingleNode("storeID");
                                // The id is the trimmed text of the first child element under
                                // storeID; groups and roles go into one list in document order.
                                Element storeIDValue = (Element) storeID.elements().get(0);
                                res.add(storeIDValue.getTextTrim());
                            } else if (typeAtt != null && typeAtt.getValue().equals("cm:role")) {
                                Element storeID = (Element) child.selectSingleNode("storeID");
                                Element storeIDValue = (Element) storeID.elements().get(0);
                                res.add(storeIDValue.getTextTrim());
                            }
                        }
                    }
                }
            }
        }
        return res;
    }
    
    public void logoff(Element header) throws CMException {
		C8ContentManagerLogoffCommand logoffCommand = new C8ContentManagerLogoffCommand();
		logoffCommand.setBIBusHeader(header);
		ContentManagerBridge.getInstance().executeCommand(logoffCommand);
    }
}
