// Stand-in for the BI portal framework's fragment markup bean: one piece of HTML markup of a fragment.
package com.norbevia.portal.schemas.fragments;

public class Markup {
    private String markupString;

    public void setMarkupString(String markupString) {
        this.markupString = markupString;
    }

    public String getMarkupString() {
        return markupString;
    }
}
