package com.norbevia.mobile.compatibility;

import com.norbevia.mobile.common.CMStringHelper;

public class VersionRange {
    /**
     * Each dot-separated segment is left-padded with zeros to this width so that plain string
     * comparison orders versions numerically.
     */
    private static  final int MAX_SEGMENT_WIDTH = 4; // Assumes our version data is 4 digits or less
                                                                       // Might need to redo if we need more digits.
                                                                       // xx.xx.xx.xx
    private String lowRange;
    private String highRange;
    private boolean fullRange;

    // If an empty string is passed, we assume it means the full range and this will be handled on inRange
    public VersionRange (String versionLow, String versionHigh) {
        // Only the case where both bounds are empty means "all versions"; a single empty bound
        // normalizes to "" and compares as the lowest value.
        if (versionLow.length () == 0  && versionHigh.length() == 0) {    // Full range
            fullRange = true;
        } else {
            fullRange = false;
        }
        lowRange = normalizeVersion (versionLow);
        highRange = normalizeVersion (versionHigh);
    }

    protected boolean inRange (String version) {
        if (version != null) {
            if (fullRange) {
                return true;
            }
            String normalizedVersion = normalizeVersion (version);  // Get the normalized version string
            // This is a lexicographic comparison of padded strings. Versions with fewer segments
            // compare lower: "10.1" gives "00100001", which sorts before "001000010001"
            // ("10.1.1"). A version that starts with all segments of the upper bound is within
            // it, so "11.2.0.1" is within "11.2".
            if (lowRange.compareTo (normalizedVersion) <= 0 && (highRange.compareTo (normalizedVersion) >= 0 || (highRange.length () > 0 && normalizedVersion.startsWith (highRange)))) {
                return true;
            }
        }
        return false;

    }

    private String normalizeVersion (String version) {
        String[] splitVersion = CMStringHelper.split (version, ('.'), false);    // Split out the parts of the version
        StringBuffer sb = new StringBuffer();     // Place to build the string

        for (int i = 0; i < splitVersion.length; i++) {
            // A segment longer than four characters gets no padding, which breaks the ordering.
            for (int j = splitVersion[i].length(); j < MAX_SEGMENT_WIDTH; j++) {
               sb.append ('0');
            }
            sb.append (splitVersion[i]);
        }

        return sb.toString();
    }

}
