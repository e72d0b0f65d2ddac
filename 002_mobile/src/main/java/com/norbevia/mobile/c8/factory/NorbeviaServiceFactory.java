/*
 * Builds web-service clients for the content manager and report services from an endpoint URL
 * through one shared anonymous subclass that getInstance returns. Each create method gets a proxy
 * from the generated service locator. When the matching timed wrapper says its logger is enabled,
 * the method wraps that proxy so its calls are timed. Callers get the same port-type interface
 * either way.
 */
package com.norbevia.mobile.c8.factory;

import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.ReportService_PortType;
import com.norbevia.developer.schemas.bibus._3.ReportService_ServiceLocator;
import com.norbevia.mobile.c8.perflog.TimedCMService;
import com.norbevia.mobile.c8.perflog.TimedReportService;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public abstract class NorbeviaServiceFactory {

    /**
     * Created once when the class loads, so getInstance returns the same object from any thread
     * and needs no locking.
     */
    private static final NorbeviaServiceFactory instance = new NorbeviaServiceFactory() {

	@Override
	public ContentManagerService_PortType createCMService(URL endpointUrl) throws ServiceException {
	    ContentManagerService_PortType cmService = new ContentManagerService_ServiceLocator().getcontentManagerService(endpointUrl);
	    // The enabled check runs on every create call, not once. TimedCMService casts the proxy to
	    // an Axis Stub, so a proxy that is not a Stub fails here with ClassCastException.
	    if (TimedCMService.isLoggerEnabled()) {
		cmService = new TimedCMService(cmService);
	    }
	    return cmService;
	}

	@Override
	public ReportService_PortType createReportService(URL endpointUrl) throws ServiceException {
	    ReportService_PortType reportService = new ReportService_ServiceLocator().getreportService(endpointUrl);
	    if (TimedReportService.isLoggerEnabled()) {
		reportService = new TimedReportService(reportService);
	    }
	    return reportService;
	}

    };

    public static NorbeviaServiceFactory getInstance() {
	return instance;
    }

    public abstract ContentManagerService_PortType createCMService(URL endpointUrl) throws ServiceException;

    public abstract ReportService_PortType createReportService(URL endpointUrl) throws ServiceException;

}
