package com.norbevia.mobile.common;

/**
 * Static class for dealing with locales.  
 */
public class LocaleHelper
{
    /**
     * Used to highlight different possible locale matching options, when comparing two locales.
     */
    public static enum LocaleMatch {
        /** Locale did not match at all. */
        NONE, 
        /** Locale matched the same language/culture. */
        LANG, 
        /** Locale was the exact same thing. */
        EXACT}

    /**
     * Very simple parsing method that takes the language out of the input locale string.
     * @param locale The locale input string.
     * @return A string containing the language portion of the locale.
     */
    public static String parseLanguage(String locale)
    {
        if (locale != null) {
            String language = "";
            int pos = locale.indexOf('-');

            if (pos != -1) {
                language = locale.substring(0, pos);
                // This value is never read; only the language is returned.
                locale = locale.substring(pos + 1);
            } 
            else {
                language = locale;
            }

            return language;			
        }
        return "";
    }

    /**
     * Compares two locales to see if they are using the same language.  Note that this does not compare the culture as well.
     * @param locale1 First locale.
     * @param locale2 Second locale.
     * @return true if the two locales use the same language, ignoring case.
     */
    public static boolean compareLocaleLanguage(String locale1, String locale2)
    {
        // A null on either side is treated as no match rather than an error.
        if (locale1 == null || locale2 == null) {
            return false;
        }

        String lang1 = LocaleHelper.parseLanguage(locale1);
        String lang2 = LocaleHelper.parseLanguage(locale2);
        return lang1.equalsIgnoreCase(lang2);
    }

    /**
     * Compares two locales to find out whether or not they match up.
     * @param locale1 First locale string.
     * @param locale2 Second locale string.
     * @return LocaleMatch specifying the matching details of the two locales.
     */
    public static LocaleMatch compareLocale(String locale1, String locale2)
    {
        // Case-sensitive exact match first, so "en-US" versus "en-us" gives only LANG. A null
        // locale1 throws.
        if (locale1.equals(locale2)) {
            return LocaleMatch.EXACT;
        }
        else if (compareLocaleLanguage(locale1, locale2)) {
            return LocaleMatch.LANG;
        }
        return LocaleMatch.NONE;
    }
}
