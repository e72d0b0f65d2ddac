/*
 * Builds a connection whose content manager session comes from an existing BIBusEnvelope instead
 * of a logon. Whenever the content manager stub is created, a query fetches the server's
 * biBusHeader. If its passport ID differs from the envelope's, the passport is replaced and the
 * header is read again. The envelope's passport, cookie vars and user preferences are then copied
 * into the header, which is installed on the stub, and its CAM is stored in _cam for the base
 * class to lend to other services. The stub is cached only after all of this succeeds.
 */
package com.norbevia.mobile.c8;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.CookieVar;
import com.norbevia.developer.schemas.bibus._3.HdrSession;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.developer.schemas.bibus._3.UserPreferenceVar;
import com.norbevia.mobile.c8.factory.NorbeviaServiceFactory;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.lang.ref.SoftReference;
import java.rmi.RemoteException;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;
import org.dom4j.Element;

public class C8ConnectionFromBIBusHeader extends C8Connection {
	private Class<C8ConnectionFromBIBusHeader> CLASS = C8ConnectionFromBIBusHeader.class;
	/**
	 * Source of the passport ID, cookie vars and user preferences; it is read again each time the
	 * content manager stub is rebuilt.
	 */
	private BIBusEnvelope _biBusEnvelope = null;

	public C8ConnectionFromBIBusHeader(String c8Url, BIBusEnvelope env) throws CMException {
		super(c8Url);
		this._biBusEnvelope = env;
	}

	/**
	 * A RemoteException from populating the header is logged and raised as CMException 1114, the
	 * same code handleServiceException uses. It leaves the cache untouched, so the next call
	 * retries.
	 */
	@Override
	public ContentManagerService_PortType getCMService() throws CMException {
		ContentManagerService_PortType cms = null;
		if (_cmService != null) {
			cms = _cmService.get();
		}
		if (cms == null) {
			try {
				cms = NorbeviaServiceFactory.getInstance().createCMService(dispatcherUrl);
				populateBiBusHeader(cms, this._biBusEnvelope);
				// update cache
				_cmService = new SoftReference<ContentManagerService_PortType>(cms);
			} catch (ServiceException e) {
				handleServiceException(e);
			} catch (RemoteException e) {
				String details = "service failed";
				VM.log(CLASS, 3, details, e);
				throw new CMException(1114, details, e);
			}
		}
		return cms;
	}

	/**
	 * Returns true when the passports differ or cannot be compared. A null header, a null CAM or a
	 * null envelope ID throws inside the try and counts as out of sync. A CAM without a passport
	 * returns false, and copyPassport fills one in later.
	 */
	private boolean isPassportOutofSync(BiBusHeader bibus, BIBusEnvelope env) {
		try {
			CAMPassport passport = bibus.getCAM().getCAMPassport();
			if (passport == null) { return false; }
			return (!env.getPassportID().equals(passport.getId()));
		} catch (Exception ex) {
			return true;
		}
	}

	private void populateBiBusHeader(ContentManagerService_PortType cm, BIBusEnvelope requestEnvelope) throws RemoteException, CMException {
		BiBusHeader bibusHeader = queryServiceBibusHeader(cm);

		// Example: a null header counts as out of sync, so the reset is tried (its failure is only
		// logged) and the header is read again before the null check below.
		if (isPassportOutofSync(bibusHeader, requestEnvelope)) {
			VM.log(CLASS, 0, "cm passport is not consistent with request passport, trying to reset it");
			// reset the passport on this service
			resetServicePassport(cm, requestEnvelope, bibusHeader);
			// re-read the header
			bibusHeader = queryServiceBibusHeader(cm);
		}

		// The three copies edit the header in place, and setBiBusHeader then replaces whatever the
		// reset left on the stub.
		if (bibusHeader != null) {
			copyPassport(requestEnvelope, bibusHeader);
			copyCookieVar(requestEnvelope, bibusHeader);
			copyUserPerf(requestEnvelope, bibusHeader);
			setBiBusHeader(cm, bibusHeader);
			_cam = bibusHeader.getCAM();
		}
	}

	/**
	 * Same item-to-array transfer as setUserPreferences in C8Connection. Text is taken untrimmed,
	 * and an empty item list keeps the header's existing preferences.
	 */
	private void copyUserPerf(BIBusEnvelope requestEnvelope, BiBusHeader bibusHeader) {
		Element eUserPrefs = requestEnvelope.getUserPreferenceVars();
		if (eUserPrefs != null) {
			UserPreferenceVar[] uPrefs = new UserPreferenceVar[eUserPrefs.elements("item").size()];
			Iterator it = eUserPrefs.elementIterator("item");
			Element eNode;
			// transfer the info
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
			// set it in the header
			if (uPrefs.length != 0) {
				bibusHeader.setUserPreferenceVars(uPrefs);
			}
		}
	}

