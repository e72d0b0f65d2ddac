// Stand-in for the BI portal framework's stage context: what a stage gets for one fragment request.
package com.norbevia.portal.fragment.producer.stage;

import com.norbevia.portal.fragment.producer.helpers.Preferences;
import com.norbevia.portal.fragment.producer.helpers.XMLParameters;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.XMLString;

public class StageContext {
    private final StageEnvironment env;
    private final Preferences preferences;
    private final Parameters requestParameters;
    private final XMLParameters interactionParams;
    private final XMLString busHeader;
    private final Fragment fragment;

    public StageContext(StageEnvironment env, Preferences preferences, Parameters requestParameters, XMLParameters interactionParams,
            XMLString busHeader, Fragment fragment) {
        this.env = env;
        this.preferences = preferences;
        this.requestParameters = requestParameters;
        this.interactionParams = interactionParams;
        this.busHeader = busHeader;
        this.fragment = fragment;
    }

    public StageEnvironment getEnv() {
        return env;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public Parameters getRequestParameters() {
        return requestParameters;
    }

    public XMLParameters getInteractionParams() {
        return interactionParams;
    }

    /** The request's bus header (the user's passport), as XML text. */
    public XMLString getBusHeader() {
        return busHeader;
    }

    /** The fragment the stage adds its markup to. */
    public Fragment getFragment() {
        return fragment;
    }
}
