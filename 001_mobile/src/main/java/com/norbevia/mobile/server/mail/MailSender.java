/*
 * Builds one MIME message in a new JavaMail session created from the given properties and
 * authenticator. It puts every recipient in the To field, sets a UTF-8 subject and a UTF-8 HTML
 * body, and sends the message with Transport.send.
 */
package com.norbevia.mobile.server.mail;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one HTML mail message through JavaMail.
 */
public class MailSender implements IMailSender
{
    @Override
    public void sendMessage(final Properties properties, final Authenticator authenticator, final String defaultSender, final String[] recipients, final String subject, final String body)
          throws AddressException, MessagingException
    {
        Session session = Session.getInstance(properties, authenticator);
        MimeMessage message = new MimeMessage(session);
        
        // Without a default sender the session's local address is used.
        if ((defaultSender == null) || (defaultSender.length() == 0))
        {
            message.setFrom();
        }
        else
        {
            message.setFrom(new InternetAddress(defaultSender));
        }
        
        // Each address is parsed before anything is sent, so a single malformed recipient throws
        // AddressException and no mail goes out.
        InternetAddress[] addresses = new InternetAddress[recipients.length];
        for (int i = 0; i < recipients.length; i++)
        {
            addresses[i] = new InternetAddress(recipients[i]);
        }
        message.setRecipients(Message.RecipientType.TO, addresses);
        message.setSubject(subject, "UTF-8");
        message.setContent(body, "text/html; charset=UTF-8");
        message.setSentDate(new Date());
        
        // Transport.send saves the message changes, then sends through the session's own
        // transport, using its properties and authenticator.
        Transport.send(message);
    }
}
