/*
 * Static helpers for the server bus. They parse an XML string into a dom4j document with external
 * DTD and entity loading turned off. They read the text of a request element's children as
 * required or optional string and boolean parameters. They also turn an underscore-escaped name
 * back into plain text. The boolean readers share one parser, and the parameter readers report a
 * missing required value or an unlisted string as CMException 2204.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.common.CMException;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public final class Utilities {

    private static final String NUMERIC_FALSE = "0";
    private static final String FALSE = "false";
    private static final String NUMERIC_TRUE = "1";
    private static final String TRUE = "true";

    /**
     * Any failure while setting features or reading, a SAXException included, is rethrown as a
     * DocumentException wrapping the cause.
     */
    public static Document parseText(String value) throws DocumentException {
        try {
            SAXReader reader = new SAXReader(false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return reader.read(new StringReader(value));
        } catch (Exception e) {
            throw new DocumentException(e);
        }
    }

    /**
     * Only null and the zero-length string count as empty, so " " returns false.
     */
    public static boolean isNullOrEmpty(String str) {
        if (str == null) {
            return true;
        } else if (str.length() > 0) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean parseOptionalXMLBoolean(String text, boolean defaultValue) {
        if (Utilities.isNullOrEmpty(text)) {
            return defaultValue;
        } else {
            return parseXMLBoolean(text);
        }
    }

    /**
     * Words match in any case but digits only exactly: "TRUE" and "1" give true, while " 1" or
     * "yes" throw IllegalArgumentException.
     */
    public static boolean parseXMLBoolean(String text) {
        if (text == null) {
            throw new NullPointerException();
        }
        if (text.equalsIgnoreCase(TRUE)) {
            return true;
        }
        if (text.equals(NUMERIC_TRUE)) {
            return true;
        }
        if (text.equalsIgnoreCase(FALSE)) {
            return false;
        }
        if (text.equals(NUMERIC_FALSE)) {
            return false;
        }
        throw new IllegalArgumentException();
    }

    private static boolean testContains(String[] sArray, String sVal)
    {
        for (int i = 0; i < sArray.length; i++)
        {
            if (sArray[i].equals(sVal))
                return true;
        }
        return false;
    }

    /**
     * Reads the text of the first child element called name; with an accepted list the text must
     * equal one entry exactly, case included. A missing element returns null when optional and
     * otherwise throws CMException 2204, the same code used for an unlisted value.
     */
    public static String getStringParm(Element eRequest, String name, String[] sAcceptedVals,
            boolean bOptional) throws CMException
    {
        String sText = null;
        if ( eRequest.element(name)  != null ) {
            sText = eRequest.element(name).getText();
        }

        if ( sText != null )
        {
            if ( sAcceptedVals != null)
            {
                if (testContains(sAcceptedVals, sText))
                    return sText;
                else //sText didn't match one of the Accepted values
                    throw new CMException(2204);
            }
            else //( sAcceptedVals == null )
            {
                return sText;
            }
        }
        else
        {
            if ( bOptional )
            {
                return null;
            }
            else //parameter is NOT optional, but returned null
            {
                throw new CMException(2204);
            }
        }
    }

    /**
     * The default is used only when the element is missing and the parameter optional; present
     * text that is not a valid boolean throws IllegalArgumentException, not CMException.
     */
    public static boolean getBooleanParm(Element eRequest, String name, boolean defaultValue,
            boolean bOptional) throws CMException
    {
        String sText = null;
        if ( eRequest.element(name)  != null ) {
            sText = eRequest.element(name).getText();
        }

        if ( sText != null )
        {
            return parseXMLBoolean(sText);
        }
        else
        {
            if ( bOptional )
            {
                return defaultValue;
            }
            else //parameter is NOT optional, but returned null
            {
                throw new CMException(2204);
            }
        }
    }

    /**
     * A double underscore becomes a space and _x followed by four hex digits becomes that
     * character, so "a__b" gives "a b" and "_x0041" gives "A"; an underscore before any other
     * character is kept.
     */
    public static String decodeName(String oldName) {
        if (oldName == null) {
            return null;
        }
        StringBuffer buff = new StringBuffer();

        for (int i = 0; i < oldName.length(); i++) {
            char ch = oldName.charAt(i);

            if (ch != '_') {
                buff.append(ch);
            } else {

                if (oldName.charAt(i + 1) == '_') {
                    buff.append(' ');
                    i++;
                } else if (oldName.charAt(i + 1) == 'x') {
                    String charCode = oldName.substring(i + 2, i + 6);

                    char cc = (char) Integer.parseInt(charCode, 16);
                    buff.append(cc);
                    // Moves i to the last hex digit so the loop increment lands on the first
                    // character after the six-character escape.
                    i += 5;
                } else {
                    buff.append(ch);
                }
            }
        }
        return buff.toString();
    }
}
