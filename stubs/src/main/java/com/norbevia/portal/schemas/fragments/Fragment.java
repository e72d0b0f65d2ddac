// Stand-in for the BI portal framework's fragment bean: the markup a fragment request produced, in order.
package com.norbevia.portal.schemas.fragments;

import java.util.ArrayList;
import java.util.List;

public class Fragment {
    private final List<Markup> markups = new ArrayList<Markup>();

    public void addMarkup(Markup markup) {
        markups.add(markup);
    }

    public List<Markup> getMarkups() {
        return markups;
    }
}
