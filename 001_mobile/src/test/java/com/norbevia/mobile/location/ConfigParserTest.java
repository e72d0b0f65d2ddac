/*
 * Builds reverse geocoders with ConfigParser, either from the shipped location folder or from a
 * location.xml written into a per-test temporary folder. The tests cover named places, UTM and
 * projection grid positions, a null result from the noop provider, and a parse error for an
 * unknown provider element.
 */
package com.norbevia.mobile.location;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norbevia.mobile.common.CMException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J61: the reverse geocoder that ConfigParser builds from a location configuration, first from
 * the shipped home/configuration/location, then from configurations of the other providers.
 */
class ConfigParserTest
{
    @TempDir
    Path folder;

    /**
     * Wraps the provider elements in a location root, writes them to location.xml in the test's
     * temporary folder, then parses by folder and file name.
     */
    private IReverseGeocoder parse(String location) throws Exception
    {
        Files.writeString(folder.resolve("location.xml"), "<location>" + location + "</location>");
        return ConfigParser.parse(folder.toString(), "location.xml");
    }

    @Test
    void theShippedPlacesNameTheNearestCity() throws Exception
    {
        // The path is relative, so it is resolved from the test's working directory.
        IReverseGeocoder geocoder = ConfigParser.parse("home/configuration/location", "location.xml");
        // Map.equals compares entries with the returned Hashtable, so the result must hold exactly
        // these three keys.
        assertEquals(Map.of("city", "Ottawa", "region", "Ontario", "country", "Canada"), geocoder.reverseGeocode(45.35, -75.9));
        assertEquals("London", geocoder.reverseGeocode(51.3, 0.2).get("city"));
    }

    @Test
    void theUtmSeriesAndTheUtmProjectionGiveTheSameGridPosition() throws Exception
    {
        IReverseGeocoder geocoder = parse("<utm active='true'><columns x='east' y='north'/></utm>"
                + "<projection active='true'><columns x='x' y='y'/><proj4>+proj=utm +zone=18 +ellps=WGS84</proj4></projection>");
        Hashtable<?, ?> ottawa = geocoder.reverseGeocode(45.4215, -75.6972);
        // The projection supplies x and y as strings, while the UTM series supplies east and north
        // as doubles; each pair may differ by at most 2.0.
        assertEquals(Integer.parseInt((String) ottawa.get("x")), (Double) ottawa.get("east"), 2.0);
        assertEquals(Integer.parseInt((String) ottawa.get("y")), (Double) ottawa.get("north"), 2.0);
    }

    @Test
    void theNoopProviderNamesNothing() throws Exception
    {
        // With noop active and the file provider inactive, the result is null rather than an empty
        // table.
        assertNull(parse("<noop active='true'/><file active='false' filename='none.txt'/>").reverseGeocode(45.4, -75.7));
    }

    @Test
    void anUnknownProviderIsRefused()
    {
        // The unknown gazetteer element fails the parse itself with CMException code 1503, before
        // any lookup is made.
        assertEquals(1503, assertThrows(CMException.class, () -> parse("<gazetteer active='true'/>")).getErrorCode());
    }
}
