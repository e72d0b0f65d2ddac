/*
 * Builds an IMailer from a dom4j notification configuration element. Each child parameter element
 * is read for its name attribute and its value element, which must carry a type attribute. From
 * these come the SMTP host and port, the account username and password, and the default sender. A
 * Mailer is then built from those settings and the IMailSender given to the constructor.
 * initMailer hands back whatever generateMailerFromConfig produces, including null when the
 * configured server text is empty.
 */
package com.norbevia.mobile.server.mail;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class MailerInitializer implements IMailerInitializer
{
    // The Logging class to use.
    protected static Class<MailerInitializer> CLASS = MailerInitializer.class;
    
    /**
     * Element and attribute names, and the expected values of the type attribute. All names and
     * literals are compared case-insensitively.
     */
    private static final String ELEMENT_PARAMETER = "parameter";
    private static final String ATTRIBUTE_NAME    = "name";
    private static final String ATTRIBUTE_TYPE    = "type";
    
    private static final String ELEMENT_CREDENTIAL = "credential";
    private static final String ELEMENT_USERNAME   = "username";
    private static final String ELEMENT_PASSWORD   = "password";
    private static final String ELEMENT_VALUE      = "value";
    private static final String LITERAL_HOST_PORT  = "cfg:hostPort";
    private static final String LITERAL_CREDENTIAL = "cfg:credential";
    
    /**
     * Values of a parameter's name attribute that select which setting it supplies.
     */
    private static final String LITERAL_SERVER     = "smtpMailServer";
    private static final String LITERAL_ACCOUNT    = "smtpAccount";
    private static final String LITERAL_SENDER     = "defaultSender";
    
    /**
     * Passed unchanged into every Mailer this initializer creates.
     */
    private final IMailSender mailSender;
    
    public MailerInitializer(final IMailSender mailSender)
    {
        this.mailSender                         = mailSender;
    }
    
    /**
     * Create a IMailer using the given contents of the notificationConfigElement as SMTP settings.
     * 
     * @param Element notificationConfigElement: The element holding the SMTP settings.
     * @throws CMException: If no element is provided.
     * @return IMailer: The mailer object to use for sending e-mails based on the provided SMTP settings,
     *         or null if an empty SMTP server was provided.
     */
    private IMailer generateMailerFromConfig(final Element notificationConfigElement) throws CMException
    {
        // A missing element is an error, while an element with no usable parameters still yields a
        // Mailer whose settings are all null.
        if (notificationConfigElement == null)
        {
            throw new CMException(1146, "Notification information is missing.");
        }
        
        // Each setting stays null unless a matching, well-formed parameter sets it. Parameters are
        // read in document order, so a later duplicate overwrites an earlier one.
        String smtpServerHost   = null;
        String smtpServerPort   = null;
        
        String userName         = null;
        String password         = null;
        String defaultSender    = null;
        
        for (Iterator<Element> it = notificationConfigElement.elementIterator(ELEMENT_PARAMETER); it.hasNext(); )
        {
            Element paramElt = it.next();
            if (paramElt == null)
            {
                // should not happen
                continue;
            }
            
            // A parameter is skipped if it lacks a value element, a type attribute on that value,
            // or a name attribute. This holds for every setting, including the default sender.
            Element valueElt = paramElt.element(ELEMENT_VALUE);
            if (valueElt == null)
            {
                // could not get <value> from parameter
                continue;
            }
            
            Attribute valueTypeAttr = valueElt.attribute(ATTRIBUTE_TYPE);
            if (valueTypeAttr == null)
            {
                // could not get type of value
                continue;
            }
            
            Attribute nameAttr = paramElt.attribute(ATTRIBUTE_NAME);
            if (nameAttr == null)
            {
                // could not get name from parameter
                continue;
            }
            
            if (nameAttr.getText().equalsIgnoreCase(LITERAL_SERVER))
            {
                // type must be cfg:hostPort
                if (valueTypeAttr.getText().equalsIgnoreCase(LITERAL_HOST_PORT))
                {
                    String mailServer = valueElt.getTextTrim();
                    if (mailServer.length() == 0)
                    {
                        VM.log(MailerInitializer.CLASS, 0, "Note: empty SMTP server was provided - no notification emails will be sent.");
                        // An empty server returns null at once, and any parameters after it are
                        // not read.
                        return null;
                    }
                    // The text is split on colons. For example, "smtp.local:587" gives host
                    // "smtp.local" and port "587", and "smtp.local" alone gives port "25". In
                    // "a:1:2", the parts after the second are dropped, so the port is "1".
                    String[] mailServerParts = mailServer.split(":");
                    smtpServerHost          = mailServerParts[0];
                    if (mailServerParts.length > 1)
                    {
                        smtpServerPort      = mailServerParts[1];
                    }
                    else
                    {
                        smtpServerPort = "25";
                    }
                }
            }
            else if (nameAttr.getText().equalsIgnoreCase(LITERAL_ACCOUNT))
            {
                // type must be cfg:credential
                if (valueTypeAttr.getText().equalsIgnoreCase(LITERAL_CREDENTIAL))
                {
                    // Username and password are each set only when their element is present under
                    // credential. Empty text is still stored and only logged.
                    Element credentialElt = valueElt.element(ELEMENT_CREDENTIAL);
                    if (credentialElt != null)
                    {
                        Element usernameElt = credentialElt.element(ELEMENT_USERNAME);
                        if (usernameElt != null)
                        {
                            userName = usernameElt.getTextTrim();
                            if (userName.length() == 0)
                            {
                                VM.log(MailerInitializer.CLASS, 0, "Note: empty notification User ID was provided.");
                            }
                        }
                        Element passwordElt = credentialElt.element(ELEMENT_PASSWORD);
                        if (passwordElt != null)
                        {
                            password = passwordElt.getTextTrim();
                            if (password.length() == 0)
                            {
                                VM.log(MailerInitializer.CLASS, 0, "Note: empty notification Password was provided.");
                            }
                        }
                    }
                }
            }
            else if (nameAttr.getText().equalsIgnoreCase(LITERAL_SENDER))
            {
                // For the sender, the trimmed text of the value element is used whatever its type
                // says. The type attribute only has to exist.
                valueElt = paramElt.element(ELEMENT_VALUE);
                if (valueElt != null)
                {
                    defaultSender = valueElt.getTextTrim();
                    if (defaultSender.length() == 0)
                    {
                        VM.log(MailerInitializer.CLASS, 0, "Note: empty notification Default Sender was provided.");
                    }
                }
            }
        }
        
        // Settings never found are passed as null. The port is only null when no valid server
        // parameter was seen.
        return new Mailer( smtpServerHost, smtpServerPort, userName, password,
                           defaultSender, this.mailSender );
    }
    
    /**
     * Initialize a Mailer.
     * 
     * @param Element notificationConfigElement: An element from which the required e-mail relay settings can be retrieved.
     * @throws CMException: If the e-mail sender cannot be initialized properly using the specified settings.
     */
    @Override
    public IMailer initMailer(final Element notificationConfigElement) throws CMException
    {
        // The result is returned unchanged, so callers must expect null when the configured server
        // is empty.
        IMailer mailer = this.generateMailerFromConfig(notificationConfigElement);
        return mailer;
    }
}
