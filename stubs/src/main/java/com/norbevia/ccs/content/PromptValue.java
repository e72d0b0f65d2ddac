// Stand-in for the BI server's report-data client library (CCS) prompt value: one answered prompt, as its promptValues element.
package com.norbevia.ccs.content;

import java.util.Iterator;

import org.dom4j.Element;

public class PromptValue {
    private final Element promptValues;

    /** Keeps a detached copy of the promptValues element (name, then values). */
    public PromptValue(Element promptValues) {
        this.promptValues = promptValues.createCopy();
    }

    /** The prompt's parameter name, null when the element has no name child. */
    public String getName() {
        for (Iterator<?> it = promptValues.elementIterator(); it.hasNext();) {
            Element child = (Element) it.next();
            if ("name".equals(child.getName())) {
                return child.getTextTrim();
            }
        }
        return null;
    }

    /** The promptValues element as XML text. */
    public String asXML() {
        return promptValues.asXML();
    }
}
