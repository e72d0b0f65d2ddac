/*
 * Resolves drill-through requests: it turns a context string into a drill context, finds the
 * target item in the session's portal tree, and fetches the go-to page. The go-to page is fetched
 * by posting the request parameters to the dispatcher and rewriting the returned HTML. For
 * viewer-based package drills, the target comes from the PARAM_VIEWER_UI_OBJECT request parameter
 * with any defaultOutput wrapper removed. In other cases the context is parsed by
 * DrillthroughContextFactory, or the given target path is used. A missing context or target raises
 * error 1000.
 */
package com.norbevia.mobile.server.drill;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.drill.PackageDrillContext;
import com.norbevia.mobile.server.core.DrillthroughContextFactory;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.html.HTMLPromptPageHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.xml.sax.SAXException;

public class DrillHandlerHelper implements IDrillHandlerHelper {
	private final IInputStreamFactory inputStreamFactory;
	private final IC8Configuration c8Configuration;

	public DrillHandlerHelper(IInputStreamFactory inputStreamFactory, IC8Configuration c8Configuration) {
		this.inputStreamFactory = inputStreamFactory;
		this.c8Configuration = c8Configuration;
	}
	
	/**
	 * Unwraps defaultOutput(path,...) to the text before the first comma; e.g.
	 * defaultOutput(/content/report,pdf) gives /content/report. Other values, and null, come back
	 * unchanged.
	 */
	private String trimDefaultOutput(String cmPath) {
		if(cmPath != null && cmPath.startsWith("defaultOutput(") && cmPath.endsWith(")")) {
			cmPath = cmPath.substring("defaultOutput(".length(), cmPath.length() - 1);
			int endIndex = cmPath.indexOf(",");
			if(endIndex != -1) {
				cmPath = cmPath.substring(0, endIndex);
			}
		}
		return cmPath;
	}

	/**
	 * A package drill gets a PackageDrillContext holding the raw context, the trimmed target
	 * (possibly null) and the MD5 hex digest of the context bytes as its signature. Every other
	 * combination parses the context string.
	 */
	@Override
	public IDrillthroughContext getDrillContext(ISCRequest request, String context, boolean viewerBased, boolean packageDrill) throws CMException, IOException {
		IDrillthroughContext drillContext = null;
		if (viewerBased) {
			if (packageDrill) {
				String target = request.getStringParameter(CMUrlConstants.PARAM_VIEWER_UI_OBJECT, null);
				if(target != null) {
					target = trimDefaultOutput(target);
				}
				String signature = DigestUtils.md5Hex(context.getBytes());

				drillContext = new PackageDrillContext(context, target, signature);
			} else {
				drillContext = DrillthroughContextFactory.parseDrillthroughContext(context);
			}
		} else {
			drillContext = DrillthroughContextFactory.parseDrillthroughContext(context);
		}
		if (drillContext == null) {
			throw new CMException(1000, "missing drill through context");
		}
		
		return drillContext;
	}

	/**
	 * Package drills look up the trimmed viewer object parameter; all other combinations look up
	 * targetCMPath. When the package parameter is absent, findItem receives null. A null lookup
	 * result raises error 1000.
	 */
	@Override
	public C8.PortalItem getDrillTarget(SCUserSession session, ISCRequest request, boolean viewerBased, boolean packageDrill, String targetCMPath) throws CMException, IOException {
		C8.PortalItem drillTarget = null;
		if (viewerBased) {
			if (packageDrill) {
				String target = request.getStringParameter(CMUrlConstants.PARAM_VIEWER_UI_OBJECT, null);
				if(target != null) {
					target = trimDefaultOutput(target);
				}
				drillTarget = session.getC8PortalTree().findItem(null, target, null);
			} else {
				drillTarget = session.getC8PortalTree().findItem(null, targetCMPath, null);
			}
		} else {
			drillTarget = session.getC8PortalTree().findItem(null, targetCMPath, null);
		}
		if (drillTarget == null) {
			throw new CMException(1000, "missing drill through target");
		}
		return drillTarget;
	}

	/**
	 * Copies each request parameter into formFields with a URL-encoded value. It skips b_action in
	 * any letter case and keys starting with mob_, format or platform. It then sets b_action to
	 * xts.run and adds mobileLaunch=true; parameter values are cast to String.
	 */
	private Hashtable<String, String> buildGotoPageFormFields(Hashtable<String, String> formFields, Hashtable parameters) {
		for (Iterator keysEnum = parameters.keySet().iterator(); keysEnum.hasNext();) {
			String key = (String) keysEnum.next();
			String value = (String) parameters.get(key);
			if (key.equalsIgnoreCase("b_action") || key.startsWith("mob_") || key.startsWith("format") || key.startsWith("platform")) {
				// Ignore any mobile action parameters
			} else {
				formFields.put(key, CMUrlHelper.encodeUrl(value));
			}
		}
		formFields.put("b_action", "xts.run");
		formFields.put("mobileLaunch", "true");
		return formFields;
	}

	/**
	 * Posts the form fields with the request's cookies to the dispatcher URL and passes the
	 * response through HTMLPromptPageHandler into a UTF-8 buffer. The buffer is returned as a new
	 * in-memory stream. Checked failures from fetching or parsing are rethrown as
	 * RuntimeException.
	 */
	@Override
	public InputStream getGotoPage(ISCRequest request) {
		Hashtable<String, String> formFields = new Hashtable<String, String>();
		String url = c8Configuration.getC8DispatcherUrl();

		buildGotoPageFormFields(formFields, request.getParameters());
		try {
			Map<String, String> reportMeta = new HashMap<String, String>();
			InputStream in = inputStreamFactory.create(url, "", request.getCookies().getHash(), formFields, request.getCookiesHandler(), null);
			HTMLPromptPageHandler handler = new HTMLPromptPageHandler(c8Configuration.getC8GatewayUrl(), c8Configuration.getC8DispatcherUrl(), reportMeta, request.getSession().isWebApp());

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			OutputStreamWriter outWriter = new OutputStreamWriter(outStream, "UTF-8");
			handler.setOutStreamWriter(outWriter);
			handler.doParse(in, null);
			// Flushing before toByteArray moves the writer's buffered characters into outStream.
			outWriter.flush();
			outWriter.close();

			return new ByteArrayInputStream(outStream.toByteArray());

		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (CMException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (SAXException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
