package com.norbevia.mobile.server.mail;

import com.norbevia.mobile.common.CMException;

import org.dom4j.Element;

/**
 * Builds an IMailer from notification configuration.
 */
public interface IMailerInitializer
{
    /**
     * Initialize a IMailer.
     * 
     * @param Element notificationConfigElement: An element from which the required e-mail relay settings can be retrieved.
     * @throws CMException: If the e-mail sender cannot be initialized properly using the specified settings.
     */
    public IMailer initMailer(final Element notificationConfigElement) throws CMException;
}
