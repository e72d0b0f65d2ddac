package com.norbevia.mobile.server.admin;

import com.norbevia.mobile.common.CMServerSettings;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.mail.IMailer;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mails each notification to the administrators named in the settings, as an HTML table of the
 * notification fields in the order they were added.
 */
public class AdminNotifier implements IAdminNotifier
{
    // The Logging class to use.
    protected static Class<AdminNotifier> CLASS = AdminNotifier.class;

    /**
     * Subject used when the notification subject setting is unset.
     */
    public static final String DEFAULT_SUBJECT = "Mobile service notification";

    private final SCConfiguration configuration;
    private final IMailer mailer;
    private IMobileDatabase database;

    /**
     * @param configuration the settings holding the recipients and the subject
     * @param mailer the mailer to send through; null when no SMTP server is configured
     */
    public AdminNotifier(SCConfiguration configuration, IMailer mailer)
    {
        this.configuration = configuration;
        this.mailer = mailer;
    }

    @Override
    public String getName()
    {
        return "admin e-mail notifier";
    }

    @Override
    public void setDatabase(IMobileDatabase database)
    {
        this.database = database;
    }

    /**
     * Sends the fields as one mail. Without a mailer or without recipients nothing is sent. The
     * result is always null: the mail is the whole outcome.
     */
    @Override
    public Object notify(LinkedHashMap<String, String> fieldValues) throws Exception
    {
        // A missing mailer is logged and returns rather than failing. Callers get the same null
        // result whether or not mail went out.
        if (mailer == null)
        {
            VM.log(CLASS, 0, "no SMTP server configured - admin notification not sent");
            return null;
        }
        String[] recipients = getRecipients();
        // An empty setting, or one holding only separators and blanks, gives no recipients.
        if (recipients.length == 0)
        {
            VM.log(CLASS, 0, "no admin notification recipients configured (" + CMServerSettings.NOTIFICATION_ADMIN_RECIPIENTS + ") - admin notification not sent");
            return null;
        }
        String subject = configuration.getString(CMServerSettings.NOTIFICATION_SUBJECT, DEFAULT_SUBJECT);
        // Exceptions from the mailer reach the caller.
        mailer.sendEmail(recipients, subject, buildBody(fieldValues));
        return null;
    }

    /**
     * The recipients setting lists addresses separated by ';' or ','.
     */
    private String[] getRecipients()
    {
        List<String> recipients = new ArrayList<String>();
        String setting = configuration.getString(CMServerSettings.NOTIFICATION_ADMIN_RECIPIENTS, "");
        // Example: "a; b,,c " gives ["a", "b", "c"]. Blank entries are dropped and each entry is
        // trimmed.
        for (String recipient : setting.split("[;,]"))
        {
            if (recipient.trim().length() > 0)
            {
                recipients.add(recipient.trim());
            }
        }
        return recipients.toArray(new String[recipients.size()]);
    }

    /**
     * Keys and values are XML-encoded, so markup in field text shows as text. The LinkedHashMap
     * keeps the rows in insertion order, and an empty map gives an empty table.
     */
    private static String buildBody(LinkedHashMap<String, String> fieldValues)
    {
        StringBuilder body = new StringBuilder("<html><body><table>");
        for (Map.Entry<String, String> field : fieldValues.entrySet())
        {
            body.append("<tr><th align=\"left\">").append(XMLHelper.encodeXml(field.getKey())).append("</th>");
            body.append("<td>").append(XMLHelper.encodeXml(field.getValue())).append("</td></tr>");
        }
        body.append("</table></body></html>");
        return body.toString();
    }
}
