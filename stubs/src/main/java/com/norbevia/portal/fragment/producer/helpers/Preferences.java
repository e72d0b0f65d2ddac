// Stand-in for the BI portal framework's fragment preferences: the user's preferences for one fragment request.
package com.norbevia.portal.fragment.producer.helpers;

public class Preferences {
    private final String productLocale;

    public Preferences(String productLocale) {
        this.productLocale = productLocale;
    }

    /** The user's product language, e.g. "en". */
    public String getProductLocale() {
        return productLocale;
    }
}
