/*
 * Holds one signed-in user's server state: identity taken from the User, the portal trees, the CAM
 * query machine, a Device record, and bidi and hidden-object settings parsed from the preference
 * element in the constructor. Callers build response pieces from it. One is a nextCall element
 * whose delay depends on whether reports are running and on a configured lease. The other is inbox
 * content from the session's sync strategy. The report count is guarded by a private lock and the
 * access time by the instance monitor. The other setters are not synchronized.
 */
package com.norbevia.mobile.server.core;

import com.norbevia.mobile.c8.BiBusEnvelopeCAMQueryMachine;
import com.norbevia.mobile.c8.IC8PortalTree;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.model.data.Device;
import com.norbevia.mobile.model.data.User;
import com.norbevia.mobile.server.admin.IAdminNotifier;
import com.norbevia.mobile.vm.VM;

import java.util.Date;
import java.util.Iterator;

import org.dom4j.Element;

public class SCUserSession {

	private final Class CLASS = SCUserSession.class;

	/**
	 * Call-back delay in seconds used while at least one report is running.
	 */
	private final int SHORT_NEXT_CALL_SECONDS = 8;

	private final String userName;
	private final String displayName;
	private final IC8PortalTree c8PortalTree;
	private final IC8PortalTree c8BrowsePortalTree;
	private final BiBusEnvelopeCAMQueryMachine camQueryMachine;
	private final boolean isAdministrator;
	private final Object lock = new Object();
	/**
	 * Call-back delay used when no reports are running.
	 */
	private final int longNextCallSeconds;
	private final Element userPreferenceVars;

	private SCUserSessionCache sessionCache;
	/**
	 * Kept from the constructor and used as the key when sanityCheck removes the session;
	 * getPassport reads the query machine instead.
	 */
	private String passport;
	private Date accessed;
	private boolean needToSendSettings = true;
	private int reportsCurrentlyRunning = 0;
	private String platformID = null;
	/**
	 * Carries userID, sync strategy, device ID and push ID; setDevice replaces the whole object,
	 * so those getters then read the new one.
	 */
	private Device device = new Device();
	private String uuID;
	private String sessionID;
	private boolean isAnonymous = true;

	private String bidiEnabled;
	private String textDirection;
	private boolean showHiddenObjects = false;

	private IAdminNotifier adminNotifier;

	public SCUserSession(SCUserSessionCache sessionCache, String passport,
			User user, String displayName, IC8PortalTree c8PortalTree, IC8PortalTree c8BrowsePortalTree,
			BiBusEnvelopeCAMQueryMachine camQueryMachine, boolean isAdministrator, int nextCallSecondsWhenInactive,
			Element userPreferenceVars, IAdminNotifier adminNotifier) {
		this.sessionCache = sessionCache;
		this.passport = passport;
		this.uuID = user.uniqueUserId;
		this.userName = user.searchPath;
		this.displayName = displayName;
		this.c8PortalTree = c8PortalTree;
		this.c8BrowsePortalTree = c8BrowsePortalTree;
		this.camQueryMachine = camQueryMachine;
		this.isAdministrator = isAdministrator;
		this.accessed = new Date();
		this.longNextCallSeconds = nextCallSecondsWhenInactive;
		this.userPreferenceVars = userPreferenceVars;
		this.adminNotifier = adminNotifier;
		this.device.userID = user.userID;
		// Each session starts with sync strategy name "2" until setSyncStrategyName changes it.
		this.device.syncStrategy = "2";

		// userPreferenceVars must already be assigned, since both methods parse it.
		setBidiPreferences();
		setShowHiddenObjects();
	}

	/**
	 * Returns the current passport held by the CAM query machine.
	 */
	public String getPassport() {
	    String passport = this.camQueryMachine.getPassport();
	    return passport;
	}

	public int getUserId() {
		return this.device.userID;
	}

	public String getUUID() {
		return this.uuID;
	}

