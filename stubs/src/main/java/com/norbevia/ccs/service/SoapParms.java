// Stand-in for the BI server's report-data client library (CCS) SOAP parameter helper: reads prompt answers from XML.
package com.norbevia.ccs.service;

import com.norbevia.ccs.content.PromptValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class SoapParms {

    /**
     * One PromptValue for each element whose local name is elementName: among the children of
     * root, or with deep among all its descendants. An empty array when there is none.
     */
    public static PromptValue[] getPromptParms(Element root, String elementName, boolean deep) {
        List<PromptValue> values = new ArrayList<PromptValue>();
        collect(root, elementName, deep, values);
        return values.toArray(new PromptValue[values.size()]);
    }

    private static void collect(Element parent, String elementName, boolean deep, List<PromptValue> values) {
        for (Iterator<?> it = parent.elementIterator(); it.hasNext();) {
            Element child = (Element) it.next();
            if (elementName.equals(child.getName())) {
                values.add(new PromptValue(child));
            } else if (deep) {
                collect(child, elementName, true, values);
            }
        }
    }
}
