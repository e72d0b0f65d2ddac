// Stand-in for the dispatcher SDK class com.norbevia.pogo.transport.FormRequestProcessor: holds the SOAPAction names of the services a form request can be routed to.
package com.norbevia.pogo.transport;

public class FormRequestProcessor
{
    /**
     * SOAPAction of requests for the Content Manager service.
     */
    public static final String CONTENT_MANAGER_SERVICE = "contentManagerService";
}
