/*
 * Turns latitude and longitude into UTM-style easting and northing with a series expansion and
 * stores the results under configured column names. The constructor reads column pairs and an
 * optional multiplier and offset for each axis from the x_transform and y_transform elements of a
 * dom4j document. reverseGeocode then applies them on every call.
 */
package com.norbevia.mobile.location;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.XPath;

public class UtmReverseGeocoder implements IReverseGeocoder {

    private final String[] x_columns;
    private final String[] y_columns;

    /**
     * The defaults of 1.0 and 0.0 leave a coordinate unchanged when no transform element or
     * attribute is given.
     */
    private double x_multiplier = 1.0;
    private double x_offset = 0.0;

    private double y_multiplier = 1.0;
    private double y_offset = 0.0;

    public UtmReverseGeocoder( Document doc, Element root ) {

        ArrayList xs = new ArrayList();
        ArrayList ys = new ArrayList();

        // <columns x="..." y="..." />
        XPath xp = doc.createXPath("columns");
        // The XPath is relative to root, and a columns element lacking x or y is skipped, so both
        // arrays stay the same length.
        List columns = xp.selectNodes(root);

        Iterator it = columns.iterator();
        while (it.hasNext()) {
            Element colEl = (Element)it.next();
            Attribute xAttr = colEl.attribute("x");
            Attribute yAttr = colEl.attribute("y");
            if (xAttr != null && yAttr != null) {
                xs.add(xAttr.getText());
                ys.add(yAttr.getText());
            }
        }

        // Convert to string[]
        x_columns = new String[xs.size()];
        y_columns = new String[ys.size()];
        xs.toArray(x_columns);
        ys.toArray(y_columns);


        // <x_transform>...</x_transform>
        xp = doc.createXPath("x_transform");
        // Each attribute is optional and parsed with Double.parseDouble, so non-numeric text
        // throws NumberFormatException out of the constructor.
        Element e = (Element)xp.selectSingleNode(root);
        if (e != null) {
            Attribute a = e.attribute("multiplier");
            if (a != null)
                x_multiplier = Double.parseDouble(a.getText());

            a = e.attribute("offset");
            if (a != null)
                x_offset = Double.parseDouble(a.getText());
        }

        // <y_transform>...</y_transform>
        xp = doc.createXPath("y_transform");
        e = (Element)xp.selectSingleNode(root);
        if (e != null) {
            Attribute a = e.attribute("multiplier");
            if (a != null)
                y_multiplier = Double.parseDouble(a.getText());

            a = e.attribute("offset");
            if (a != null)
                y_offset = Double.parseDouble(a.getText());
        }
    }

    /**
     * Casts toward zero, so INT(29.9) is 29 and INT(-0.5) is 0; it is used only for the zone
     * number.
     */
    private int INT(double d) {
        return (int)d;
    }

