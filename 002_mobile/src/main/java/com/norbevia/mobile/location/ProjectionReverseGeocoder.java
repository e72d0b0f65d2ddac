/*
 * Reverse-geocodes by running latitude and longitude through a map projection configured from the
 * proj4 element of a dom4j document, then stores the projected x and y under configured column
 * names. The constructor reads the column pairs and builds the projection once, and reverseGeocode
 * reuses both on each call.
 */
package com.norbevia.mobile.location;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.XPath;

public class ProjectionReverseGeocoder implements IReverseGeocoder {

    private final String[] x_columns;
    private final String[] y_columns;
    private final Projection projection;

    public ProjectionReverseGeocoder(Document doc, Element root)
    throws CMException
    {
        ArrayList xs = new ArrayList();
        ArrayList ys = new ArrayList();

        // <columns x="..." y="..." />
        XPath xp = doc.createXPath("columns");
        // The XPath is relative, so only "columns" children of root match. An element missing x or
        // y is skipped, which keeps both lists the same length so that index i pairs them.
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

        // <proj4>...</proj4>
        // configures the projection
        xp = doc.createXPath("proj4");
        // Only the first proj4 child is used; if it is absent, CMException 1503 is thrown and no
        // geocoder is built.
        Element e = (Element)xp.selectSingleNode(root);
        if (e == null)
            throw new CMException(1503, "required element 'proj4' is missing");

        // The proj4 text is split on spaces into the separate arguments handed to
        // ProjectionFactory.
        String[] args = CMStringHelper.split(e.getText(), ' ', true);
        projection = ProjectionFactory.fromPROJ4Specification(args);
    }

    public Hashtable reverseGeocode( double latitude, double longitude ) {
        // x is longitude and y is latitude; swapping them would project a different point.
        Point2D.Double src = new Point2D.Double( longitude, latitude );
        Point2D.Double dst = new Point2D.Double();
        projection.transform( src, dst );

        Hashtable ret = new Hashtable();
        for (int i = 0; i < x_columns.length; i++) {
            // Coordinates are truncated toward zero, so 512345.9 becomes "512345". Every
            // configured column gets the same value, and with no columns the table is empty.
            ret.put(x_columns[i], Integer.toString( (int)dst.x));
            ret.put(y_columns[i], Integer.toString( (int)dst.y));
        }
        return ret;
    }
    
}
