package com.norbevia.mobile.server.mail;

/**
 * A configured SMTP relay: its settings, and a way to send mail through it.
 */
public interface IMailer
{
    /**
     * Send an e-mail message to the specified recipients with the specified subject and body.
     * 
     * @param String[] recipients: The address of the e-mail recipients.
     * @param String subject: The subject for the content of the e-mail.
     * @param String body: The e-mail body; this can consist of simple text or can include HTML.
     * @throws MessagingException: In case the e-mail cannot be sent.
     */
    void sendEmail(final String[] recipients, final String subject, final String body) throws Exception;
    
    /**
     * Retrieve server used for SMTP.
     * 
     * @return String
     */
    String getSmtpServerHost();
    
    /**
     * Retrieve port used for SMTP.
     * 
     * @return String
     */
    String getSmtpServerPort();
    
    /**
     * Retrieve user name used for SMTP.
     * 
     * @return String
     */
    String getUserName();
    
    /**
     * Retrieve password used for SMTP.
     * 
     * @return String
     */
    String getPassword();
    
    /**
     * Retrieve default sender used for SMTP.
     * This is the value that should be used in the FROM field of a mail message,
     * when sending a mail message using this mailer.
     * 
     * @return String
     */
    String getDefaultSender();
}