	/* Converts latitude/longitude to UTM easting and northing,
	    then applies the configured multiplier and offset.
	*/
	public Hashtable reverseGeocode( double latitude, double longitude ) {
		double B2 = latitude;
		double C2 = longitude;
		double Y2 = 6378137;
		double Z2 = 6356752.314;
		double AK2 = (Y2 - Z2) / (Y2 + Z2);
		double AO2 = Y2 * (1 - AK2 + 5 * AK2 * AK2 / 4.03 * (1 - AK2) + 81 * AK2 * AK2 * AK2 * AK2 / 64.03 * (1 - AK2));
		double P2 = B2 * 3.1415926535897932384626 / 180.0;
		double AQ2 = 15 * Y2 * AK2 * AK2 / 16.0 * (1 - AK2 + 3 * AK2 * AK2 / 4.0 * (1 - AK2));
		double AP2 = 3 * Y2 * AK2 / 2.0 * (1 - AK2 - 7 * AK2 * AK2 / 8.0 * (1 - AK2 ) + 55 * AK2 * AK2 * AK2 * AK2 / 64.0);
		double AR2 = 35 * Y2 * AK2 * AK2 * AK2 / 48.0 * (1 - AK2 + 11 * AK2 * AK2 / 16.0);
		double AS2 = 315 * Y2 * AK2 * AK2 * AK2 * AK2 / 51.0 * (1 - AK2 );
		double AN2 = AO2 * P2 - AP2 * Math.sin(2 * P2) + AQ2 * Math.sin(4 * P2) - AR2 * Math.sin(6 * P2) + AS2 * Math.sin(8 * P2);
		double AH2 = 0.9996;
		double AW2 = AN2 * AH2;
		double AI2 = Math.sqrt(1 - Z2 / Y2 * (Z2 / Y2));
		double temp = AI2 * Math.sin(P2);
		double AM2 = Y2 / Math.sqrt(1 - temp * temp);
		double AV2 = 0.0000048481368110953599358991410235795;
		double AX2 = AM2 * Math.sin(P2) * Math.cos(P2) * AV2 * AV2 * AH2 * 100000000 / 2.0;
		// Zone from longitude: for C2 = 10, INT(10 / 6) + 31 gives 32; for C2 = -0.5, INT(179.5 /
		// 6) + 1 gives 30.
		double H2;
		if ( C2 < 0.0 )
		    H2 = INT((180 + C2) / 6.0) + 1;
		else
		    H2 = INT(C2 / 6.0) + 31.0;
		// Central meridian of the zone: zone 32 gives 6 * 32 - 183 = 9, so a longitude of 10
		// yields AT2 = 1 degree.
		double J2 = 6 * H2 - 183.0;
		double AT2 = C2 - J2;
		// Degrees become arcseconds divided by 10000, so 1 degree gives 0.36. The large factors in
		// AX2, AY2, AZ2 and BA2 are 10000 raised to the power AU2 has in their term, which undoes
		// that division.
		double AU2 = AT2 * 3600.0 / 10000.0;
		double AJ2 = AI2 * AI2 / (1.0 - AI2 * AI2);
		double AY2 = AV2 * AV2 * AV2 * AV2 * AM2 * Math.sin(P2) * Math.cos(P2) * Math.cos(P2) * Math.cos(P2) / 24.0 * 
		    ( 5.0 - Math.tan(P2) * Math.tan(P2) + 9.0 * AJ2 * Math.cos(P2) * Math.cos(P2) + 4 * AJ2 * AJ2 * Math.cos(P2) * Math.cos(P2) * Math.cos(P2) * Math.cos(P2))
		     * AH2 * 10000000000000000.0;
		double V2 = AW2 + AX2 * AU2 * AU2 + AY2 * AU2 * AU2 * AU2 * AU2;
		double K2;
		// Any latitude not above zero, including exactly 0.0, gets 10000000 added to the northing.
		if ( B2 > 0.0 )
		    K2 = V2; 
		else 
		    K2 = 10000000 + V2;
		double AZ2 = AM2 * Math.cos(P2) * AV2 * AH2 * 10000.0;
		double BA2 = AV2 * Math.cos(P2) * 	(AV2 * Math.cos(P2)) * (AV2 * Math.cos(P2)) * (AM2 / 6.0) * (1.0 - Math.tan(P2) * Math.tan(P2) + AJ2 * Math.cos(P2) * Math.cos(P2)) * AH2 * 1000000000000.0;
		// On the central meridian AU2 is 0, both terms vanish and the easting is exactly 500000.0.
		double L2 = 500000.0 + ( AZ2 * AU2 + BA2 * AU2 * AU2 * AU2 );

		// The multiplier is applied before the offset, so x_multiplier 0.001 with x_offset 0 turns
		// 500000.0 into 500.0.
		double utm_east = L2 * x_multiplier + x_offset;
		double utm_north = K2 * y_multiplier + y_offset;

		Hashtable ret = new Hashtable();
        for ( int i = 0 ; i < x_columns.length ; i++ ) {
            // Values are stored as Double without truncation, unlike the strings
            // ProjectionReverseGeocoder stores. Each column pair gets the same easting and
            // northing.
            ret.put(x_columns[i], new Double(utm_east));
            ret.put(y_columns[i], new Double(utm_north));
        }

		return ret;
	}
}
