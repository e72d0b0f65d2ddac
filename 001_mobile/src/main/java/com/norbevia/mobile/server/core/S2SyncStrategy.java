/*
 * Implements a sync strategy named "2" with two jobs: pushing a sync notice to a device, and
 * building the extra XML fragment added to a response. triggerSync reads the platform prefix of
 * the device ID and hands the push to a RIM or iOS push helper. For any other platform, or a
 * missing token, it logs and pushes nothing. getAdditionalContentForResponse writes an s2 element
 * holding either the user's last-updated value (iOS) or the IDs of the user's filtered renders
 * (any other platform ID). The four collaborators are final, set in a constructor and shared by
 * copies.
 */
package com.norbevia.mobile.server.core;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMIntSet;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.model.data.Device;
import com.norbevia.mobile.model.data.User;
import com.norbevia.mobile.server.apns.IAPNSFacade;
import com.norbevia.mobile.server.handler.filter.IItemFilter;
import com.norbevia.mobile.server.handler.filter.ItemFilters;
import com.norbevia.mobile.vm.VM;

public class S2SyncStrategy implements ISyncStrategy {

    /**
     * Source class passed with each log call made here.
     */
    private final Class CLASS = S2SyncStrategy.class;
    private final IMobileDatabase database;
    private final IConfiguration configuration;
    private final IAPNSFacade apnsFacade;
    private final IC8Configuration c8Configuration;

    public S2SyncStrategy(final IMobileDatabase database, final IConfiguration configuration, final IAPNSFacade apnsFacade,
            final IC8Configuration c8Configuration) {
        this.database = database;
        this.configuration = configuration;
        this.apnsFacade = apnsFacade;
        this.c8Configuration = c8Configuration;
    }
    
    /**
     * Copy constructor; shares the collaborators of the given strategy.
     */
    public S2SyncStrategy(final S2SyncStrategy strategy) {
        this.database = strategy.database;
        this.configuration = strategy.configuration;
        this.apnsFacade = strategy.apnsFacade;
        this.c8Configuration = strategy.c8Configuration;
    }

    /**
     * @return name of strategy
     */
    public String getName() {
        // Returns the constant "2" for every instance, copies included.
        return "2";
    }

    /**
     * @see com.norbevia.mobile.server.core.ISyncStrategy#triggerSync(com.norbevia.mobile.model.data.User,
     *      com.norbevia.mobile.model.data.Device, int, java.lang.String)
     */
    public void triggerSync(User user, Device device, int renderID, String reportName) throws CMException {
        // Device IDs have the form "<platform>:<token>"
        final String[] stringArray = device.getDeviceID().split(":", 2);
        // The split limit of 2 keeps any later colons inside the token, so "IOS:a:b" gives
        // platform "IOS" and token "a:b". An ID with no colon gives one element and falls to the
        // log branch, as does the literal token "(null)".
        if (stringArray.length > 1 && !stringArray[1].equals("(null)")) {
            IPushSync clientPush;
            // Platform names are compared exactly and case-sensitively. RIM pushes receive this
            // strategy itself, while iOS pushes receive the database and the APNS facade.
            if (stringArray[0].equals("RIM")) {
                clientPush = new RimPushSync(this, this.configuration);
            } else if (stringArray[0].equals("IOS")) {
                clientPush = new IOSPushSync(this.database, this.configuration,  this.apnsFacade);
            } else {
                VM.log(CLASS, 0, "No push mechanism available for device " + device.deviceID);
                // Returning here skips the pushSync call below, since no helper was chosen.
                return;
            }
            clientPush.pushSync(user, device, renderID, reportName);
        } else {
            VM.log(CLASS, 0, "No push mechanism available for device " + device.deviceID);
        }
    }    
    
    
    /**
     * @see com.norbevia.mobile.server.core.ISyncStrategy#getAdditionalContentForResponse(int, java.lang.String,boolean)
     */
    public String getAdditionalContentForResponse(int userId, String platformID, boolean addCAMID) throws CMException {
        // Builds "<s2", an optional user attribute, ">", one child element and "</s2>". For iOS
        // with path "p" and value "7" the result is <s2
        // user='p'><lastUpdated>7</lastUpdated></s2>.
        StringBuffer sb = new StringBuffer();
        sb.append("<s2");
        if (addCAMID) {
            User user = database.getUser(userId);
            // A null or empty search path leaves the user attribute out. Otherwise the path is
            // written as-is between single quotes.
            if (user.searchPath != null && user.searchPath.length() != 0) {
                sb.append(" ");
                sb.append("user");
                sb.append("='");
                sb.append(user.searchPath);
                sb.append("'");
            }
        }
        if ("IOS".equals(platformID)) {
            // iOS
            sb.append("><lastUpdated>");
            String sequence = this.database.getLastUpdated(userId);
            // A null value still yields an empty lastUpdated element.
            if (sequence != null) {
                sb.append(sequence.toString());
            }
            sb.append("</lastUpdated>");
        } else {
            // other platforms
            sb.append("><inbox>");
			// Renders are limited to output formats the platform supports. The platform's item
			// filter then works on a copy whose result replaces the array, so only filtered rows
			// reach the ID set.
			IRenderRow[] browseRenders = this.database.browseRenders(userId, true, OutputTypeManager.getInstance().getSupportedOutputFormatsForPlatform(platformID));
			IItemFilter filter = ItemFilters.getItemFilters(platformID, this.c8Configuration);
			browseRenders = filter.applyCopy(browseRenders);
			
            // The set is sized to the filtered row count, and its string form becomes the inbox
            // content.
            CMIntSet renderIDs = new CMIntSet(browseRenders.length);
            for (int i = 0; i < browseRenders.length; i++) {
                renderIDs.add(browseRenders[i].getIntField(RenderRow.RenderField.RENDERID));
            }
            sb.append(renderIDs.toString());
            sb.append("</inbox>");
            // Clearing after toString does not change the text already appended.
            renderIDs.clear();
        }
        sb.append("</s2>");
        return sb.toString();
    }

}
