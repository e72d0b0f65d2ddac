package com.norbevia.mobile.server.mail;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.vm.VM;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;

public class Mailer implements IMailer
{
    // The Logging class to use.
    protected static Class<Mailer> CLASS = Mailer.class;
    
    private final String smtpServerHost;
    private final String smtpServerPort;
    private final String userName;
    private final String password;
    private final String defaultSender;
    private final IMailSender mailSender;
    
    /**
     * No argument is checked here; a null host, port or user name fails only when sendEmail sets
     * the mail properties.
     */
    public Mailer(   final String smtpServerHost,
                     final String smtpServerPort,
                     final String userName,
                     final String password,
                     final String defaultSender,
                     final IMailSender mailSender )
    {
        this.smtpServerHost                     = smtpServerHost;
        this.smtpServerPort                     = smtpServerPort;
        this.userName                           = userName;
        this.password                           = password;
        this.defaultSender                      = defaultSender;
        this.mailSender                         = mailSender;
    }
    
    @Override
    public void sendEmail(   final String[] recipients,
                                     final String subject,
                                     final String body ) throws MessagingException
    {
        // Null or empty recipients fail before any properties or connection are touched.
        if ((recipients == null) || (recipients.length == 0))
        {
            throw new MessagingException("Could not send email notification because no recipients were specified.");
        }
        
        // Get system properties
        Properties properties = System.getProperties();
 
        // Setup mail server
        properties.setProperty("mail.transport.protocol", "smtp");
        properties.setProperty("mail.smtp.host", this.smtpServerHost);
        properties.setProperty("mail.smtp.port", this.smtpServerPort);
        properties.setProperty("mail.smtp.user", this.userName);
        // Authentication is always requested, even when the user name and password are empty.
        properties.setProperty("mail.smtp.auth", "true");
        
        Authenticator authenticator = new Authenticator()
        {
            protected PasswordAuthentication getPasswordAuthentication()
            {
                // Reads the fields captured from this mailer, so each send uses the credentials
                // given to the constructor.
                return new PasswordAuthentication(userName, password);
            }
        };
        
        VM.log(Mailer.CLASS, 0, "Sending mail message to: " + CMStringHelper.join(recipients, ";") + " with subject: " + subject);
        this.mailSender.sendMessage(properties, authenticator, this.defaultSender, recipients, subject, body);
        return;
    }

    /**
     * Retrieve server used for SMTP.
     * 
     * @return String
     */
    @Override
    public String getSmtpServerHost()
    {
        return this.smtpServerHost;
    }

    /**
     * Retrieve port used for SMTP.
     * 
     * @return String
     */
    @Override
    public String getSmtpServerPort()
    {
        return this.smtpServerPort;
    }

    /**
     * Retrieve user name used for SMTP.
     * 
     * @return String
     */
    @Override
    public String getUserName()
    {
        return this.userName;
    }

    /**
     * Retrieve password used for SMTP.
     * 
     * @return String
     */
    @Override
    public String getPassword()
    {
        return this.password;
    }

    /**
     * Retrieve default sender used for SMTP.
     * This is the value that should be used in the FROM field of a mail message,
     * when sending a mail message using this mailer.
     * 
     * @return String
     */
    @Override
    public String getDefaultSender()
    {
        return this.defaultSender;
    }    
}