	/**
	 * Unlike the preference copy, names and values are trimmed here. The cookie array is set even
	 * when it is empty, replacing any cookie vars already in the header, and a missing HdrSession
	 * is created first.
	 */
	private void copyCookieVar(BIBusEnvelope requestEnvelope, BiBusHeader bibusHeader) {
		Element eCookieVars = requestEnvelope.getCookieVars();
		if (eCookieVars != null) {
			CookieVar[] cVars = new CookieVar[eCookieVars.elements("item").size()];
			// transfer the info
			Iterator itCookies = eCookieVars.elementIterator("item");
			Element eCookieNode;
			int iCookieCount = 0;
			while (itCookies.hasNext()) {
				CookieVar cCookie = new CookieVar();
				eCookieNode = (Element) itCookies.next();
				Element eCookieName = eCookieNode.element("name");
				Element eCookieValue = eCookieNode.element("value");
				if (eCookieName != null) {
					cCookie.setName(eCookieName.getTextTrim());
				}
				if (eCookieValue != null) {
					cCookie.setValue(eCookieValue.getTextTrim());
				}
				cVars[iCookieCount] = cCookie;
				iCookieCount++;
			}
			// set it in the bibus header

			if (bibusHeader.getHdrSession() == null) {
				bibusHeader.setHdrSession(new HdrSession());
			}
			bibusHeader.getHdrSession().setCookieVars(cVars);

		}
	}

	/**
	 * Reuses the header's CAM and passport objects when present and creates whichever is missing,
	 * so only the passport ID changes. A CAM exception left from an earlier response is cleared.
	 */
	private void copyPassport(BIBusEnvelope requestEnvelope, BiBusHeader bibusHeader) {
		CAM cSecurity = bibusHeader.getCAM();
		CAMPassport cPassport = null;
		if (cSecurity != null) {
			cPassport = cSecurity.getCAMPassport();
		} else {
			cSecurity = new CAM();
			bibusHeader.setCAM(cSecurity);
		}
		if (null == cPassport) {
			cPassport = new CAMPassport();
		}
		cPassport.setId(requestEnvelope.getPassportID());
		cSecurity.setCAMPassport(cPassport);
		if (cSecurity.getException() != null) {
			cSecurity.setException(null);
		}
	}

	/**
	 * Builds a new passport holding only the envelope's ID and pushes the header to the stub.
	 * Failures, such as a header with no CAM, are logged at level 2 and ignored, leaving the
	 * following re-read to decide the header used.
	 */
	private void resetServicePassport(ContentManagerService_PortType cm, BIBusEnvelope env, BiBusHeader header) {
		try {
			// update the passport in CAM
			CAM cam = header.getCAM();
			CAMPassport passport = new CAMPassport();
			passport.setId(env.getPassportID());
			cam.setCAMPassport(passport);

			// write it back to the service stub
			((Stub) cm).clearHeaders();
			((Stub) cm).setHeader(BI_BUS_NAMESPACE, BI_BUS_HEADER, header);
		} catch (java.lang.Exception ex) {
			VM.log(CLASS, 2, "failed to reset cm passport", ex);
		}
	}

	/**
	 * Issues a query on "~~" that asks for no properties, only so the stub holds a response header
	 * to read. A RemoteException from that query is ignored. Only failure to read or decode the
	 * header, including a missing header element, is raised as a RemoteException.
	 */
	private BiBusHeader queryServiceBibusHeader(ContentManagerService_PortType cm) throws RemoteException {
		SearchPathMultipleObject sPath = new SearchPathMultipleObject();
		sPath.set_value("~~");
		try {
			cm.query(sPath, new PropEnum[0], new Sort[0], new QueryOptions());
		} catch (java.rmi.RemoteException ex) {
		}
		SOAPHeaderElement temp = null;
		BiBusHeader bibus = null;
		try {
			temp = ((Stub) cm).getResponseHeader(BI_BUS_NAMESPACE, BI_BUS_HEADER);
			bibus = (BiBusHeader) temp.getValueAsType(new QName(BI_BUS_NAMESPACE, BI_BUS_HEADER));
		} catch (java.lang.Exception ex) {
			throw new java.rmi.RemoteException("failed to getResponseHeader");
		}
		return bibus;
	}

}
