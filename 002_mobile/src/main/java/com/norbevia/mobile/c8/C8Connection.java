/*
 * Holds a dispatcher URL and lazily built SOAP stubs, and keeps the biBusHeader, which carries CAM
 * and passport state, in step across those stubs. Subclasses decide how the content manager stub
 * is created and authenticated. The report and index search getters build their own stubs and then
 * call getBiBusHeader. That method reuses a stub's last response header, or else borrows the
 * content manager's and falls back to the cached _cam when that header has no passport. Stubs sit
 * in soft references, so any getter may rebuild one after garbage collection.
 */
package com.norbevia.mobile.c8;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.DeliveryService_PortType;
import com.norbevia.developer.schemas.bibus._3.EventManagementService_PortType;
import com.norbevia.developer.schemas.bibus._3.IndexSearchService_PortType;
import com.norbevia.developer.schemas.bibus._3.IndexSearchService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.ReportService_PortType;
import com.norbevia.developer.schemas.bibus._3.UserPreferenceVar;
import com.norbevia.mobile.c8.factory.NorbeviaServiceFactory;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;
import org.dom4j.Element;

/**
 * C8Connection encapsulates the underlying authentication information for all C8 services.
 */
public abstract class C8Connection {
	/**
	 * Logging tag passed to VM.log; each subclass declares its own field of the same name, which
	 * shadows this one inside that subclass's code.
	 */
	private static Class<C8Connection> CLASS = C8Connection.class;
	/**
	 * Together with BI_BUS_NAMESPACE this names the header element that is read from responses and
	 * written to requests.
	 */
	protected static String BI_BUS_HEADER = "biBusHeader";
	protected static String BI_BUS_NAMESPACE = "http://developer.norbevia.com/schemas/bibus/3/";
	/**
	 * The collector may clear a soft reference under memory pressure; getters treat a null field
	 * and a cleared reference alike and rebuild the stub.
	 */
	protected SoftReference<ContentManagerService_PortType> _cmService = null;
	protected SoftReference<EventManagementService_PortType> _eventManagementService = null;
	protected SoftReference<ReportService_PortType> _reportService = null;
	protected SoftReference<IndexSearchService_PortType> _idxSearchService = null;
	protected SoftReference<DeliveryService_PortType> _deliveryService = null;
	/**
	 * Set by C8ConnectionFromBIBusHeader once the content manager header is populated;
	 * getBiBusHeader puts it into a borrowed header whose CAM has no passport.
	 */
	protected CAM _cam = null; // the user's upgraded CAM

	/**
	 * The arguments arrive as url, namespace, username, password, but the constructor takes url,
	 * username, password, namespace, so the order here is deliberate.
	 */
	public static C8Connection fromCredentials(String c8DispatcherUrl, String namespace, String username, String password) throws CMException {
		return new C8ConnectionFromCredentials(c8DispatcherUrl, username, password, namespace);
	}

	public static C8Connection fromBiBusEnvelope(String c8DispatcherUrl, BIBusEnvelope biBusEnvelope) throws CMException {
		return new C8ConnectionFromBIBusHeader(c8DispatcherUrl, biBusEnvelope);
	}

	protected URL dispatcherUrl = null;

	/**
	 * A null or empty URL is a caller error and raises IllegalArgumentException. A malformed one,
	 * such as a string with no protocol, is logged and wrapped in CMException 1006 with the URL as
	 * its argument.
	 */
	protected C8Connection(String c8DispatcherUrl) throws CMException {
		if (c8DispatcherUrl == null || c8DispatcherUrl.length() == 0) { throw new IllegalArgumentException("no dispatcher URL provided"); }
		try {
			dispatcherUrl = new URL(c8DispatcherUrl);
		} catch (MalformedURLException ex) {
			String details = "URL is malformed: " + c8DispatcherUrl;
			VM.log(CLASS, 3, details, ex);
			throw new CMException(1006, new String[] {c8DispatcherUrl}, details, ex);
		}
	}

	/**
	 * getCMService may first build a new stub, and for credential connections log on, before
	 * logging off. Any failure on that path surfaces as CMException 1104.
	 */
	public void logoff() throws CMException {
		try {
			VM.log(CLASS, 1, "logging off...");
			getCMService().logoff();
			VM.log(CLASS, 1, "logged off");
		} catch (Exception ex) {
			String details = "failed to logoff";
			VM.log(CLASS, 3, details, ex);
			throw new CMException(1104, details, ex);
		}
	}

	public abstract ContentManagerService_PortType getCMService() throws CMException;

	// copies the content manager's header into the returned service
	public ReportService_PortType getReportService() throws CMException {
		ReportService_PortType rs = null;
		if (_reportService != null) {
			rs = _reportService.get();
		}
		if (rs == null) {
			try {
				rs = NorbeviaServiceFactory.getInstance().createReportService(dispatcherUrl);
				// update cache
				_reportService = new SoftReference<ReportService_PortType>(rs);
			} catch (ServiceException e) {
				handleServiceException(e);
			}

		}
		getBiBusHeader(rs);
		return rs;
	}

