/*
 * Serves the per-user part of the mobile service. Requests are routed by the path after "/user/"
 * and by method to inbox, favourite, dashboard, storage-key and logoff operations. Most operations
 * read or change the user's inbox rows and then answer with a fresh inbox document. `renderInbox`
 * builds the smaller XML inbox and `renderInbox2` the richer one, which also carries skin renders,
 * resources, tabs, thumbnails and drill links. `handleRequest` hands whatever `handleRequestImpl`
 * returns (an XML string, a dom4j `Element`, an `SCResponse` or null) to `buildResponse` with the
 * requested format.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.UserSessionIDSession;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactoryImpl;
import com.norbevia.mobile.c8.ContentManagerBridge;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.database.DrillRow;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.PortalItemRow;
import com.norbevia.mobile.database.RenderRow.RenderField;
import com.norbevia.mobile.database.RenderStatus;
import com.norbevia.mobile.database.ResourceRow;
import com.norbevia.mobile.model.data.Device;
import com.norbevia.mobile.model.data.User;
import com.norbevia.mobile.server.auditlog.IMobileAuditLogger;
import com.norbevia.mobile.server.auditlog.MobileAuditLoggerFactory;
import com.norbevia.mobile.server.bus.CookieJar;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.handler.admin.SessionRequestProcessor;
import com.norbevia.mobile.server.handler.admin.XMLRenderer;
import com.norbevia.mobile.server.handler.filter.ItemFilter;
import com.norbevia.mobile.server.handler.filter.ItemFilters;
import com.norbevia.mobile.server.tabs.TabInfoList;
import com.norbevia.mobile.server.tabs.TabInfoList.TabInfo;
import com.norbevia.mobile.vm.VM;

import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

/**
 * Request handler registered under the name "user"; it holds the database, configuration and
 * stream factory it was built with and creates a fresh `SCReportManager` on each request.
 */
public class UserHandler extends BaseHandler
{
	/**
	 * Source of random storage-encryption keys for devices; stays null when the "SHA1PRNG"
	 * algorithm is unavailable, and the key branch then hands out no key.
	 */
	private SecureRandom secureRandom;
	private IMobileDatabase m_database;
	private SCConfiguration m_scConfig;
	@SuppressWarnings("unused")
	private IPersistenceStore m_tmp;
	private IInputStreamFactory m_isf;
	private IC8Configuration m_c8config;
	/**
	 * Value written to a "type" attribute when a row's portal item type is 57; every other type is
	 * written as `REPORT_TYPE`.
	 */
	public static String ACTIVE_REPORT_TYPE = "activeReport";
	public static String REPORT_TYPE = "report";

	/**
	 * Keeps the collaborators for later requests and tries to obtain the random generator once per
	 * handler instance.
	 */
	public UserHandler( SCConfiguration scconfig, IMobileDatabase database, IInputStreamFactory isf, IC8Configuration c8config, IPersistenceStore tmp ) throws CMException
	{
		m_scConfig = scconfig;
		m_database = database;
		m_isf = isf;
		m_c8config = c8config;

		if (secureRandom == null)
		{
			try
			{
				// A `NoSuchAlgorithmException` is swallowed here, so construction still succeeds
				// without a generator.
				secureRandom = SecureRandom.getInstance("SHA1PRNG");
			} catch (NoSuchAlgorithmException e)
			{
			}
		}
	}

