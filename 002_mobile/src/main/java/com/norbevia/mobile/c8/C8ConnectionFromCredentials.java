package com.norbevia.mobile.c8;

import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.norbevia.mobile.c8.factory.NorbeviaServiceFactory;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.lang.ref.SoftReference;

import javax.xml.rpc.ServiceException;

public class C8ConnectionFromCredentials extends C8Connection {
	private Class<C8ConnectionFromCredentials> CLASS = C8ConnectionFromCredentials.class;
	private String _userName = null;
	private String _password = null;
	private String _namespace = null;

	public C8ConnectionFromCredentials(String c8Url, String usr, String pwd, String ns) throws CMException {
		super(c8Url);
		this._userName = usr;
		this._password = pwd;
		this._namespace = ns;
	}

	@Override
	public ContentManagerService_PortType getCMService() throws CMException {
		ContentManagerService_PortType cms = null;
		if (_cmService != null) {
			cms = _cmService.get();
		}
		if (cms == null) {
			try {
				cms = NorbeviaServiceFactory.getInstance().createCMService(dispatcherUrl);
				// Logon runs only when the stub is newly created; if the GC drops the soft
				// reference, the next call logs on again. A failed logon caches nothing, so the
				// next call tries again.
				logon(cms, _namespace, _userName, _password);
				// update cache
				_cmService = new SoftReference<ContentManagerService_PortType>(cms);
			} catch (ServiceException e) {
				handleServiceException(e);
			}

		}
		return cms;
	}

	private void logon(ContentManagerService_PortType cm, String namespace, String username, String password) throws CMException {
		VM.log(CLASS, 1, "connecting to Norbevia server");

		// empty values count as missing
		if (namespace != null && namespace.equals("")) {
			namespace = null;
		}
		if (username != null && username.equals("")) {
			username = null;
		}
		if (password != null && password.equals("")) {
			password = null;
		}

		// build logon credentials
		// user/password cred
		if (username != null) {
			// With no username, no logon call is made and the stub stays unauthenticated;
			// namespace and password are optional elements.
			StringBuffer credentialXML = new StringBuffer();
			credentialXML.append("<credential>");
			if (namespace != null) {
				credentialXML.append("<namespace>");
				credentialXML.append(escapeXml(namespace));
				credentialXML.append("</namespace>");
			}
			if (username != null) {
				credentialXML.append("<username>");
				credentialXML.append(escapeXml(username));
				credentialXML.append("</username>");
			}
			if (password != null) {
				credentialXML.append("<password>");
				credentialXML.append(escapeXml(password));
				credentialXML.append("</password>");
			}
			credentialXML.append("</credential>");
			XmlEncodedXML credentialXEX = new XmlEncodedXML();
			credentialXEX.set_value(credentialXML.toString());
			// execute logon
			try {
				VM.log(CLASS, 1, "logging in as " + namespace + "/" + username + "...");
				cm.logon(credentialXEX, null);
			} catch (Exception ex) {
				// Only the username goes into the message; the password is never logged.
				String details = "failed to login as '" + username + "'";
				VM.log(CLASS, 3, details, ex);
				throw new CMException(1103, details, ex);
			}
			VM.log(CLASS, 1, "logged in");
		}
	}

	// escapes a credential value so it cannot alter the credential XML
	private static String escapeXml(String value) {
		// "&" is replaced first so entities added later are not escaped twice; for example, "a<b&"
		// becomes "a&lt;b&amp;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

}
