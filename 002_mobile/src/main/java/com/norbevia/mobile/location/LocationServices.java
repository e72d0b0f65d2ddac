/*
 * Decides whether device location is used, keeps a location provider running only while it is, and
 * hands out locations and request arguments from it. The server allows location when the session
 * cookie property "asm" contains "L". The client must also report support, and the user's option
 * must be 1 or 2. The provider field is the shared state: refreshState creates or stops it,
 * getLocation reads it and may replace it, and modify only checks that it exists. A code 8 event
 * supplies the server settings, drops any provider and reruns refreshState, so the provider is
 * rebuilt with the new settings.
 */
package com.norbevia.mobile.location;

import com.norbevia.mobile.client.IClientApplication;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IResourceManager;
import com.norbevia.mobile.common.MobileServiceProxy;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.event.IEvent;
import com.norbevia.mobile.event.IEventListener;
import com.norbevia.mobile.event.IEventManager;
import com.norbevia.mobile.model.ui.IntChoice;
import com.norbevia.mobile.model.ui.IntChoiceResponse;
import com.norbevia.mobile.request.IServerRequest;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMOptions;

public class LocationServices implements MobileServiceProxy.ServerRequestModifier, IEventListener {

	private static final Class CLASS = LocationServices.class;

    private final IClientApplication clientApplication;
    private final VMOptions options;

	/**
	 * Set only by a code 8 event; until then it is null, and refreshState and getLocation pass
	 * that null to createLocationProvider.
	 */
	private IConfiguration serverSettings;
	/**
	 * Non-null exactly while location is enabled; isEnabled and modify rely on this, so every path
	 * that stops the provider must also null it.
	 */
	private ILocationProvider locationProvider = null;
	
	public LocationServices(IClientApplication clientApplication, VMOptions options, IEventManager eventManager) {
		this.clientApplication = clientApplication;
		this.options = options;
		// Registering here is what lets onEvent receive server settings; without it serverSettings
		// stays null and a settings change never rebuilds the provider.
		eventManager.addEventListener(this);
	}

    public boolean showUseLocationUIOnOptionsPage() {
        return enabledOnServer() && ( this.clientApplication.locationServicesAreSupported() );
    }

    public IntChoiceResponse getLocationChoices( IResourceManager res ) {

        IntChoiceResponse response = new IntChoiceResponse();
        if ( showUseLocationUIOnOptionsPage() ) {
            // Option values 0, 1 and 2 map to the same index; any other value leaves selectedIndex
            // as IntChoiceResponse initialises it.
            switch(this.options.getUseLocation()) {
                case 0:
                    response.selectedIndex = 0;
                    break;
                case 1:
                    response.selectedIndex = 1;
                    break;
                case 2:
                    response.selectedIndex = 2;
                    break;
            }

            // The list order matches option values 0, 1, 2, so a selectedIndex equal to the stored
            // option points at the matching never/ask/always label.
            response.choices = new IntChoice[] {
                new IntChoice( res.loadString(CMIDs.LOCATION_NEVER), 0 ) ,
                new IntChoice( res.loadString(CMIDs.LOCATION_ASK), 1 ) ,
                new IntChoice( res.loadString(CMIDs.LOCATION_ALWAYS), 2 )
            };
        }
        else {
            // Without server and client support only a single "no" entry is offered, selected at
            // index 0, whatever option is stored.
            response.selectedIndex = 0;
            response.choices = new IntChoice[] {
                new IntChoice( res.loadString(CMIDs.LOCATION_NO), 0 )
            };
        }

        return response;
    }

    public IntChoiceResponse getGPSAlwaysOnChoices( IResourceManager res ) {

        IntChoiceResponse response = new IntChoiceResponse();
        if ( showUseLocationUIOnOptionsPage() ) {
            // Same index mapping as getLocationChoices, but read from the GPS-always-on option and
            // shown with the same never/ask/always labels.
            switch(this.options.getGPSAlwaysOn()) {
                case 0:
                    response.selectedIndex = 0;
                    break;
                case 1:
                    response.selectedIndex = 1;
                    break;
                case 2:
                    response.selectedIndex = 2;
                    break;
            }

            response.choices = new IntChoice[] {
                new IntChoice( res.loadString(CMIDs.LOCATION_NEVER), 0 ) ,
                new IntChoice( res.loadString(CMIDs.LOCATION_ASK), 1 ) ,
                new IntChoice( res.loadString(CMIDs.LOCATION_ALWAYS), 2 )
            };
        }
        else {
            response.selectedIndex = 0;
            response.choices = new IntChoice[] {
                new IntChoice( res.loadString(CMIDs.LOCATION_NO), 0 )
            };
        }

        return response;
    }

