package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.xml.XMLHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reduces the printed stack trace of a port-type RemoteException (a SOAP fault) to its fault string
 * and the message strings of the fault detail, leaving out the stack frames.
 */
public class RemoteExceptionSimplifier
{
  // The " faultString: ..." line of a printed SOAP fault.
  private static final Pattern FAULT_STRING = Pattern.compile("^\\s*faultString:[ \\t]*(.*)$", Pattern.MULTILINE);
  // A messageString element of the printed fault detail, with or without a namespace prefix.
  private static final Pattern MESSAGE_STRING = Pattern.compile(
      "<(?:[\\w.-]+:)?messageString(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?messageString>", Pattern.DOTALL);

  public RemoteExceptionSimplifier()
  {
  }

  /**
   * True when the trace holds a fault string or a detail message string to reduce it to.
   */
  public boolean canProcess(String printedStackTrace)
  {
    // Null is never processable, though process still accepts it and returns an empty string.
    return printedStackTrace != null
        && (FAULT_STRING.matcher(printedStackTrace).find() || MESSAGE_STRING.matcher(printedStackTrace).find());
  }

  /**
   * The fault string followed by each distinct detail message string, one per line; without
   * either, the first line of the trace. Never null.
   */
  public String process(String printedStackTrace)
  {
    if (printedStackTrace == null)
    {
      return "";
    }

    List<String> messages = new ArrayList<String>();
    Matcher faultString = FAULT_STRING.matcher(printedStackTrace);
    // Only the first faultString line is used. Every detail message string is collected.
    if (faultString.find())
    {
      addMessage(messages, faultString.group(1));
    }
    Matcher messageString = MESSAGE_STRING.matcher(printedStackTrace);
    // The element pattern is non-greedy with DOTALL, so each messageString matches on its own,
    // even when it spans lines.
    while (messageString.find())
    {
      addMessage(messages, messageString.group(1));
    }

    if (messages.isEmpty())
    {
      // Trimming first drops leading blank lines. For example, "\n java.rmi.RemoteException:
      // x\n\tat ..." gives "java.rmi.RemoteException: x". The last trim removes a "\r" before the
      // line feed.
      String firstLine = printedStackTrace.trim();
      int lineEnd = firstLine.indexOf('\n');
      return (lineEnd == -1 ? firstLine : firstLine.substring(0, lineEnd)).trim();
    }

    StringBuilder result = new StringBuilder();
    for (String message : messages)
    {
      if (result.length() > 0)
      {
        result.append('\n');
      }
      result.append(message);
    }
    return result.toString();
  }

  // The printed fault is XML-encoded; empty and repeated messages are skipped.
  private static void addMessage(List<String> messages, String encodedMessage)
  {
    // Duplicates are compared after decoding, so a fault string and a detail message with the same
    // text appear once.
    String message = XMLHelper.xmlDecode(encodedMessage.trim());
    if (message.length() > 0 && !messages.contains(message))
    {
      messages.add(message);
    }
  }
}
