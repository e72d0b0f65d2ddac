/*
 * Holds a database schema version as an int major, an int minor and a subminor string that is
 * never null. It parses the version from the dd-ddd text form with an optional trailing letter and
 * formats it back to that form. It also orders versions. compareTo ranks by major, then minor,
 * then subminor, and a receiver whose subminor is NEW sorts before any version with the same major
 * and minor. equals compares all three fields exactly.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMStringHelper;

/**
 * A schema version identifies a specific changes/contents of the database. Its text form is
 * \d\d-\d\d\d, optionally followed by a single letter (the subminor part). The major and minor
 * fields are compared as integers, the subminor part as a string.
 */
public class SchemaVersion {

    private int    major;
    private int    minor;
    private String subminor;

    public SchemaVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
        // Using an empty string instead of null lets equals and compareTo call subminor methods
        // without a null check.
        this.subminor = "";
    }

    public SchemaVersion(int major, int minor, String subminor) {
        this.major = major;
        this.minor = minor;
        // A null subminor is stored as "", so new SchemaVersion(1, 2, null) equals new
        // SchemaVersion(1, 2).
        if (subminor == null)
            this.subminor = "";
        else
            this.subminor = subminor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getSubminor() {
        return subminor;
    }

    public int compareTo(Object rhs) {
        if (rhs instanceof SchemaVersion) {
            SchemaVersion rhsSV = (SchemaVersion) rhs;
            if (major < rhsSV.major)
                return -1;
            if (major == rhsSV.major) {
                if (minor < rhsSV.minor) {
                    return -1;
                }
                if (minor == rhsSV.minor) {
                    // This branch returns -1 whenever the receiver is NEW, even when rhs is also
                    // NEW. In that case compareTo gives -1 while equals gives true.
                    if (subminor.equals(SchemaVersion.NEW)) {
                        return -1;
                    } else if (subminor.compareTo(rhsSV.subminor) < 0) {
                        return -1;
                    } else if (subminor.compareTo(rhsSV.subminor) == 0) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    return 1;
                }
            } else {
                return 1;
            }
        } else {
            return -1; // a non-schema versions is always considered less than...
        }
    }

    public boolean equals(Object rhs) {
        if (rhs instanceof SchemaVersion) {
            SchemaVersion rhsSV = (SchemaVersion) rhs;
            return (major == rhsSV.major && minor == rhsSV.minor && subminor.equals(rhsSV.subminor));
        } else {
            return false;
        }
    }

    public String toString() {
        // The 'x' slots are overwritten by the two calls below and the dash at index 2 stays. The
        // calls use offset 0 with width 2 for major and offset 3 with width 3 for minor. The
        // subminor is then appended after the six characters.
        char[] rep = new char[] {
            'x', 'x', '-', 'x', 'x', 'x'
        };
        CMStringHelper.formatZeroPadNumber(major, rep, 0, 2);
        CMStringHelper.formatZeroPadNumber(minor, rep, 3, 3);
        return new String(rep) + subminor;
    }

    /**
     * parse never produces this value, because its subminor is a single letter. A NEW version can
     * only come from the three-argument constructor.
     */
    public static final String NEW = "NEW";

    /**
     * Accepts only input of length 6 or 7 that matches the pattern. Null, any other length, or a
     * pattern mismatch returns null rather than throwing, so callers must check for null.
     */
    public static SchemaVersion parse(String rep) {
        // must be '\d\d-\d\d\d', optionally followed by one letter
        if (rep != null && rep.length() == 6) {
            if (Character.isDigit(rep.charAt(0)) && Character.isDigit(rep.charAt(1))
                    && rep.charAt(2) == '-' && Character.isDigit(rep.charAt(3))
                    && Character.isDigit(rep.charAt(4)) && Character.isDigit(rep.charAt(5))) {
                // Each digit character minus '0' gives its value. For example, "12-345" gives
                // major 1*10+2=12 and minor 3*100+4*10+5=345.
                int major = (rep.charAt(0) - '0') * 10 + (rep.charAt(1) - '0');
                int minor = (rep.charAt(3) - '0') * 100 + (rep.charAt(4) - '0') * 10
                        + (rep.charAt(5) - '0');
                return new SchemaVersion(major, minor);
            }
        } else if (rep != null && rep.length() == 7) {
            if (Character.isDigit(rep.charAt(0)) && Character.isDigit(rep.charAt(1))
                    && rep.charAt(2) == '-' && Character.isDigit(rep.charAt(3))
                    && Character.isDigit(rep.charAt(4)) && Character.isDigit(rep.charAt(5))
                    && Character.isLetter(rep.charAt(6))) {
                int major = (rep.charAt(0) - '0') * 10 + (rep.charAt(1) - '0');
                int minor = (rep.charAt(3) - '0') * 100 + (rep.charAt(4) - '0') * 10
                        + (rep.charAt(5) - '0');
                // The seventh character is kept as a one-character string with its case unchanged.
                // "01-002a" becomes major 1, minor 2, subminor "a".
                String subminor = rep.charAt(6) + "";

                return new SchemaVersion(major, minor, subminor);
            }
        }

        // doesn't look like a schema version...
        return null;
    }
}
