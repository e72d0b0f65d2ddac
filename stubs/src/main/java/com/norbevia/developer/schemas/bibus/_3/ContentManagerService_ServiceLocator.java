// Stand-in for the BI bus SDK service locator of the contentManagerService: hands out a stub bound to the given endpoint.
package com.norbevia.developer.schemas.bibus._3;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public class ContentManagerService_ServiceLocator {

    public ContentManagerService_ServiceLocator() {
    }

    public ContentManagerService_PortType getcontentManagerService(URL endpoint) throws ServiceException {
        return new ContentManagerServiceStub(endpoint);
    }
}
