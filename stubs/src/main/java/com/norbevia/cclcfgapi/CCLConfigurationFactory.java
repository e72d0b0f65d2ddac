// Stand-in for the BI server's startup configuration (cclcfgapi): reads the plain XML file home/configuration/startup.xml.
package com.norbevia.cclcfgapi;

import java.io.File;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The file's root element is {@code <startup>}; each child element is one startup value, found
 * by its local name, e.g. {@code <gateway>http://localhost:9300/p2pd/servlet</gateway>} or an
 * element such as {@code <NC>} with {@code crn:parameter} children. Component versions are
 * {@code <componentVersion name="VIEWER">...</componentVersion>} children. Values are stored in
 * clear, so the decrypt flags change nothing.
 */
public class CCLConfigurationFactory implements ICCLConfiguration {
    /** Location of the startup file below the home folder. */
    public static final String STARTUP_FILE = "configuration/startup.xml";

    private static CCLConfigurationFactory instance;

    private final Element root;

    private CCLConfigurationFactory(Element root) {
        this.root = root;
    }

    /** The configuration read from the startup file on first use. */
    public static synchronized CCLConfigurationFactory getInstance() throws CCLConfigurationException {
        if (instance == null) {
            File file = new File(CCLConfigurationUtils.getHome(), STARTUP_FILE);
            if (!file.canRead()) {
                throw new CCLConfigurationException(CCLConfigurationException.FILE_NOT_READABLE, file.getPath(), null);
            }
            try {
                Document document = new SAXReader().read(file);
                instance = new CCLConfigurationFactory(document.getRootElement());
            } catch (DocumentException e) {
                throw new CCLConfigurationException(CCLConfigurationException.FILE_NOT_PARSEABLE, file.getPath() + ": " + e.getMessage(), e);
            }
        }
        return instance;
    }

    public String getValue(String name, boolean decrypt) {
        Element element = find(name);
        return element == null ? null : element.getTextTrim();
    }

    public Element getValueElement(String name, boolean decrypt) throws CCLConfigurationException {
        Element element = find(name);
        return element == null ? null : element.createCopy();
    }

    public String resolveEffectivePath(String relativePath) {
        return CCLConfigurationUtils.resolveEffectivePath(relativePath);
    }

    public String getComponentVersion(String componentName) {
        for (Iterator<?> it = root.elementIterator(); it.hasNext();) {
            Element element = (Element) it.next();
            if ("componentVersion".equals(element.getName()) && componentName.equals(element.attributeValue("name"))) {
                return element.getTextTrim();
            }
        }
        return null;
    }

    private Element find(String name) {
        for (Iterator<?> it = root.elementIterator(); it.hasNext();) {
            Element element = (Element) it.next();
            if (name.equals(element.getName())) {
                return element;
            }
        }
        return null;
    }
}
