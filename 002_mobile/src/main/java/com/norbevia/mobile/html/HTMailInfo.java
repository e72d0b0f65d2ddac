/*
 * A mutable holder with no logic: every field can be set through the six-argument constructor or
 * its own setter, and each getter returns exactly what was last stored.
 */
package com.norbevia.mobile.html;

/**
 * The parts of a mailto link: recipients, subject, body and the link's label.
 */
public class HTMailInfo
{
	private String mailTo;
	private String ccTo;
	private String bccTo;
	private String subject;
	private String body;
	private String label;

	/**
	 * Leaves every field null until its setter is called.
	 */
	public HTMailInfo()
	{
	}

	/**
	 * Each argument is stored as given, without checking or encoding; any may be null.
	 */
	public HTMailInfo(String mailTo, String ccTo, String bccTo, String subject, String body, String label)
	{
		this.mailTo = mailTo;
		this.ccTo = ccTo;
		this.bccTo = bccTo;
		this.subject = subject;
		this.body = body;
		this.label = label;
	}

	public String getMailTo()
	{
		return mailTo;
	}

	public void setMailTo(String mailTo)
	{
		this.mailTo = mailTo;
	}

	public String getCcTo()
	{
		return ccTo;
	}

	public void setCcTo(String ccTo)
	{
		this.ccTo = ccTo;
	}

	public String getBccTo()
	{
		return bccTo;
	}

	public void setBccTo(String bccTo)
	{
		this.bccTo = bccTo;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}
}