	/**
	 * Builds the inbox XML for the session's user: one "render" element per inbox render, then an
	 * optional "dashboard", an optional "favourites" list and, when asked for, a
	 * "requestedRenderStatus". A `renderId` of -1 means no particular render was requested.
	 * `XMLStreamException` is rethrown as `RuntimeException`.
	 */
	public String renderInbox(SCUserSession session, int renderId, Hashtable<String, String> env) throws CMException
	{
		try
		{
			IMobileDatabase database = m_database;
			IRenderRow db = database.getDashboard(session.getUserId());
			PortalItemRow favs[] = database.listFavourites(session.getUserId());
			// Only renders in output formats that the session's platform supports are listed; the
			// `true` flag is passed through unchanged to the database browse.
			IRenderRow renders[] = database.browseRenders(session.getUserId(), true, OutputTypeManager.getInstance().getSupportedOutputFormatsForPlatform(session.getPlatformID()));

			if (db != null)
			{
				// The dashboard row is wrapped in a one-element array so the array-based filter
				// can be reused on it; if the filter removes it, no dashboard element is written.
				IRenderRow dbs[] = { db };
				dbs = new ItemFilter(session.getPlatformID()).applyCopy(dbs);
				if (dbs != null && dbs.length > 0)
					db = dbs[0];
				else
					db = null;
			}
			favs = new ItemFilter(session.getPlatformID()).applyCopy(favs);
			renders = new ItemFilter(session.getPlatformID()).applyCopy(renders);

			XMLOutputFactory xmlof = XMLOutputFactory.newInstance();
			StringWriter stringWriter = new StringWriter();
			XMLStreamWriter xmlw = xmlof.createXMLStreamWriter(stringWriter);

			xmlw.writeStartDocument();

			xmlw.writeStartElement("home");
			xmlw.writeAttribute("userId", Integer.toString(session.getUserId()));
			xmlw.writeAttribute("userName", session.getUserName());
			xmlw.writeAttribute("displayName", session.getDisplayName());
			// Tells the client where thumbnails come from; see `getThumbnailType`.
			xmlw.writeAttribute("useThumbs", getThumbnailType());
			xmlw.writeAttribute("bidiEnabled", session.getBidiEnabled());
			xmlw.writeAttribute("textDirection", session.getTextDirection());

			// Both flags stay false when `renderId` is -1; the status element at the end depends
			// on them.
			boolean renderExists = false;
			boolean newerRenderExists = false;

			for (IRenderRow rr : renders)
			{
				int rrRenderID = rr.getIntField(RenderField.RENDERID);

				String thumbNail = null;
				int rStatus = rr.getIntField(RenderField.STATUS);
				// A render whose status is neither 2 nor 15 gets the static error icon instead of
				// a thumbnail URL.
				if (rStatus != 2 && rStatus != 15)
				{
					thumbNail = "images/icon_error_report.png";
				}
				else
				{
					// URL relative to the CGI script name. For example, with SCRIPT_NAME "/m" and
					// render 42 it yields "/m/mobileService/renders/42/pages/1/thumb.png".
					thumbNail = env.get("SCRIPT_NAME") + String.format("/mobileService/renders/%s/pages/1/thumb.png", rrRenderID);
				}

				if (renderId != -1 && rrRenderID == renderId)
				{
					renderExists = true;
				}
				
				// Any listed id above the requested one counts as newer. For example, a request
				// for 40 against inbox ids 38 and 45 gives renderExists=false and
				// newerRenderExists=true.
				if (renderId != -1 && rrRenderID > renderId)
				{
					newerRenderExists = true;
				}

				xmlw.writeStartElement("render");
				xmlw.writeAttribute("id", Integer.toString(rrRenderID));
				xmlw.writeAttribute("label", rr.getDisplayableLabel());
				xmlw.writeAttribute("renderTime", CMStringHelper2.formatDateTime(rr.getRenderTime()));
				xmlw.writeAttribute("storeId", rr.getStringField(RenderField.STOREID));
				xmlw.writeAttribute("sourcePath", rr.getStringField(RenderField.SOURCEPATH));
				xmlw.writeAttribute("isViewed", Boolean.toString(rr.getBooleanField(RenderField.IS_VIEWED)));
				xmlw.writeAttribute("sourceCode", Integer.toString(rr.getIntField(RenderField.SOURCECODE)));
				xmlw.writeAttribute("status", Integer.toString(rr.getIntField(RenderField.STATUS)));
				xmlw.writeAttribute("img", thumbNail);
				xmlw.writeAttribute("hasThumb", rr.getStringField(RenderField.SMALL_THUMB) != null ? "true" : "false");
				xmlw.writeAttribute("baseDoc", rr.getStringField(RenderField.BASEDOC));
				xmlw.writeAttribute("hasMorePages", Boolean.toString(rr.getBooleanField(RenderField.HAS_MORE_PAGES)));
				// Only portal item type 57 is reported as an active report; every other type is
				// reported as a plain report.
				xmlw.writeAttribute("type", rr.getIntField(RenderField.PORTALITEM_TYPE) == 57 ? ACTIVE_REPORT_TYPE : REPORT_TYPE);

				xmlw.writeEndElement();
			}

			if (db != null)
			{
				xmlw.writeStartElement("dashboard");
				xmlw.writeAttribute("status", Integer.toString(db.getIntField(RenderField.STATUS)));
				xmlw.writeAttribute("renderTime", CMStringHelper2.formatDateTime(db.getRenderTime()));
				xmlw.writeAttribute("sourcePath", db.getStringField(RenderField.SOURCEPATH));
				xmlw.writeAttribute("label", db.getDisplayableLabel());
				xmlw.writeAttribute("id", Integer.toString(db.getIntField(RenderField.RENDERID)));
				xmlw.writeAttribute("resourceID", Integer.toString(db.getIntField(RenderField.PORTALITEM_ID)));
				// Dashboard image URL built the same way as the render thumbnails, but ending in
				// "dashboard.png".
				xmlw.writeAttribute("img", env.get("SCRIPT_NAME") + String.format("/mobileService/renders/%s/pages/1/dashboard.png", db.getIntField(RenderField.RENDERID)));
				xmlw.writeAttribute("hasThumb", db.getStringField(RenderField.LARGE_THUMB) != null ? "true" : "false");
				xmlw.writeAttribute("sourceCode", Integer.toString(db.getIntField(RenderField.SOURCECODE)));
				xmlw.writeAttribute("type", db.getIntField(RenderField.PORTALITEM_TYPE) == 57 ? ACTIVE_REPORT_TYPE : REPORT_TYPE);
				xmlw.writeEndElement();
			}

			if (favs != null && favs.length > 0)
			{
				xmlw.writeStartElement("favourites");
				for (PortalItemRow it : favs)
				{
					xmlw.writeStartElement("fav");
					xmlw.writeAttribute("resourceId", Integer.toString(it.getPortalItemID()));
					xmlw.writeAttribute("label", it.getLabel());
					xmlw.writeAttribute("storeId", it.getStoreID());
					xmlw.writeAttribute("sourcePath", it.getSourcePath());
					xmlw.writeAttribute("cmPath", it.getCMPath());
					// A missing description is written as an empty attribute rather than being
					// omitted.
					xmlw.writeAttribute("desc", it.getDescription() != null ? it.getDescription() : "");
					xmlw.writeAttribute("type", it.getPortalItemType() == 57 ? ACTIVE_REPORT_TYPE : REPORT_TYPE);
					xmlw.writeEndElement();
				}
				xmlw.writeEndElement();
			}

			// A status is reported only when the requested render is no longer listed but a newer
			// one is. In that case the requested render either is still in the user's inbox but
			// filtered out, or has gone away.
			if (renderId != -1 && !renderExists && newerRenderExists)
			{
				// The status lookup happens only for a render that belongs to this user; any other
				// id gets -1.
				if (database.renderIsInUsersInbox(renderId, session.getUserId()))
				{
					try
					{
						List<RenderStatus> statusList = database.findRenderStatusByRenderId(renderId);
						xmlw.writeStartElement("requestedRenderStatus");
						// The first status in the list is used. An empty list or a missing state
						// throws, and the catch below then writes -1.
						xmlw.writeCharacters(Integer.toString(statusList.get(0).getState().getCode()));
						xmlw.writeEndElement();
					} catch (Exception e)
					{
						xmlw.writeStartElement("requestedRenderStatus");
						xmlw.writeCharacters("-1");
						xmlw.writeEndElement();
						VM.log(this.getClass(), 3, "can't retrieve status for renderID: " + renderId + "Exception: " + e);
					}
				}
				else
				{
					xmlw.writeStartElement("requestedRenderStatus");
					xmlw.writeCharacters("-1");
					xmlw.writeEndElement();
					VM.log(this.getClass(), 3, "can't retrieve status for renderID: " + renderId);
				}
			}

			// Closes "home". The flush and close push all buffered output into the `StringWriter`
			// before its text is returned.
			xmlw.writeEndElement();
			xmlw.flush();
			xmlw.close();

			return stringWriter.toString();
		} catch (XMLStreamException xse)
		{
			throw new RuntimeException(xse.getMessage(), xse);
		}
	}

