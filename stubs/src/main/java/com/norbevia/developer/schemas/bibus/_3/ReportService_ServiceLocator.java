// Stand-in for the BI bus SDK service locator of the reportService: hands out a stub bound to the given endpoint.
package com.norbevia.developer.schemas.bibus._3;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public class ReportService_ServiceLocator {

    public ReportService_ServiceLocator() {
    }

    public ReportService_PortType getreportService(URL endpoint) throws ServiceException {
        return new ReportServiceStub(endpoint);
    }
}