	public String getUserName() {
		return this.userName;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	/**
	 * Synchronized like accessed(), so a reader sees the latest timestamp another thread stored.
	 */
	public final synchronized Date lastAccessed() {
		return this.accessed;
	}

	public synchronized void accessed() {
		this.accessed = new Date();
	}

	public IC8PortalTree getC8PortalTree() {
		return this.c8PortalTree;
	}

	public IC8PortalTree getBrowseC8PortalTree() {
		return this.c8BrowsePortalTree;
	}

	public final boolean isAdministrator() {
		return this.isAdministrator;
	}

	/**
	 * Returns true on the first call only and false after that; the check-and-clear is not
	 * synchronized.
	 */
	public boolean needToSendSettings() {
		if (this.needToSendSettings) {
			this.needToSendSettings = false;
			return true;
		}
		else {
			return false;
		}
	}

	public String getSyncStrategyName() {
		return this.device.syncStrategy;
	}

	public void setSyncStrategyName(String syncStrategyName) {
		this.device.syncStrategy = syncStrategyName;
	}

	public void setPlatformID(String platformID) {
		this.platformID = platformID;
	}

	public String getPlatformID() {
		return platformID;
	}

	public void setDeviceID(String deviceID) {
		this.device.deviceID = deviceID;
	}

	public String getDeviceID() {
		return this.device.deviceID;
	}

	public String getAdditionalContentForResponse(SCConfiguration configuration) throws CMException {
		StringBuffer response = new StringBuffer();

		boolean reportsAreRunning;
		synchronized (this.lock) {
			reportsAreRunning = (reportsCurrentlyRunning > 0);
		}

		int seconds;

		if (reportsAreRunning) {
			// next call sooner
			seconds = SHORT_NEXT_CALL_SECONDS;
			VM.log(CLASS, 0, "report is running; call back in " +
					seconds + " seconds");
		}
		else {
			// next call is taking longer
			seconds = this.longNextCallSeconds;
			VM.log(CLASS, 0, "no activity; call back in " +
					seconds + " seconds");
		}

		// do lease override
		float leaseDurationHours = configuration.getFloat("Lease.DurationHours", -1f);
		if (leaseDurationHours > 0) {
			// The cast truncates, so fractional seconds are dropped.
			int secondsUntilLeaseExpires = (int)(leaseDurationHours * 60 * 60);

			if (secondsUntilLeaseExpires > 300) {
				secondsUntilLeaseExpires -= 300;
			}
			else if (seconds > 8) {
				secondsUntilLeaseExpires -= 8;
			}

			if (secondsUntilLeaseExpires > 8 && secondsUntilLeaseExpires < seconds) {
				seconds = secondsUntilLeaseExpires;
				VM.log(CLASS, 0, "lease will expire first; call back in " + seconds + " seconds");
			}
		}



		// Produces, for example, <nextCall seconds='172'/>.
		response.append("<");
		response.append("nextCall");
		response.append(" ");
		response.append("seconds");
		response.append("='");
		response.append(seconds);
		response.append("'/>");


		return response.toString();
	}

	public String getInboxForResponse(SyncStrategyFactory syncStrategyFactory) throws CMException {
		StringBuffer response = new StringBuffer();

		// inbox
		ISyncStrategy syncStrategy = syncStrategyFactory.createSyncStrategy(getSyncStrategyName());

		String ssContent = syncStrategy.getAdditionalContentForResponse(getUserId(), getPlatformID(), false);

		// When the strategy returns null, an empty string is returned.
		if (ssContent != null) {
			response.append(ssContent);
		}

		return response.toString();
	}

	public void sanityCheck() throws CMException {
		try {
			this.camQueryMachine.validateCAMPassport();
		}
		catch (CMException cme) {
			// Only error 1112 deletes the cached session and rethrows; any other CMException from
			// validation is swallowed, and the method returns normally.
			if (cme.getErrorCode() == 1112) {
				this.sessionCache.deleteSessionForPassport(this.passport);
				throw cme;
			}
		}
	}

	/**
	 * The count drives the short call-back delay, so each increment needs a matching
	 * decrementRunningReports or the short delay stays in force.
	 */
	public void incrementRunningReports() {
		synchronized (lock) {
			reportsCurrentlyRunning ++;
		}
	}

	public void decrementRunningReports() {
		synchronized (lock) {
			reportsCurrentlyRunning --;
		}
	}

	public Element getUserPreferenceVars() {
		return this.userPreferenceVars;
	}

	public String getPushID() {
		return this.device.pushID;
	}

	public void setPushID(String pushID) {
		this.device.pushID = pushID;
	}

	public Device getDevice() {
		return this.device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public void setSessionID(String session) {
		this.sessionID = session;
	}

	public String getSessionID() {
		return this.sessionID;
	}

	public void setAnonymous(boolean state) {
		this.isAnonymous = state;
	}

	public boolean isAnonymous() {
		return this.isAnonymous;
	}

	public String getBidiEnabled() {
		return this.bidiEnabled;
	}

	public String getTextDirection() {
		return this.textDirection;
	}

	/**
	 * Both values default to "" and are filled from "item" children whose name matches one of two
	 * option URIs. The loop stops once two values are taken, which a repeated name also counts
	 * toward. Only the text after the last '#' of the direction value is kept, lower-cased, so
	 * "x#LTR" becomes "ltr".
	 */
	private void setBidiPreferences() {
		this.textDirection = "";
		this.bidiEnabled   = "";
		
		if (this.userPreferenceVars != null) {
			Iterator it = userPreferenceVars.elementIterator("item");
			Element eNode;
			int count = 0;
			while (it.hasNext() && count < 2) {
				eNode = (Element) it.next();
				Element eName = eNode.element("name");
				if (eName.getText()!=null && eName.getText().equals("http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#biDirectionalFeaturesEnabled")) {
					Element eValue = eNode.element("value");
					if (eValue!=null) {
						this.bidiEnabled = eValue.getText();
						count++;
					}
				}
				else if (eName.getText()!=null && eName.getText().equals("http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#baseTextDirection")) {
					Element eValue = eNode.element("value");
					if (eValue!=null) {
						this.textDirection = eValue.getText().substring(eValue.getText().lastIndexOf("#")+1).toLowerCase();
						count++;
					}
				}
			}
		}
	}

	/**
	 * Scans the "item" children until one named showHiddenObjects has value "true"; if none does,
	 * the field stays false.
	 */
	private void setShowHiddenObjects() {
		if (this.userPreferenceVars != null) {
			Iterator it = userPreferenceVars.elementIterator("item");

			int count = 0;
			while (it.hasNext() && count < 2) {
				Element eNode = (Element) it.next();
				if (eNode != null ) {
					Element eName = eNode.element("name");
					if (eName != null && "showHiddenObjects".equals(eName.getText())) {
						Element eValue = eNode.element("value");
						if (eValue != null && "true".equals(eValue.getText())) {
							this.showHiddenObjects = true;
							return;
						}
					}
				}
			}
		}
	}

	public boolean getShowHiddenObjects() {
		return this.showHiddenObjects;
	}

	/**
	 * A session counts as a web app until setPlatformID stores a non-null value.
	 */
	public boolean isWebApp() {
		return (getPlatformID() == null);
	}

	public IAdminNotifier getAdminNotifier() {
		return this.adminNotifier;
	}
}