	/**
	 * Chooses the thumbnail mode. If fidelity check 50 is enabled, the "WebApp.Thumbnails" setting
	 * decides: the default "thumbsOn" (in any letter case) becomes "clientThumbsWithCapture", and
	 * any other value is passed through as is. Otherwise the mode is "serverThumbs".
	 */
	private String getThumbnailType()
	{
		if (OutputTypeManager.getInstance().isFidelityEnabled(null, 50))
		{
			String res = m_scConfig.getString("WebApp.Thumbnails", "thumbsOn");
			if ("thumbsOn".equalsIgnoreCase(res))
			{
				return "clientThumbsWithCapture";
			}
			else
			{
				return res;
			}
		}
		else
			return "serverThumbs";
	}

	/**
	 * Builds the richer inbox XML. It adds the user's UUID and last-updated timestamp, skin
	 * renders for the caller's groups and roles, and per-render page counts, tabs, thumbnails,
	 * drill relations and resource hashes. It also records the sync time for the session's device.
	 */
	public String renderInbox2(SCUserSession session, ISCRequest request, int renderId, Hashtable<String, String> env) throws CMException
	{
		try
		{
			IMobileDatabase database = m_database;

			IRenderRow db = database.getDashboard(session.getUserId());
			PortalItemRow favs[] = database.listFavourites(session.getUserId());
			IRenderRow renders[] = database.browseRenders(session.getUserId(), true, OutputTypeManager.getInstance().getSupportedOutputFormatsForPlatform(session.getPlatformID()));

			if (db != null)
			{
				IRenderRow dbs[] = { db };
				// The dashboard is filtered for the session's platform, while the favourites and
				// renders below are filtered with the "IOS" filter.
				dbs = ItemFilters.getItemFilters(session.getPlatformID(), m_c8config).applyCopy(dbs);
				if (dbs != null && dbs.length > 0)
				{
					db = dbs[0];
				}
				else
					db = null;
			}

			boolean renderExists = false;
			boolean newerRenderExists = false;

			favs = ItemFilters.getItemFilters("IOS", m_c8config).applyCopy(favs);
			renders = ItemFilters.getItemFilters("IOS", m_c8config).applyCopy(renders);

			// Resource format codes passed to every `getResourceList` call in this method; both
			// skin renders and inbox renders use the same list.
			int[] resourceFormats = { 16, 5, 8, 9, 17, 4, 18 };

			// The last-updated value is read before the sync time is written. Building this
			// document therefore also has a side effect: the device's last-synced time becomes
			// now.
			String lastUpdated = database.getLastUpdated(session.getUserId());
			database.setLastSynced(session.getDeviceID(), session.getUserId(), new Date());
			ResourceRow resources[];

			XMLOutputFactory xmlof = XMLOutputFactory.newInstance();
			StringWriter stringWriter = new StringWriter();
			XMLStreamWriter xmlw = xmlof.createXMLStreamWriter(stringWriter);

			xmlw.writeStartDocument();

			xmlw.writeStartElement("home");
			xmlw.writeAttribute("userId", Integer.toString(session.getUserId()));
			xmlw.writeAttribute("uuId", session.getUUID());
			xmlw.writeAttribute("userName", session.getUserName());
			xmlw.writeAttribute("displayName", session.getDisplayName());
			xmlw.writeAttribute("timestamp", lastUpdated.toString());
			xmlw.writeAttribute("bidiEnabled", session.getBidiEnabled());
			xmlw.writeAttribute("textDirection", session.getTextDirection());

			// Skin renders come from group membership rather than from the user's inbox, so they
			// are written before the inbox renders and carry fixed type 63 and source code 5.
			List<IRenderRow> skinRenders = getSkinRendersForUser(request);

			for (IRenderRow sr : skinRenders)
			{
				resources = database.getResourceList(sr.getIntField(RenderField.RENDERID), resourceFormats);
				xmlw.writeStartElement("render");
				xmlw.writeAttribute("id", Integer.toString(sr.getIntField(RenderField.RENDERID)));
				writeTitleAttribute(session, sr, xmlw);
				xmlw.writeAttribute("portalItemType", Integer.toString(63));
				xmlw.writeAttribute("sourceCode", Integer.toString(5));
				// Each resource carries its path and hash; "downloadURL" appears only when the row
				// has one.
				for (ResourceRow br : resources)
				{
					xmlw.writeStartElement("resource");
					xmlw.writeAttribute("path", br.getPath());
					xmlw.writeAttribute("hash", br.getHash());
					if (br.getDownloadURL() != null)
					{
						xmlw.writeAttribute("downloadURL", br.getDownloadURL());
					}
					xmlw.writeEndElement();
				}
				xmlw.writeEndElement();
			}

			for (IRenderRow rr : renders)
			{
				int rrRenderId = rr.getIntField(RenderField.RENDERID);
				String savedOutputTypeDesc = rr.getSavedOutputDesc();
				// Each inbox render costs several database calls: page count, two drill lookups
				// (kinds 2 and 3) and a resource list.
				int numPages = database.getRenderSize(rrRenderId);
				DrillRow contributesResourcesTo = database.getDrills(rrRenderId, 2);
				DrillRow receivesResourcesFrom = database.getDrills(rrRenderId, 3);
				resources = database.getResourceList(rrRenderId, resourceFormats);

				// Same requested-render bookkeeping as in `renderInbox`; with `renderId` -1 both
				// flags stay false.
				if (renderId != -1 && rrRenderId == renderId)
				{
					renderExists = true;
				}

				if (renderId != -1 && rrRenderId > renderId)
				{
					newerRenderExists = true;
				}

				xmlw.writeStartElement("render");
				xmlw.writeAttribute("id", Integer.toString(rrRenderId));
				writeTitleAttribute(session, rr, xmlw);
				xmlw.writeAttribute("timestamp", CMStringHelper2.formatDateTime(rr.getRenderTime()));
				xmlw.writeAttribute("storeId", rr.getStringField(RenderField.STOREID));
				xmlw.writeAttribute("cmPath", rr.getStringField(RenderField.CMPATH));
				xmlw.writeAttribute("sourcePath", rr.getStringField(RenderField.SOURCEPATH));

				// A null drill string or burst value is written as an empty attribute, so the
				// client always gets the attribute.
				String drillParams = rr.getStringField(RenderField.DRILLPARAMS);
				xmlw.writeAttribute("drillStr", drillParams == null ? "" : drillParams);

				xmlw.writeAttribute("isViewed", Boolean.toString(rr.getBooleanField(RenderField.IS_VIEWED)));

				xmlw.writeAttribute("sourceCode", Integer.toString(rr.getIntField(RenderField.SOURCECODE)));
				xmlw.writeAttribute("status", Integer.toString(rr.getIntField(RenderField.STATUS)));
				xmlw.writeAttribute("baseDoc", rr.getStringField(RenderField.BASEDOC));
				// mapping between pi types in db to mobile internal

				xmlw.writeAttribute("portalItemType", Integer.toString(mapC8PortalItemTypeToClient(rr.getIntField(RenderField.PORTALITEM_TYPE))));
				xmlw.writeAttribute("savedOutputType", savedOutputTypeDesc);
				xmlw.writeAttribute("pageCount", Integer.toString(numPages));
				xmlw.writeAttribute("creationTime", CMStringHelper2.formatDateTime(rr.getCreationTime()));

				String burstValue = rr.getStringField(RenderField.BURST_VALUE);
				xmlw.writeAttribute("burstValue", burstValue == null ? "" : burstValue);

				xmlw.writeAttribute("hasMorePages", Boolean.toString(rr.getBooleanField(RenderField.HAS_MORE_PAGES)));

				// One "tab" child per tab, numbered from 0 in list order. The `xmlw` check is
				// always true here because the writer was created above.
				TabInfoList tabInfo = rr.getTabInfoList();
				if ((tabInfo != null) && (tabInfo.size() > 0) && (xmlw != null))
				{
					int index = 0;
					for (TabInfo tab : tabInfo)
					{
						xmlw.writeStartElement("tab");
						xmlw.writeAttribute("i", String.valueOf(index++));
						xmlw.writeAttribute("idHash", tab.idHash);
						xmlw.writeAttribute("pageCount", String.valueOf(tab.pageCount));
						xmlw.writeAttribute("hasMorePages", String.valueOf(tab.hasMorePages));
						xmlw.writeEndElement();
					}
				}

				String smallThumb = rr.getStringField(RenderField.SMALL_THUMB);
				String mediumThumb = rr.getStringField(RenderField.MEDIUM_THUMB);
				String largeThumb = rr.getStringField(RenderField.LARGE_THUMB);

				// The "thumbnails" element is written only if at least one size exists; absent
				// sizes become empty strings.
				if (smallThumb != null || mediumThumb != null || largeThumb != null)
				{
					xmlw.writeStartElement("thumbnails");
					xmlw.writeAttribute("small", smallThumb == null ? "" : smallThumb);
					xmlw.writeAttribute("medium", mediumThumb == null ? "" : mediumThumb);
					xmlw.writeAttribute("large", largeThumb == null ? "" : largeThumb);
					xmlw.writeEndElement();
				}

				// "contributesTo" comes from drill kind 2 and "extendedBy" from drill kind 3; each
				// names the other render's id and its drill parameters.
				if (contributesResourcesTo != null)
				{
					xmlw.writeStartElement("contributesTo");
					xmlw.writeAttribute("id", Integer.toString(contributesResourcesTo.getTargetRenderID()));
					xmlw.writeAttribute("drillContext", contributesResourcesTo.getDrillParams());
					xmlw.writeEndElement();
				}

				if (receivesResourcesFrom != null)
				{
					xmlw.writeStartElement("extendedBy");
					xmlw.writeAttribute("id", Integer.toString(receivesResourcesFrom.getTargetRenderID()));
					xmlw.writeAttribute("drillContext", receivesResourcesFrom.getDrillParams());
					xmlw.writeEndElement();
				}

				for (ResourceRow br : resources)
				{
					xmlw.writeStartElement("resource");
					xmlw.writeAttribute("path", br.getPath());
					xmlw.writeAttribute("hash", br.getHash());
					if (br.getDownloadURL() != null)
						xmlw.writeAttribute("downloadURL", br.getDownloadURL());
					xmlw.writeEndElement();
				}

				xmlw.writeEndElement();
			}

			if (db != null) // this should be null when it does not exist
			{
				xmlw.writeStartElement("dashboard");
				xmlw.writeAttribute("status", Integer.toString(db.getIntField(RenderField.STATUS)));
				xmlw.writeAttribute("renderTime", CMStringHelper2.formatDateTime(db.getRenderTime()));
				xmlw.writeAttribute(" sourcePath", db.getStringField(RenderField.SOURCEPATH));
				xmlw.writeAttribute("label", db.getDisplayableLabel());
				xmlw.writeAttribute("id", Integer.toString(db.getIntField(RenderField.RENDERID)));
				xmlw.writeAttribute("portalItemID", Integer.toString(db.getIntField(RenderField.PORTALITEM_ID)));
				xmlw.writeAttribute("img", env.get("SCRIPT_NAME") + String.format("/mobileService/renders/%s/pages/1/dashboard.png", db.getIntField(RenderField.RENDERID)));
				xmlw.writeAttribute("sourceCode", Integer.toString(db.getIntField(RenderField.SOURCECODE)));
				xmlw.writeEndElement();
			}

			// Unlike `renderInbox`, favourites here carry "portalItemID" and no "type" attribute.
			if (favs != null && favs.length > 0)
			{
				xmlw.writeStartElement("favourites");
				for (PortalItemRow it : favs)
				{
					xmlw.writeStartElement("fav");
					xmlw.writeAttribute("portalItemID", Integer.toString(it.getPortalItemID()));
					xmlw.writeAttribute("label", it.getLabel());
					xmlw.writeAttribute("storeId", it.getStoreID());
					xmlw.writeAttribute("sourcePath", it.getSourcePath());
					xmlw.writeAttribute("cmPath", it.getCMPath());
					xmlw.writeAttribute("desc", it.getDescription() != null ? it.getDescription() : "");
					xmlw.writeEndElement();
				}
				xmlw.writeEndElement();
			}

			// The requested render is missing but a newer one exists: -1 is reported without any
			// lookup. This branch is reachable only when `renderId` is not -1, because otherwise
			// both flags stay false.
			if (!renderExists && newerRenderExists)
			{
				xmlw.writeStartElement("requestedRenderStatus");
				xmlw.writeCharacters("-1");
				xmlw.writeEndElement();
				VM.log(this.getClass(), 3, "Running same report on multiple devices under same userID simultaneously. RenderID: " + renderId);
			}
			else if (renderId != -1)
			{
				// Otherwise, a requested render has its status looked up even if it is not in this
				// user's inbox, unlike `renderInbox`. An empty status list or another failure
				// gives -1.
				try
				{
					List<RenderStatus> statusList = database.findRenderStatusByRenderId(renderId);
					String statusCode = Integer.toString(statusList.get(0).getState().getCode());
					xmlw.writeStartElement("requestedRenderStatus");
					xmlw.writeCharacters(statusCode);
					xmlw.writeEndElement();
				} catch (Exception e)
				{
					xmlw.writeStartElement("requestedRenderStatus");
					xmlw.writeCharacters("-1");
					xmlw.writeEndElement();
					VM.log(this.getClass(), 3, "can't retrieve status for renderID: " + renderId + " Exception: " + e);
				}
			}

			xmlw.writeEndElement();
			xmlw.flush();
			xmlw.close();

			return stringWriter.toString();
		} catch (XMLStreamException xse)
		{
			throw new RuntimeException(xse.getMessage(), xse);
		}
	}

