/*
 * Reads the IROT version from an XML file by selecting the text of /irotVersionInfo/version. It
 * returns "0" when the file does not exist, when the node is absent or empty, or when reading
 * fails before a version is found; such failures are logged rather than thrown.
 */
package com.norbevia.mobile.server.irot;

import com.norbevia.mobile.standardedition.DOM4JUtil;
import com.norbevia.mobile.vm.VM;

import java.io.File;
import java.io.FileInputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class IrotVersionExtractor implements IIrotVersionExtractor {

    /**
     * The value returned whenever no usable version can be read from the file.
     */
    public static final String NONEXISTENT_FILE_VERSION = "0"; //$NON-NLS-1$
    private static final String IROT_VERSION_PATH = "/irotVersionInfo/version"; //$NON-NLS-1$

    /**
     * Retrieves the current IROT version from a file in the iROT resource directory
     */
    @Override
    public String getIrotVersion(String irotVersionFilePath) {
        String version = NONEXISTENT_FILE_VERSION;
        File file = new File(irotVersionFilePath);

        if (file.exists()) {
            // Try-with-resources closes the file stream whether or not parsing succeeds.
            try (FileInputStream in = new FileInputStream(file)) {
                Element el = DOM4JUtil.read(in);
                // Wraps the parsed root element in a document so the absolute path is evaluated
                // from the document root.
                Document doc = DOM4JUtil.df.createDocument(el);
                Node versionNode = doc.selectSingleNode(IROT_VERSION_PATH);

                if (versionNode != null) {
                    version = versionNode.getText();
                    if (version == null || version.length() == 0) {
                        version = NONEXISTENT_FILE_VERSION;
                    }
                    VM.log(getClass(), 0, "irot version has been set to: " + version); //$NON-NLS-1$
                }
            } catch (Exception e) {
                VM.log(getClass(), 3, e);
            }
        }
        return version;
    }
}
