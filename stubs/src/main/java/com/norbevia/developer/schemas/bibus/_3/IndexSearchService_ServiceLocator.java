// Stand-in for the BI bus SDK service locator of the indexSearchService: hands out a stub bound to the given endpoint.
package com.norbevia.developer.schemas.bibus._3;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public class IndexSearchService_ServiceLocator {

    public IndexSearchService_ServiceLocator() {
    }

    public Object getindexSearchService(URL endpoint) throws ServiceException {
        return new IndexSearchServiceStub(endpoint);
    }
}
