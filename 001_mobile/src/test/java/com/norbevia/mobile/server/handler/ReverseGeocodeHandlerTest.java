package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.ReportRunClient;

import org.junit.jupiter.api.Test;

/**
 * J35: the place of a location (mob_lat, mob_lon, mob_acc) from the geocoder's data files in
 * configuration/location: the city, region and country of the nearest listed place.
 */
class ReverseGeocodeHandlerTest
{
    @Test
    void locationIsNamedByTheNearestPlace() throws Exception
    {
        // The expected names depend on the place files in configuration/location. Both coordinates
        // must stay nearest to those listed places.
        String xml = ReportRunClient.get("?mob_op=reverseGeocode&mob_nac=1&mob_lat=43.70&mob_lon=-79.40&mob_acc=50");
        assertTrue(xml.contains("<location>") && xml.contains("<city>Toronto</city>") && xml.contains("<region>Ontario</region>")
                && xml.contains("<country>Canada</country>"), xml);

        String json = ReportRunClient.get("?mob_op=reverseGeocode&mob_nac=1&mob_lat=48.85&mob_lon=2.35&mob_acc=50&mob_fmt=json");
        assertTrue(json.startsWith("{\"location\":{") && json.contains("\"city\":\"Paris\""), json);
    }

    @Test
    void locationWithoutAccuracyIsRefused() throws Exception
    {
        // Only mob_acc is left out of an otherwise valid request, so 1502 comes from the missing
        // accuracy.
        String reply = ReportRunClient.get("?mob_op=reverseGeocode&mob_nac=1&mob_lat=43.70&mob_lon=-79.40");
        assertTrue(reply.contains("<code>1502</code>"), reply);
    }
}