	/**
	 * Writes the "title" attribute. When bidi is enabled, "ltr" prefixes U+200E (left-to-right
	 * mark) and "rtl" prefixes U+200F (right-to-left mark); any other direction, or bidi disabled,
	 * writes the bare label.
	 */
	private void writeTitleAttribute( SCUserSession session, IRenderRow rr, XMLStreamWriter xmlw ) throws XMLStreamException
	{
		// Bidi is enabled only for the exact string "true"; any other value, including null,
		// counts as disabled.
		if ("true".equals(session.getBidiEnabled()))
		{
			if ("ltr".equals(session.getTextDirection()))
			{
				xmlw.writeAttribute("title", "\u200e" + rr.getDisplayableLabel());
			}
			else if ("rtl".equals(session.getTextDirection()))
			{
				xmlw.writeAttribute("title", "\u200f" + rr.getDisplayableLabel());
			}
			else
			{
				xmlw.writeAttribute("title", rr.getDisplayableLabel());
			}
		}
		else
		{
			xmlw.writeAttribute("title", rr.getDisplayableLabel());
		}
	}

	/**
	 * Returns what follows "/user/", an optional numeric id and an optional slash. For example,
	 * "/user/12/home2/34" yields "home2/34" and "/user/inbox" yields "inbox". A path without
	 * "/user/" yields null.
	 */
	public String getSubpath( String path )
	{
		Pattern pattern = Pattern.compile("\\/user\\/(\\d+)?\\/?(.*)$");
		Matcher matcher = pattern.matcher(path);
		if (matcher.find())
		{
			return matcher.group(2);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Uses `find`, so the pattern may match anywhere in the path. Only a trailing "$" anchors it,
	 * and nothing anchors the start: "home$" also matches "myhome".
	 */
	public boolean isMatch( String path, String regex )
	{
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(path);
		if (matcher.find())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Null-safe equality of the two rows' burst values; two null values count as equal.
	 */
	private boolean sameBurstValue( IRenderRow renderToDelete, IRenderRow renderInBox )
	{
		String burstValue1 = renderToDelete.getStringField(RenderField.BURST_VALUE);
		String burstValue2 = renderInBox.getStringField(RenderField.BURST_VALUE);
		if (burstValue1 == null)
			return (burstValue2 == null);
		return burstValue1.equals(burstValue2);
	}

	/**
	 * Routes on the subpath by trying the patterns in the order written, so the first match wins.
	 * The numeric "inbox/<n>" test therefore runs before the general "inbox/..." one. A matched
	 * branch that does not handle the method, or a subpath matching nothing, yields null.
	 */
	private Object handleRequestImpl( SCUserSession session, ISCRequest request ) throws CMException
	{
		// Request parameters; the numeric ids used below come from the "renderId" parameter, not
		// from the path digits.
		Map args = request.getParameters();
		int userId = session.getUserId();
		IMobileDatabase database = m_database;
		// mob_mthd, else the HTTP method, lower-cased as the branches below compare it
		String method = request.getMethod();
		String pathInfo[] = request.getPathInfo();
		String path = pathInfo[SCRequest.PathVars.PATHPARAM_PATH.getParamType()];
		Hashtable<String, String> env = request.getEnvironmentVars();
		// Every pattern test below receives this value.
		String subPath = getSubpath(path);
		
		C8PortalTreeQueryMachineFactory portalTreeQueryMachineFactory = new C8PortalTreeQueryMachineFactoryImpl();

		// A new report manager per request; it performs render deletion and dashboard changes.
		SCReportManager manager = new SCReportManager(m_isf, database, m_c8config, m_tmp, portalTreeQueryMachineFactory);

		// Returns a dom4j element describing the session, with one child per namespace available
		// to it, rather than inbox XML.
		if (isMatch(subPath, "namespace$"))
		{
			XMLRenderer renderer = new XMLRenderer(database, request);
			Element el = renderer.renderSession(session);

			String ns[] = SessionRequestProcessor.getNamespacesForSession(session, request);
			VM.log(this.getClass(), 0, "" + ns);

			for (String nmSpace : ns)
			{
				el.add(renderer.renderNamespace(nmSpace));
			}

			return el;
		}
		else if (isMatch(subPath, "home$"))
		{

			// A "platform" parameter, when present, is stored on the session, so later inbox
			// filtering and key selection use it.
			String platformId = (String) args.get("platform");

			if (platformId != null)
			{
				session.setPlatformID(platformId);
			}
			else
			{
				platformId = session.getPlatformID();
			}

			return renderInbox(session, -1, env);
		}
		else if (isMatch(subPath, "home\\/\\d+"))
		{
			// Integer.valueOf throws NumberFormatException when the "renderId" parameter is
			// missing or not numeric.
			int renderId = Integer.valueOf((String) args.get("renderId"));
			String platformId = (String) args.get("platform");

			if (platformId != null)
			{
				session.setPlatformID(platformId);
			}
			else
			{
				platformId = session.getPlatformID();
			}
			return renderInbox(session, renderId, env);
		}
		else if (isMatch(subPath, "home2$"))
		{
			String platformId = (String) args.get("platform");

			if (platformId != null)
			{
				session.setPlatformID(platformId);
			}
			else
			{
				platformId = session.getPlatformID();
			}
			return renderInbox2(session, request, -1, env);
		}
		else if (isMatch(subPath, "home2\\/\\d+"))
		{
			int renderId = Integer.valueOf((String) args.get("renderId"));
			String platformId = (String) args.get("platform");

			if (platformId != null)
			{
				session.setPlatformID(platformId);
			}
			else
			{
				platformId = session.getPlatformID();
			}
			return renderInbox2(session, request, renderId, env);
		}
		else if (isMatch(subPath, "inbox\\/\\d+"))
		{
			// Numeric inbox ids: only "delete" is handled; any other method falls out of the chain
			// and returns null.
			int renderId = Integer.valueOf((String) args.get("renderId"));

			if ("delete".equals(method))
			{
				// If the render is the user's dashboard, the dashboard setting is removed first.
				IRenderRow db = database.getDashboard(session.getUserId());

				if (db != null && db.getIntField(RenderField.RENDERID) == renderId)
				{
					manager.removeDashboard(session.getUserId(), renderId);
				}

				// The render is described through the manager to obtain the source path, saved
				// output type and burst value it is compared on.
				IRenderRow render = manager.describeRender(renderId);
				IRenderRow renders[] = database.browseRenders(session.getUserId(), true, OutputTypeManager.getInstance().getSupportedOutputFormatsForPlatform(session.getPlatformID()));

				for (IRenderRow it : renders)
				{
					// Every inbox render sharing the source path, saved output type and burst
					// value is deleted, including the requested render itself when it is listed.
					// For example, two saved PDF runs of one report with the same burst are both
					// removed.
					if (it.getStringField(RenderField.SOURCEPATH).equals(render.getStringField(RenderField.SOURCEPATH)) && it.getSavedOutputType() == render.getSavedOutputType() && sameBurstValue(render, it))
						manager.deleteRender(it.getIntField(RenderField.RENDERID), session.getUserId());
				}
				return renderInbox(session, -1, env);
			}
		}
		else if (isMatch(subPath, "fav\\/.*"))
		{
			// The "storeId" parameter names the item in one of four prefixed forms; any other form
			// is rejected with code 1101.
			String p = (String) args.get("storeId");

			String storeId = null;
			String sourcePath = null;
			String reportPath = null;

			if (p.startsWith("storeID("))
			{
				// Drops "storeID(" plus one further character at the start and the last two
				// characters. For example, storeID("abc") gives abc.
				storeId = p.substring(9, p.length() - 2);
			}
			else if (p.startsWith("store:"))
			{
				storeId = p.substring("store:".length(), p.length());
			}
			else if (p.startsWith("source:"))
			{
				sourcePath = p.substring("source:".length(), p.length());
			}
			else if (p.startsWith("cm:"))
			{
				reportPath = p.substring("cm:".length(), p.length());
			}
			else
			{
				String details = "unable to retrieve C8 portal item" + (storeId != null ? " - " + storeId : "") + (reportPath != null ? " - " + reportPath : "") + (sourcePath != null ? " - " + sourcePath : "");
				VM.log(this.getClass(), 3, details);
				throw new CMException(1101, details);
			}
			// Favourite changes require both the user session id cookie and a "mob_csrf" token;
			// either one missing fails with code 1011.
			CookieJar cj = request.getCookies();
			String userSessionID = cj.getUserSessionID();
			if (userSessionID == null)
			{
				String details = "Unable to extract usersessionid for Favourite request.";
				VM.log(this.getClass(), 3, details);
				throw new CMException(1011, details);
			}
			String authToken = (String) args.get("mob_csrf");
			if (authToken == null)
			{
				String details = "unable to retrieve authenticity Token" + (storeId != null ? " - " + storeId : "") + (reportPath != null ? " - " + reportPath : "") + (sourcePath != null ? " - " + sourcePath : "");
				VM.log(this.getClass(), 3, details);
				throw new CMException(1011, details);
			}
			try
			{
				CAMFactory cf = new CAMFactory("mobile");
				UserSessionIDSession usidHandle = cf.createUserSessionIDSession();
				// The token is checked against the user session id bytes; only a result of 1
				// passes. Any exception in this block is reported as code 1011.
				int result = usidHandle.verifyAuthenticityToken(authToken.getBytes(), userSessionID.getBytes());
				if (result != 1)
				{
					String details = "Failed authenticty Token check for Favourite request.";
					VM.log(this.getClass(), 3, details);
					throw new CMException(1011, details);
				}
			} catch (Exception e)
			{
				String details = "Failure creating session while processing authenticy token for Favourite Processing.";
				VM.log(this.getClass(), 3, details);
				throw new CMException(1011, details);
			}

			// `ro` will hold the user's existing favourite for this item, if any, and `item` the
			// portal item found for it.
			PortalItemRow favourites[] = database.listFavourites(session.getUserId());
			PortalItemRow ro = null;

			C8.PortalItem item;

			try
			{
				// Preferred route: the portal tree resolves the item, and the existing favourite
				// is matched on its content-manager path.
				item = session.getC8PortalTree().findItem(storeId, reportPath, sourcePath);

				for (PortalItemRow pi : favourites)
				{
					if (pi.getCMPath().equals(item.cmPath))
					{
						ro = pi;
						break;
					}
				}
			} catch (CMException cme)
			{
				// If the tree cannot resolve the item, the stored favourites are searched instead:
				// by store id, then source path, then content-manager path, and the first hit
				// wins. Only a delete can then succeed.
				item = null;

				if (storeId != null)
				{
					for (PortalItemRow pi : favourites)
					{
						if (pi.getStoreID().equals(storeId))
						{
							ro = pi;
							break;
						}
					}
				}

				if (ro == null && sourcePath != null)
				{
					for (PortalItemRow pi : favourites)
					{
						if (pi.getSourcePath().equals(sourcePath))
						{
							ro = pi;
							break;
						}
					}
				}

				if (ro == null && reportPath != null)
				{
					for (PortalItemRow pi : favourites)
					{
						if (pi.getCMPath().equals(reportPath))
						{
							ro = pi;
							break;
						}
					}
				}
			}

			// Delete is a no-op when no matching favourite was found, and the refreshed inbox is
			// still returned.
			if ("delete".equals(method))
			{
				if (ro != null)
				{
					database.deleteFavourite(session.getUserId(), ro);
				}
				return renderInbox(session, -1, env);
			}
			else if ("put".equals(method) || "get".equals(method))
			{
				if(item == null)
				{
					String details = "unable to retrieve C8 portal item" + (storeId != null ? " - " + storeId : "") + (reportPath != null ? " - " + reportPath : "") + (sourcePath != null ? " - " + sourcePath : "");
					VM.log(this.getClass(), 3, details);
					throw new CMException(1101, details);
				}
				if(ro == null)
				{
					database.addFavourite(session.getUserId(), item);
				}
				return renderInbox(session, -1, env);
			}
			else
			{
				// Any other method fails with code 1137.
				String details = "Invalid method ";
				VM.log(this.getClass(), 3, details);
				throw new CMException(1137, details);
			}

		}
		else if (isMatch(subPath, "dashboard\\/\\d+"))
		{
			// Dashboard: "delete" clears it and "put" sets it to the given render. Other methods
			// fall out and return null.
			int renderId = Integer.valueOf((String) args.get("renderId"));
			if ("delete".equals(method))
			{
				manager.removeDashboard(session.getUserId(), renderId);
				return renderInbox(session, -1, env);
			}
			else if ("put".equals(method))
			{
				manager.setDashboard(session.getUserId(), renderId);
				return renderInbox(session, -1, env);
			}
		}
		else if (isMatch(subPath, "inbox\\/.*"))
		{
			// The "type" parameter's prefix picks the field to compare ("source:" for source path,
			// "cm:" for content-manager path). The "id" parameter holds the path. Every matching
			// inbox render is deleted; any other prefix deletes nothing.
			String p = (String) args.get("type");
			String reportPath = (String) args.get("id");
			IRenderRow renders[] = database.browseRenders(session.getUserId(), true, OutputTypeManager.getInstance().getSupportedOutputFormatsForPlatform(session.getPlatformID()));
			if (p.startsWith("source:"))
			{
				for (IRenderRow rr : renders)
				{
					if (rr.getStringField(RenderField.SOURCEPATH).equals(reportPath))
						manager.deleteRender(rr.getIntField(RenderField.RENDERID), session.getUserId());
				}
			}
			else if (p.startsWith("cm:"))
			{
				for (IRenderRow rr : renders)
				{
					if (rr.getStringField(RenderField.CMPATH).equals(reportPath))
						manager.deleteRender(rr.getIntField(RenderField.RENDERID), session.getUserId());
				}
			}
			return renderInbox(session, -1, env);
		}
		else if (isMatch(subPath, "inbox$"))
		{
			// Bare "inbox": "delete" empties the visible inbox, and every method returns the
			// refreshed inbox.
			if ("delete".equals(method))
			{
				IRenderRow db = database.getDashboard(session.getUserId());
				IRenderRow renders[] = database.browseRenders(session.getUserId(), true, OutputTypeManager.getInstance().getSupportedOutputFormatsForPlatform(session.getPlatformID()));

				for (IRenderRow rr : renders)
				{
					// The dashboard is cleared before its render row is deleted.
					if (db != null && db.getIntField(RenderField.RENDERID) == rr.getIntField(RenderField.RENDERID))
						manager.removeDashboard(session.getUserId(), rr.getIntField(RenderField.RENDERID));
					VM.log(this.getClass(), 1, "UserHandler deleteRender id: " + rr.getIntField(RenderField.RENDERID) + " userId: " + session.getUserId());
					// Deletes go straight to the database here, not through the report manager as
					// in the other branches.
					database.deleteRender(rr.getIntField(RenderField.RENDERID), session.getUserId());
				}
				return renderInbox(session, -1, env);
			}
			else
			{
				return renderInbox(session, -1, env);
			}
		}
		else if (isMatch(subPath, "key\\/.*"))
		{
			// Storage-key exchange: chooses the key type for the platform, regenerates the
			// device's key when it does not fit that type, and returns the raw key bytes.
			String platformId = (String) args.get("platform");
			if (platformId != null)
			{
				session.setPlatformID(platformId);
			}
			else
			{
				platformId = session.getPlatformID();
			}
			// The "userId" parameter is consulted only when the session has no user (-1).
			if (userId == -1)
			{
				userId = Integer.valueOf((String) args.get("userId"));
			}
			User user = database.getUser(userId);
			if (user == null)
			{
				throw new CMException(2017, "no record for user " + session.getUserId());
			}
			// A missing user or device record fails with code 2017.
			Device device = database.getDevice(session.getDeviceID(), session.getUserId());
			if (device == null)
			{
				throw new CMException(2017, "no record for user " + session.getUserId());
			}

			String requiredKeyType = null;

			// Without a random generator no key type is chosen, and the device falls back to
			// `KEY_NONE` below.
			if (secureRandom == null)
			{
				VM.log(this.getClass(), 2, "no secure random generator available");
			}
			else if (CMStringHelper.compareStrings(platformId, "IOS") == 0)
			{
				// IOS and SWT read their key type from configuration, with `KEY_NONE` as the
				// default. RIM gets none. An unknown non-empty platform is only logged.
				requiredKeyType = m_scConfig.getString("Cache.IOSStorageEncryption", CMUrlConstants.KEY_NONE);
			}
			else if (CMStringHelper.compareStrings(platformId, "RIM") == 0)
			{
				// RIM devices get no storage encryption key
			}
			else if (CMStringHelper.compareStrings(platformId, "SWT") == 0)
			{
				requiredKeyType = m_scConfig.getString("Cache.SWTStorageEncryption", CMUrlConstants.KEY_NONE);
			}
			else
			{
				if ((platformId != null) && (platformId.length() != 0))
				{
					VM.log(this.getClass(), 2, "unknown platform ID '" + platformId + "'");
				}
			}

			if (requiredKeyType == null)
			{
				requiredKeyType = CMUrlConstants.KEY_NONE;
			}

			// A new key is needed when the device has no key type, when its type differs from the
			// required one, or when an AES key has the wrong length. For example, a stored AES-192
			// type with a 16-byte key is replaced with 24 fresh bytes.
			boolean newKeyRequired = false;
			if (device.keyType != null)
			{
				if (CMStringHelper.compareStrings(device.keyType, requiredKeyType) == 0)
				{
					// device already has the right key type... does it
					// have the correct key?
					if (device.keyType.startsWith(CMUrlConstants.KEY_AES_128) && ((device.key == null) || (device.key.length != 16)))
					{
						newKeyRequired = true;
					}
					else if (device.keyType.startsWith(CMUrlConstants.KEY_AES_192) && ((device.key == null) || (device.key.length != 24)))
					{
						newKeyRequired = true;
					}
					else if (device.keyType.startsWith(CMUrlConstants.KEY_AES_256) && ((device.key == null) || (device.key.length != 32)))
					{
						newKeyRequired = true;
					}
				}
				else
				{
					newKeyRequired = true;
				}
			}
			else
			{
				newKeyRequired = true;
			}

			if (newKeyRequired)
			{
				// The key length follows the type's AES prefix (16, 24 or 32 bytes). Every other
				// type gets an empty key.
				device.keyType = requiredKeyType;

				if (device.keyType != null)
				{
					if (device.keyType.startsWith(CMUrlConstants.KEY_AES_128))
					{
						device.key = new byte[16];
					}
					else if (device.keyType.startsWith(CMUrlConstants.KEY_AES_192))
					{
						device.key = new byte[24];
					}
					else if (device.keyType.startsWith(CMUrlConstants.KEY_AES_256))
					{
						device.key = new byte[32];
					}
					else
					{
						device.key = new byte[0];
					}
				}
				else
				{
					device.key = new byte[0];
				}

				// Only non-empty keys are filled with random bytes, and the new type and key are
				// stored for the device.
				if (device.key.length > 0)
				{
					secureRandom.nextBytes(device.key);
				}

				database.setKey(device.deviceID, userId, device.keyType, device.key);
			}

			// The body is the raw key bytes; the key type travels in a separate header.
			SCResponse response = SCResponse.fromBytes(device.key, CMUrlConstants.CONTENT_TYPE_MOB_KEY);
			response.addHeader(CMUrlConstants.HEADER_KEY_TYPE, device.keyType);
			return response;

		}
		else if (isMatch(subPath, "logoff"))
		{
			// Logoff is audited first, then forwarded to the content manager with the downstream
			// request header.
			IMobileAuditLogger auditLogger = MobileAuditLoggerFactory.createAuditLogger();
			auditLogger.logUserSessionLogOff(request, session);
			ContentManagerBridge.getInstance().logoff(request.createDownstreamRequestHeader());
			SCResponse response = SCResponse.fromText("Logoff Complete");
			return response;
		}

		return null;
	}

	@Override
	public String getName()
	{
		return "user";
	}

	@Override
	public SCResponse handleRequest( SCUserSession session, ISCRequest request ) throws Exception
	{
		// Whatever `handleRequestImpl` returns, including null for unhandled paths, is passed to
		// `buildResponse` with the request's format.
		return buildResponse(handleRequestImpl(session, request), request.getFormat());
	}

	/**
	 * Maps stored portal item types to the client's numbering; for example 57 becomes 1 and 65
	 * becomes 16. Any unlisted type becomes 0.
	 */
	protected static int mapC8PortalItemTypeToClient( int c8PortalItemType )
	{
		if(c8PortalItemType == 57) return 1;
		if(c8PortalItemType == 56) return 5; 
		if(c8PortalItemType == 52) return 12; 
		if(c8PortalItemType == 53) return 13; 
		if(c8PortalItemType == 55) return 14; 
		if(c8PortalItemType == 54) return 15; 
		if(c8PortalItemType == 65) return 16; 
		return 0;
	} 
	
	/**
	 * Asks the content manager for the caller's groups and roles, then returns the renders stored
	 * for those groups; `renderInbox2` lists these as skin renders.
	 */
	protected List<IRenderRow> getSkinRendersForUser( ISCRequest request ) throws CMException
	{		
		List<String> groups = ContentManagerBridge.getInstance().getGroupsAndRoles(request.createDownstreamRequestHeader());
		return m_database.getRendersForGroup(groups);
	}

}
