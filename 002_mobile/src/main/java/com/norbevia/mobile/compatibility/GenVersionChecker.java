/*
 * Fills the inherited checker with a fixed table of server version ranges, each followed by the
 * client rules that apply to it. Call order matters: each addCompatibleClient or
 * addInCompatibleClient call attaches to the server added just before it. Servers are later
 * searched in the order they were added, so the first matching range decides the result.
 */
package com.norbevia.mobile.compatibility;

public class GenVersionChecker extends VersionChecker {
    // Set the server version ranges here as well as the compatible/incompatible clients for each of them.
    public GenVersionChecker () {
        populate ();
    }

    private void populate () {
        String minApolloVersionPlatformMobile = "11.2";
        String minServerVersionAndroid = "11.0.0.1.0";
        String minServerVersionIOS = "11.0.0.1.0";
        String minServerVersionRIM = "10.2";
        String minApolloSupportEnabled = "10.1.1";
        String msgIDNobile10_1Support =  "MSG_IPAD_SUPPORTED_IN_10_1";
        String minApolloSupportBasic = "10.1";
        String minApolloVersionBasicMobile = "10.1";
        String minApolloVersionBISAEnabledMobile = "8.4";
        String minApolloVersionBISABasicMobile = "8.4.1";

        addServer (minApolloSupportEnabled, minApolloVersionPlatformMobile);
        addCompatibleClient ("ANDROID", minServerVersionAndroid, minApolloVersionPlatformMobile, "");
        addCompatibleClient ("IOS", minServerVersionIOS, minApolloVersionPlatformMobile, "");
        addCompatibleClient ("RIM", minServerVersionRIM, minServerVersionRIM, "");
        addServer (minApolloSupportBasic, minApolloVersionBasicMobile);
        // Empty bounds make a full range, so every iOS client on a server matching this range is
        // reported incompatible with the given message ID.
        addInCompatibleClient ("IOS", "", "", msgIDNobile10_1Support);
        addCompatibleClient ("RIM", minServerVersionRIM, minServerVersionRIM,"");
        addServer (minApolloVersionBISAEnabledMobile, minApolloVersionBISABasicMobile);
        addInCompatibleClient ("IOS", "", "", msgIDNobile10_1Support);
    }
}
