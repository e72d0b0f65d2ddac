package com.norbevia.mobile.server.core;

import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.model.data.Device;
import com.norbevia.mobile.model.data.User;
import com.norbevia.mobile.server.apns.APNSLevel;
import com.norbevia.mobile.server.apns.APNSPayload;
import com.norbevia.mobile.server.apns.IAPNSFacade;
import com.norbevia.mobile.server.apns.IAPNSPayload;
import com.norbevia.mobile.vm.VM;

import java.util.Date;

/**
 * This class handles pushing sync device data to IOS APNS devices.
 *
 */
public class IOSPushSync implements IPushSync {
    /**
     * Logging tag for payload truncation and push failures.
     */
    private final Class CLASS = IOSPushSync.class;
    private final IConfiguration configuration;
    private final IMobileDatabase database;
    private final IAPNSFacade apnsFacade;
    /**
     * A single payload is shared by every pushSync call on this instance, so badge, alert and
     * custom keys are set again each time.
     */
    private IAPNSPayload payload;

    public IOSPushSync(IMobileDatabase database, IConfiguration configuration, IAPNSFacade apnsFacade) {
        this.database = database;
        this.configuration = configuration;
        this.apnsFacade = apnsFacade;
        payload = new APNSPayload();
    }

    /**
     * Constructor taking its own payload implementation.
     */
    public IOSPushSync(IMobileDatabase database, IConfiguration configuration, IAPNSFacade apnsFacade,
            IAPNSPayload payload) {
        this.database = database;
        this.configuration = configuration;
        this.apnsFacade = apnsFacade;
        this.payload = payload;
    }

    /**
     * Sends APNS data to the device
     * 
     * @param user          User object of the user for which new service2 data exists.
     * @param device        The Device for which to send notification.
     * @param renderID      RenderID of report to retrieve service2 data for.
     * @param reportName    Name of the render result to be displayed in the notification.
     */
    @Override
    public void pushSync(User user, Device device, int renderID, String reportName) {
        // Defaults to "Name" when unset; any other level sends nothing.
        APNSLevel apnLevel = APNSLevel.parse(configuration.getString("ApplePushNotification.Level", "Name"));

        if (apnLevel == APNSLevel.GENERIC || apnLevel == APNSLevel.NAME) {
            /**
             * If there is no push ID, there is nothing to do.
             */
            if (null == device.pushID || 0 == device.pushID.length())
                return;

            // Only renders newer than this date add to the badge count.
            Date date = device.lastSynced;
            
            /*
             * If device has no last sync date then just set badge number to number of new docs
             * since the beginning of time.
             */
            if (null == date)
                date = new Date(0L);

            try {
                setBadge(user.userID, date);
                setText(apnLevel, reportName);
                String userId = user.uniqueUserId;
                setCustom(renderID, userId);

                // The check runs after all fields are set, since the custom keys also take space.
                if (payload.hasExceededMaxPayloadSize()) {
                	payload.autoTruncateText();
                	VM.log(CLASS, 0, "Truncating oversized APNS payload.", null);
                }

                apnsFacade.sendToDevice(device.pushID, payload);
            } catch (Exception e) {
                // Errors are logged rather than thrown, so a failed push does not stop the caller.
                VM.log(CLASS, 3, "Error creating push notification.", e);
            }
        }
    }

    /**
     * Sets your app's icon badge number. This is displayed on your app symbol on the device's home screen.
     * 
     * The number is the count of visible renders newer than the device's last sync date.
     */
    protected void setBadge(int userID, Date deviceLastSynced) throws CMException {
        // Only renders whose output formats are supported on iOS are counted.
        IRenderRow[] renders = database.browseRenders(userID, true,
                OutputTypeManager.getInstance().getSupportedOutputFormatsForPlatform("IOS"));

        int newCount = 0;
        for (IRenderRow row : renders) {
            if (renderIsNewerAndVisibleInBox(row, deviceLastSynced)) {
                newCount++;
            }
        }

        payload.setBadge(newCount);
    }

    /**
     * Text parameter to render. The message is sent as a localization key with arguments,
     * so the client looks up the string in its own language file.
     * 
     * @param apnLevel
     * @param reportName
     */
    protected void setText(APNSLevel apnLevel, String reportName) {
        // The NAME level sends the report name as the key's argument; GENERIC sends a fixed key
        // with no arguments.
        if (apnLevel == APNSLevel.NAME)
            payload.setLocalizedAlert("IOS_011", new String[] { reportName });
        else
            payload.setLocalizedAlert("IOS_012", null);
    }

    /**
     * Sets custom payload data: render ID, unique user ID and message type.
     */
    protected void setCustom(int renderID, String uniqueUserId) {
        // The short keys keep the payload small; the client reads these exact names.
        payload.addCustom("ri", renderID);
        payload.addCustom("uu", uniqueUserId);
        payload.addCustom("mt", APNSPayload.ApnsMessageType.S2_SYNC.getValue());
    }

    /**
     * Determines whether or not we should increment the count for this
     * render.
     */
    protected boolean renderIsNewerAndVisibleInBox(IRenderRow row, Date deviceLastSynced) {
        int sourceCode = row.getIntField(RenderRow.RenderField.SOURCECODE);
        // The render time must be strictly after the sync date; only source codes 0 and 1 count.
        return (row.getRenderTime().after(deviceLastSynced))
                && (sourceCode == 0 || sourceCode == 1);
    }
}
