/*
 * Recognises a 200 text/xml response whose body mentions "location-needed" and builds a copy of
 * the current request to send next. Depending on the location option, the copy either declares
 * location unavailable or carries latitude, longitude and accuracy. setClientApplication must be
 * called before handle when the option is 1 (ask). setLocationServices must be called before
 * handle when the answer is yes.
 */
package com.norbevia.mobile.request;

import com.norbevia.mobile.client.IClientApplication;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.location.ILocationProvider;
import com.norbevia.mobile.location.LocationServices;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VMOptions;

import java.net.HttpURLConnection;

public class LocationNeededResponseHandler implements IRecoverableResponseHandler {

	private final VMOptions options;
	private LocationServices locationServices;
	private IClientApplication clientApplication;
	public LocationNeededResponseHandler(VMOptions options) {
		this.options = options;
	}
	
	public void setLocationServices(LocationServices locationServices) {
		this.locationServices = locationServices;
	}
	
	public void setClientApplication(IClientApplication clientApplication) {
		this.clientApplication = clientApplication;
	}
	
	public boolean canHandle(IServerResponse response) throws CMException {
		if (
				response.getResponseCode() == HttpURLConnection.HTTP_OK &&
				response.getContentType().equalsIgnoreCase("text/xml") &&
				response.responseBodyContains("location-needed")
		) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public IServerRequest handle(IServerRequest originalRequest, IServerRequest request, IServerResponse response, ITaskMonitor taskMonitor) throws CMException {
		int useLocation;
		
		// find out what the user wants us to do about locations (0 = no, 1 = ask, 2 = yes)
		useLocation = options.getUseLocation();
		if (useLocation == 1) {
			// An answer of 1 maps to 2 (yes) and any other answer to 0 (no), so the switch sees
			// only 0 or 2 from this path.
			useLocation = clientApplication.askYesNoQuestion(CMIDs.OPTIONS_LOCATION, CMIDs.LOCATION_USE_1) == 1 ?
					2 : 0;
		}
		
		// prepare the next request as a copy of the original one
		IServerRequest newRequest = request.copy();
		
		// Values other than 0 and 2 match no case, so the copy is returned unchanged.
		switch (useLocation) {
			case 0:
				newRequest.setArgument(CMUrlConstants.PARAM_LOCATION_AVAILABLE[0], "false");
				break;
			case 2:
				// The current descriptions are saved so that the finally block restores them even
				// when getLocation throws.
				String[] oldDescriptions = taskMonitor.getDescriptions();
				try {
					taskMonitor.setDescriptions(CMIDs.LOCATION_READING, CMIDs.COMPILE_REPORT_2, CMIDs.COMPILE_REPORT_BUTTON);
					ILocationProvider.Loc location = locationServices.getLocation();
					taskMonitor.setDescriptions(CMIDs.COMPILE_REPORT_1, CMIDs.COMPILE_REPORT_2, CMIDs.COMPILE_REPORT_BUTTON);
					
					// The location-available flag is dropped because coordinates replace it; only
					// element 0 of each parameter constant is used as the argument name.
					newRequest.removeArgument(CMUrlConstants.PARAM_LOCATION_AVAILABLE[0]);
					newRequest.setArgument(CMUrlConstants.PARAM_LOCATION_LATITUDE[0], Double.toString(location.latitude));
					newRequest.setArgument(CMUrlConstants.PARAM_LOCATION_LONGITUDE[0], Double.toString(location.longitude));
					newRequest.setArgument(CMUrlConstants.PARAM_LOCATION_ACCURACY[0], Double.toString(location.accuracy));
				}
				finally {
					// put the old descriptions back in
					taskMonitor.setDescriptions(oldDescriptions[0], oldDescriptions[1], oldDescriptions[2]);
				}
				break;
		}
		
		// The modified copy becomes the request to send next, while the caller's request object
		// stays unchanged.
		return newRequest;
	}
}
