package com.norbevia.mobile.standardedition;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reduces a report data service error document (rds:error holding rds:message and rds:trace) to
 * its messages, and a server stack trace to the lines that say what went wrong.
 */
public class RDSErrorSimplifier
{
  private static final String ERROR_ELEMENT = "rds:error";
  private static final String MESSAGE_ELEMENT = "rds:message";
  private static final String TRACE_ELEMENT = "rds:trace";

  public RDSErrorSimplifier()
  {
  }

  /**
   * True when the text is a report data service error document.
   */
  public boolean canProcess(String error)
  {
    // Only a substring check: the text is parsed only in process. Example: "x <rds:error>" returns
    // true even if it is not well-formed XML.
    return error != null && error.indexOf("<" + ERROR_ELEMENT) != -1;
  }

  /**
   * Returns the messages of the error, one per line; with no message the simplified trace is
   * returned instead. Null when the document cannot be read or holds neither, so the caller keeps
   * the original text.
   */
  public String process(String error)
  {
    Document doc = parse(error);
    if (doc == null)
    {
      return null;
    }

    Vector lines = new Vector();
    // Matched by the prefixed name, because parsing is not namespace aware. An element with
    // another prefix for the same namespace is not found.
    NodeList messages = doc.getElementsByTagName(MESSAGE_ELEMENT);
    for (int i = 0; i < messages.getLength(); i++)
    {
      // Only the message's own text; a trace nested in the message is not part of it.
      String message = ownText(messages.item(i)).trim();
      // Whitespace-only messages are skipped, so they never add empty lines.
      if (message.length() > 0)
      {
        lines.addElement(message);
      }
    }

    if (lines.isEmpty())
    {
      // Traces are used only when no message had any text.
      NodeList traces = doc.getElementsByTagName(TRACE_ELEMENT);
      for (int i = 0; i < traces.getLength(); i++)
      {
        // getTextContent joins the text of all descendants of the trace element.
        String[] trace = simplifyTrace(traces.item(i).getTextContent());
        for (int j = 0; j < trace.length; j++)
        {
          lines.addElement(trace[j]);
        }
      }
    }

    if (lines.isEmpty())
    {
      return null;
    }

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < lines.size(); i++)
    {
      // Lines are joined with '\n' and no trailing newline. Example: messages "A" and "B" give
      // "A\nB".
      if (i > 0)
      {
        sb.append('\n');
      }
      sb.append((String) lines.elementAt(i));
    }
    return sb.toString();
  }

  /**
   * Cuts a server stack trace down to its exception and message lines: blank lines, "at ..."
   * frames and "... n more" lines are dropped. A null trace gives an empty array.
   */
  public static String[] simplifyTrace(String trace)
  {
    if (trace == null)
    {
      return new String[0];
    }

    Vector kept = new Vector();
    // CRLF comes first in the pattern, so it counts as one break. split drops trailing empty
    // strings.
    String[] lines = trace.split("\r\n|\r|\n");
    for (int i = 0; i < lines.length; i++)
    {
      String line = lines[i].trim();
      // Lines are trimmed first, so tab-indented frames match "at ". Example:
      // "java.io.IOException: boom", "\tat a.B.c(B.java:1)" and "\t... 3 more" keep only
      // "java.io.IOException: boom". "Caused by:" lines are kept.
      if (line.length() == 0 || line.startsWith("at ") || line.startsWith("..."))
      {
        continue;
      }
      kept.addElement(line);
    }

    String[] result = new String[kept.size()];
    kept.copyInto(result);
    return result;
  }

  private static String ownText(Node element)
  {
    StringBuffer sb = new StringBuffer();
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
    {
      // CDATA sections count as text. Comments and child elements such as a nested rds:trace are
      // skipped.
      if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
      {
        sb.append(child.getNodeValue());
      }
    }
    return sb.toString();
  }

  /**
   * Parses the error as XML (prefixed names kept as they are written), or returns null.
   */
  private static Document parse(String xml)
  {
    if (xml == null)
    {
      return null;
    }

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(false);

    // Never resolve external entities or DTDs from the error document.
    try
    {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (ParserConfigurationException unsupported)
    {
    }

    try
    {
      // A new builder on every call, since a DocumentBuilder is not meant to be shared between
      // threads.
      DocumentBuilder builder = factory.newDocumentBuilder();
      // Read from the string itself, which is already decoded text.
      return builder.parse(new InputSource(new StringReader(xml)));
    }
    catch (ParserConfigurationException | SAXException | IOException e)
    {
      // Keep the raw text if the error document cannot be read.
      return null;
    }
  }
}
