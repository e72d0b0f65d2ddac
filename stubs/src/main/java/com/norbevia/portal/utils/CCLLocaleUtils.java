// Stand-in for the BI portal framework's locale helpers: the product's user-interface languages.
package com.norbevia.portal.utils;

public class CCLLocaleUtils {
    /** Languages the product's user interface is offered in (the device clients offer the same list). */
    private static final String[] PRODUCT_LOCALES = { "en", "cs", "da", "de", "es", "fi", "fr", "hu", "it", "ja", "ko", "nl", "no", "pl",
            "pt", "ro", "ru", "sk", "sv", "th", "tr", "zh-cn", "zh-tw" };

    public static String[] getProductLocalesAsStrings() {
        return PRODUCT_LOCALES.clone();
    }
}
