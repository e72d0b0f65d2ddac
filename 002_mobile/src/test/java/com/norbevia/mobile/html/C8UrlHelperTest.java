package com.norbevia.mobile.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The up-levels of a resource path in a report's HTML output, taken out before the resource is
 * stored.
 */
class C8UrlHelperTest
{
    @Test
    void eachUpLevelRemovesTheNearestKeptSegment()
    {
        boolean[] upLevelAtStart = { false };
        assertEquals("skins/x.css", C8UrlHelper.removeUpLevels("a/b/../../skins/x.css", upLevelAtStart));
        assertEquals("b/x.css", C8UrlHelper.removeUpLevels("../a/../b/x.css", upLevelAtStart));
        assertTrue(upLevelAtStart[0]);
    }
}
