/*
 * Parses a report specification XML and collects the search paths of application drills that have
 * a handler named DRILLSPEC_COGMOB_GR and whose prerun parameter is "yes". It returns null for any
 * location other than IROT_REPORT_SPEC_PATH. Otherwise it returns a set, which is empty when no
 * drill qualifies.
 */
package com.norbevia.mobile.server.runner;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ApplicationDrillProcessor {

    /**
     * Compared exactly, case included, against the location passed to processApplicationDrills.
     */
    public static final String IROT_REPORT_SPEC_PATH = "original-spec.xml";

    public static final String DRILLSPEC_STORE_ID = "cogmobgr_cm_store_id";

    public static final String DRILLSPEC_COGMOB_GR = "cogmobgr";
    public static final String DRILLSPEC_SEARCH_PATH = "cogmobgr_cm_search_path";
    public static final String DRILLSPEC_PRERUN = "cogmobgr_prerun";

    public Set<String> processApplicationDrills(byte[] resourceBytes, String location, String encoding) {

        // Callers can tell the two cases apart: null means the resource is not the spec, and an
        // empty set means the spec holds no prerun drills.
        if (!IROT_REPORT_SPEC_PATH.equals(location)) {
            return null;
        }

        Set<String> paths = new HashSet<String>();
        Element mContent = null;

        ByteArrayInputStream stContent = new ByteArrayInputStream(resourceBytes);
        SAXReader reader = new SAXReader();
        // do not resolve external entities or DTDs
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // parser does not support these features
        }
        try {
            Document document = reader.read(stContent);
            mContent = document.getRootElement();

            // get the spec elements and look for 'cogmobgr'
            List lstSpecs = mContent.selectNodes(".//appDrill");
            if (lstSpecs.size() > 0) {
                for (int idx = 0; idx < lstSpecs.size(); idx++) {
                    Element elmDrill = (Element) lstSpecs.get(idx);

                    // get the appDrillHandler element
                    List drillHandlers = elmDrill.selectNodes(".//appDrillHandler");
                    for (int i = 0; i < drillHandlers.size(); i++) {

                        Element elmDrillHandler = (Element) drillHandlers.get(i);

                        String drillHandlerName = elmDrillHandler.attributeValue("name");
                        if (drillHandlerName.equals(DRILLSPEC_COGMOB_GR)) {
                            String searchPath = null;
                            boolean prerun = false;

                            // loop through all the parameters
                            List parms = elmDrill.selectNodes (".//appDrillParameter");
                            for (int j = 0; j < parms.size(); j++) {
                                Node parmNode = (Node) parms.get(j);

                                Element elmParm = (Element)parmNode;
                                String sParmName = elmParm.attributeValue("name");

                                // If the drill has several search-path parameters with a value,
                                // the last one read wins.
                                if (sParmName.equals(DRILLSPEC_SEARCH_PATH)) {
                                    Node nValue = parmNode.selectSingleNode(".//appDrillStaticValue");
                                    if (nValue != null) {
                                        searchPath = nValue.getText();
                                    }
                                }

                                if (sParmName.equals(DRILLSPEC_PRERUN)) {
                                    Node nValue = parmNode.selectSingleNode(".//appDrillStaticValue");
                                    if (nValue != null) {
                                        // The match ignores case, so "YES" and "Yes" count, while
                                        // "true" or "1" leave prerun false. A later prerun
                                        // parameter with a value overrides an earlier one.
                                        prerun = nValue.getText().toLowerCase().equals("yes");
                                    }
                                }
                            }

                            // A path is added only when the last prerun value read is "yes".
                            // Duplicate paths across drills are merged by the HashSet.
                            if (prerun) {
                                paths.add(searchPath);
                            }
                        }
                    }
                }
            }
        } catch (DocumentException dex) {
            // unparsable spec: return the paths found so far
        }

        return paths;
    }
}