	/**
	 * Works out a goal state from the requested option and from support, then acts only on a
	 * change: a running provider that should stay enabled is kept, never recreated here. Example:
	 * useLocation 2 with no "L" in "asm" gives DISABLED, so a running provider is stopped.
	 */
	public void refreshState( int useLocation ) throws CMException {
	    final int NOT_SET = 0;
	    final int DISABLED = 1;
	    final int ENABLED = 2;

	    // NOT_SET is overwritten on every path below, so the goal always ends as DISABLED or
	    // ENABLED.
	    int goalState = NOT_SET;

		// Only 1 (ask) and 2 (always) request location; 0 and any other value disable it.
		if ( useLocation != 1 && useLocation != 2 ) {
	        goalState = DISABLED;
		}
		else {
			if ( enabledOnServer() ) {
		        if ( this.clientApplication.locationServicesAreSupported() ) {
		            // everything is fine
		            goalState = ENABLED;
		        }
		        else {
		            goalState = DISABLED;
		        }
			}
			else {
	            goalState = DISABLED;
			}
		}

		if ( isEnabled() ) {
		    // Check whether we're disabling location services.
		    if( DISABLED == goalState )
		    {
		        // stop is called before the reference is dropped, because nothing else holds the
		        // provider to stop it later.
		        locationProvider.stop();
	            locationProvider = null;
		    }
		} 
		else {
            // Check whether we're enabling location services.
		    if( ENABLED == goalState )
			{
				// If createLocationProvider returns null, isEnabled stays false and a later
				// refreshState with an enabled goal tries again.
				locationProvider = this.clientApplication.createLocationProvider( this.serverSettings );
			}
		}
	}
	
	public boolean isEnabled() {
		return locationProvider != null;
	}
	
	/**
	 * Returns null when disabled, or when the provider could not be rebuilt after a failure;
	 * throws CMException 1502 only when both attempts fail.
	 */
	public ILocationProvider.Loc getLocation() throws CMException {
		if ( locationProvider != null ) {
			try {
				// try it once; if that fails for whatever reason, 
				// stop and restart the location provider, and try once more. 
				return locationProvider.getLocation();
			}
			catch ( Throwable first_location_failure ) {
				// A failure in stop or in createLocationProvider also falls to the second catch
				// and is reported as the second error.
				try {
					locationProvider.stop();
					locationProvider = this.clientApplication.createLocationProvider(serverSettings);
					// A null here also leaves locationProvider null, so location counts as
					// disabled until refreshState or a code 8 event creates a provider.
					if ( locationProvider == null ) {
						// the reset failed.  We can't get a location.
						return null;
					}
					return locationProvider.getLocation();
				}
				catch ( Throwable second_location_failure ) {
					String msg = "unable to obtain location: first error '" + first_location_failure.toString() + "', second error '" + second_location_failure.toString() + "'";
					VM.log(CLASS, 3, msg);
					// The first failure is kept as the cause; the second appears only in the
					// message and in the level 3 log entry.
					throw new CMException(1502, msg, first_location_failure);
				}
			}
		}
		return null;
	}
	
    /**
     * Adds a location-available "true" argument only while a provider exists and the option is 1
     * or 2. It does so only if the request has neither a location-available nor a longitude
     * argument, and an empty value counts as absent. Example: a request with longitude already set
     * is left unchanged.
     */
    public void modify( IServerRequest request ) throws CMException {
		if ( locationProvider != null ) {
			int useLocation = this.options.getUseLocation();
			if ( useLocation == 1 ||
			     useLocation == 2 
			) {
				// set the location available parameter, but only if the session
				// did not already set either the location available or the lon and lat. 
				String arg = request.getArgument(CMUrlConstants.PARAM_LOCATION_AVAILABLE[0]);
				if ( arg == null || arg.length() == 0 ) {
					arg = request.getArgument(CMUrlConstants.PARAM_LOCATION_LONGITUDE[0]);
					if ( arg == null || arg.length() == 0 ) {
						request.setArgument(CMUrlConstants.PARAM_LOCATION_AVAILABLE[0], "true");
					}
				}
			}
		}
	}
    
	/**
	 * Only code 8 is handled; its argument must be an IConfiguration or the cast throws
	 * ClassCastException.
	 */
	public void onEvent(IEvent event) {
		switch(event.getCode()) {
		case 8:
			serverSettings = (IConfiguration)event.getArgument();
			// Stopping first forces refreshState to create a fresh provider with the new settings,
			// since refreshState leaves an already enabled provider alone.
			if ( locationProvider != null ) {
				locationProvider.stop();
				locationProvider = null;
			}
			try {
				refreshState(options.getUseLocation());
			} 
			catch ( CMException e ) {
				// The failure is logged at level 3 rather than thrown, because onEvent declares no
				// checked exception.
				VM.log(CLASS, 3, e);
			}
		}
	}
	
	/**
	 * True only when the session cookie property "asm" exists and contains an uppercase "L"; a
	 * missing property counts as not allowed.
	 */
	private boolean enabledOnServer() {
		String asm = options.getSessionCookieProperty("asm");
		return asm != null && asm.indexOf("L") != -1;
	}

}