	/**
	 * Same caching and header steps as getReportService, but the stub comes from the service
	 * locator rather than the factory.
	 */
	public IndexSearchService_PortType getIndexSearchService() throws CMException {

		IndexSearchService_PortType ids = null;
		if (_idxSearchService != null) {
			ids = _idxSearchService.get();
		}
		if (ids == null) {
			try {
				ids = (IndexSearchService_PortType) (new IndexSearchService_ServiceLocator()).getindexSearchService(dispatcherUrl);
				// update cache
				_idxSearchService = new SoftReference<IndexSearchService_PortType>(ids);
			} catch (ServiceException e) {
				handleServiceException(e);
			}

		}
		getBiBusHeader(ids);
		return ids;
	}

	/**
	 * Returns the header now set on service, or null when neither lookup finds one, because every
	 * error is swallowed. The stub's own last response header is tried first. Otherwise, when
	 * service is not the content manager stub (compared by identity), the content manager's header
	 * is borrowed, and calling getCMService here may create that stub.
	 */
	public BiBusHeader getBiBusHeader(Remote service) throws CMException {
		BiBusHeader bibus = null;
		try {
			SOAPHeaderElement temp = ((Stub) service).getResponseHeader(BI_BUS_NAMESPACE, BI_BUS_HEADER);
			bibus = (BiBusHeader) temp.getValueAsType(new QName(BI_BUS_NAMESPACE, BI_BUS_HEADER));
			if (bibus != null) {
				setBiBusHeader(service, bibus);
			}
		} catch (java.lang.Exception ex) {
		}
		if ((bibus == null) && (service != getCMService())) {
			try {
				SOAPHeaderElement temp = ((Stub) getCMService()).getResponseHeader(BI_BUS_NAMESPACE, BI_BUS_HEADER);
				bibus = (BiBusHeader) temp.getValueAsType(new QName(BI_BUS_NAMESPACE, BI_BUS_HEADER));
				CAM cam = bibus.getCAM();
				CAMPassport cPassport = null;
				if (cam != null) {
					cPassport = cam.getCAMPassport();
				}
				// This covers both a missing CAM and a CAM without a passport, so the request
				// carries the CAM saved when the content manager header was populated.
				if (cPassport == null && _cam != null) {
					bibus.setCAM(_cam);
				}
			} catch (java.lang.Exception ex) {
			}
			if (bibus != null) {
				setBiBusHeader(service, bibus);
			}
		}
		return bibus;
	}

	/**
	 * Clearing first leaves one header on the stub instead of adding another biBusHeader beside
	 * the old one.
	 */
	public static void setBiBusHeader(Remote service, BiBusHeader bibus) {
		((Stub) service).clearHeaders();
		((Stub) service).setHeader(BI_BUS_NAMESPACE, BI_BUS_HEADER, bibus);
	}

	/**
	 * The array is sized from the number of item children and filled in document order, so iCount
	 * ends equal to its length. An item without a name or value leaves that field unset. With null
	 * eUserPrefs or no items the existing preferences stay, but the header is still written back.
	 */
	public void setUserPreferences(Remote service, Element eUserPrefs) throws CMException {
		BiBusHeader bibus = getBiBusHeader(service);
		if (eUserPrefs != null) {
			UserPreferenceVar[] uPrefs = new UserPreferenceVar[eUserPrefs.elements("item").size()];
			Iterator it = eUserPrefs.elementIterator("item");
			Element eNode;
			int iCount = 0;
			while (it.hasNext()) {
				UserPreferenceVar uVar = new UserPreferenceVar();
				eNode = (Element) it.next();
				Element eName = eNode.element("name");
				Element eValue = eNode.element("value");
				if (eName != null) {
					uVar.setName(eName.getText());
				}
				if (eValue != null) {
					uVar.setValue(eValue.getText());
				}
				uPrefs[iCount] = uVar;
				iCount++;
			}
			if (uPrefs.length != 0) {
				bibus.setUserPreferenceVars(uPrefs);
			}
		}
		setBiBusHeader(service, bibus);
	}

	/**
	 * Reads the attachments the Axis stub holds from its most recent call.
	 */
	public Object[] getAttachments(Remote service) {
		Object[] attachments = null;
		attachments = ((Stub) service).getAttachments();
		return attachments;
	}

	/**
	 * Always throws, after logging, as CMException 1114, so callers can rely on control not
	 * returning with a null stub.
	 */
	protected void handleServiceException(ServiceException ex) throws CMException {
		String details = "service failed";
		VM.log(CLASS, 3, details, ex);
		throw new CMException(1114, details, ex);
	}

}
