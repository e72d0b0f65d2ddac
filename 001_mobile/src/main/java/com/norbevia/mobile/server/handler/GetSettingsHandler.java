/*
 * Returns the server configuration to the client as XML. The session is notified through
 * needToSendSettings before the XML is produced.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;

public class GetSettingsHandler implements IHandler
{

    private final SCConfiguration configuration;

    public GetSettingsHandler(SCConfiguration configuration)
    {
        this.configuration = configuration;
    }

    @Override
    public String getName()
    {
        return "get settings";
    }

    public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws CMException
    {
        session.needToSendSettings();
        StringBuffer sb = new StringBuffer();
        // The whole configuration is rendered in one call, and the buffer only carries that single
        // string into the response.
        sb.append(this.configuration.toXmlString(1));
        return SCResponse.fromXml(sb.toString());
    }

}
