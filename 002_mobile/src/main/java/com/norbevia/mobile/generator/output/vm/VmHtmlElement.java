package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;
import com.norbevia.mobile.html.HTMailInfo;
import com.norbevia.mobile.html.HTMailtoHandler;
import com.norbevia.mobile.tagsoup.Parser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

/**
 * Implementation-specific html element for the VM generator.
 */
public class VmHtmlElement extends VmTextFrameElement
{
	/** HTML contents of this element. */
	private String m_value;

	/** Constructor.
	  * @param inDocument container for this element.
	  * @param parent the parent of the element. */
	public VmHtmlElement(Document inDocument, IElement parent)
	{
		super(inDocument, parent);
	}
	
	/** Copy constructor.
	  * @param copy the object to copy. The contents of this element will be
	  * copied to this object. */
	public VmHtmlElement(VmHtmlElement copy)
	{
		super(copy);
		this.m_value = copy.m_value;
	}

	/** Generates the VM program for this element.
	  * @param generator the generator to use to produce the code for children.
	  * @param out the stream to output the code to. */
	public void generateProgram(IGenerator generator, PrintStream out)
	{
		// Drill-through and styles are written before the content, and they are still emitted even
		// when the HTML fails to parse.
		generateDrillThrough(generator, out);
		generateStyles(generator, out);

		if (m_value != null)
		{
			// The HTML is trimmed and encoded with the platform default charset before it is
			// parsed.
			InputStream input = new ByteArrayInputStream(m_value.trim().getBytes());

			HTMailtoHandler handler = new HTMailtoHandler();
			// If parsing fails, the method returns after the drill and style output, so nothing
			// from the HTML is written.
			try
			{
				Parser theParser = new Parser();
				handler.doParse(theParser, input);
			}
			catch (Exception ex)
			{
				// eat exceptions
				return;
			}

			Vector elements = handler.getMailtoElements();
			// Only mailto entries from the HTML are written here; other HTML content produces no
			// output, and neither does any child element.
			if (elements != null && elements.size() != 0)
			{
				out.println("	SetStyle MAILTO");
				for (int i = 0; i < elements.size(); i++)
				{
					HTMailInfo email = (HTMailInfo)elements.get(i);
					out.println("	MailToBegin");
					if (email.getMailTo() != null)
						out.println("	MailTo " + CMStringHelper.quoteStringLiteral(email.getMailTo()));
					if (email.getCcTo() != null)
						out.println("	MailToCC " + CMStringHelper.quoteStringLiteral(email.getCcTo()));
					if (email.getBccTo() != null)
						out.println("	MailToBCC " + CMStringHelper.quoteStringLiteral(email.getBccTo()));
					// A missing subject or body is written as an empty quoted string, so
					// MailToSubBody always takes two arguments.
					if (email.getBody() != null || email.getSubject() != null)
					{
						String emailBody = email.getBody() != null ? email.getBody() : "";
						String emailSubject = email.getSubject() != null ? email.getSubject() : "";
						out.println("	MailToSubBody " + CMStringHelper.quoteStringLiteral(emailSubject) + " "
							+ CMStringHelper.quoteStringLiteral(emailBody));
					}
					out.println("	MailToEnd");
					if (email.getLabel() != null)
						out.println("	Text " + CMStringHelper.quoteStringLiteral(email.getLabel()));
				}

			}

		}
	}

	/** Debug thingy. */
	public void debugDumpObject(PrintStream out)
	{
		out.println("html '" + m_value + "'");
	}

	/** Sets the value of the element.
	  * @param value the HTML contents. */
	public void setValue(String value)
	{
		m_value = value;
	}
	
	public String getValue()
	{
		return m_value;
	}

}
