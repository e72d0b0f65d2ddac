/*
 * Turns the request's location into place fields using the reverse geocoder given to the
 * constructor. Each returned key and value becomes an element inside a location element, sent as
 * XML, or as JSON when the format parameter is json. As a status provider, it reports the static
 * overriddenLocation when one is set.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.location.IReverseGeocoder;
import com.norbevia.mobile.location.Location;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.status.IStatusProvider;
import com.norbevia.mobile.vm.VM;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class ReverseGeocodeHandler implements IHandler, IStatusProvider
{
    private static Class CLASS = ReverseGeocodeHandler.class;

    /**
     * Public, static and mutable, so it is shared by all instances; this class only reads it, in
     * getStatus.
     */
    public static Location overriddenLocation = null;

    private final IReverseGeocoder reverseGeocoder;
    
    public  ReverseGeocodeHandler(IReverseGeocoder reverseGeocoder)
    {
        this.reverseGeocoder = reverseGeocoder;
    }

    public String getName()
    {
        return "reverse geocode";
    }

    public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws Exception
    {
        String fmt = request.getStringParameter(CMUrlConstants.PARAM_FORMAT, null);

        Location l = request.getLocation();

        // A request with no location fails with error 1502 before the geocoder is called.
        if (l == null)
        {
            VM.log(CLASS, 0, "no location specified");
            throw new CMException(1502, "no location given");
        }

        Hashtable result = reverseGeocoder.reverseGeocode(l.latitude, l.longitude);

        StringBuffer xml = new StringBuffer();
        xml.append("<location>");

        Iterator it = result.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry) it.next();
            // Keys become element names and values become text, both written without encodeXml;
            // element order follows Hashtable iteration, not the order the entries were added.
            xml.append("<" + e.getKey() + ">" + e.getValue() + "</" + e.getKey() + ">");
        }

        xml.append("</location>");

        // Only the exact lowercase value "json" selects JSON; anything else, including a missing
        // format, gives XML.
        if (fmt != null && fmt.equals("json"))
            return SCResponse.xml2json(xml.toString(), true);
        else
            return SCResponse.fromXml(xml.toString());
    }

    public String getStatus()
    {
        // An empty string means there is no override to report.
        if (overriddenLocation == null)
            return "";
        return "<location-override>" + overriddenLocation.toString() + "</location-override>";
    }
}
