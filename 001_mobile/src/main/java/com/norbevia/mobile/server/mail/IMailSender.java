package com.norbevia.mobile.server.mail;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

/**
 * An interface that defines a contract for sending an email.
 */
public interface IMailSender
{
    /**
     * Sends one message to all recipients, using the given properties and authenticator and the
     * default sender as the sender.
     */
    void sendMessage(final Properties properties, final Authenticator authenticator, final String defaultSender, final String[] recipients, final String subject, final String body)
          throws AddressException, MessagingException;
    
}
