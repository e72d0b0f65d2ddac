/*
 * Emits VM instructions for a link element whose target is parsed for mailto entries. Each entry
 * becomes a MailToBegin…MailToEnd block, optionally followed by Text with its label. Output then
 * continues with the base element's program.
 */
package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;
import com.norbevia.mobile.html.HTMailInfo;
import com.norbevia.mobile.html.HTMailtoHandler;

import java.io.PrintStream;
import java.util.Vector;

/**
 * A link.
 */
public class VmHLinkElement extends VmElement
{
	/**
	 * Raw link target set through setUrl; null means no mailto output.
	 */
	private String target;

	public VmHLinkElement(Document doc, IElement parent)
	{
		super(doc, 27, parent);
	}

	public VmHLinkElement(VmHLinkElement copy)
	{
		super(copy);
		// Copies the target string reference along with the base element state.
		target = copy.target;
	}

	public void setUrl(String url)
	{
		target = url;
	}

	public void generateProgram(IGenerator generator, PrintStream out)
	{
		if (target != null)
		{
			HTMailtoHandler handler = new HTMailtoHandler();
			try
			{
				// The target is trimmed before parsing. Any parse failure returns at once, so
				// nothing is written for this element, not even the base program.
				handler.doParse(target.trim());
			}
			catch (Exception ex)
			{
				// eat exceptions
				return;
			}

			Vector elements = handler.getMailtoElements();
			if (elements != null && elements.size() != 0)
			{
				// SetStyle MAILTO is written once before all entries, and only when at least one
				// entry was found.
				out.println("	SetStyle MAILTO");
				for (int i = 0; i < elements.size(); i++)
				{
					HTMailInfo info = (HTMailInfo)elements.get(i);
					out.println("	MailToBegin");
					if (info.getMailTo() != null)
						out.println("	MailTo " + CMStringHelper.quoteStringLiteral(info.getMailTo()));
					if (info.getCcTo() != null)
						out.println("	MailToCC " + CMStringHelper.quoteStringLiteral(info.getCcTo()));
					if (info.getBccTo() != null)
						out.println("	MailToBCC " + CMStringHelper.quoteStringLiteral(info.getBccTo()));
					// MailToSubBody is written if either the subject or the body exists, with ""
					// in place of the missing one. For example, subject "Hi" with no body gives
					// the quoted "Hi" followed by the quoted empty string.
					if (info.getBody() != null || info.getSubject() != null)
					{
						String body = info.getBody() != null ? info.getBody() : "";
						String subject = info.getSubject() != null ? info.getSubject() : "";
						out.println("	MailToSubBody " + CMStringHelper.quoteStringLiteral(subject) + " "
							+ CMStringHelper.quoteStringLiteral(body));
					}
					out.println("	MailToEnd");
					if (info.getLabel() != null)
						out.println("	Text " + CMStringHelper.quoteStringLiteral(info.getLabel()));
				}
			}
		}
		// Reached when the target is null or parsed successfully, including when it yields no
		// entries.
		super.generateProgram(generator, out);
	}

	/** Debug thingy. */
	public void debugDumpObject(PrintStream out)
	{
		out.println("target '" + target + "'");
	}
}
