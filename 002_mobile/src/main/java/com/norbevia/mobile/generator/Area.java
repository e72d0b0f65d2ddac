package com.norbevia.mobile.generator;

import com.norbevia.mobile.drill.DrillContext;

import java.util.Iterator;
import java.util.Vector;

/**
 * Area is used to define the clickable area specification for elements that have
 * clickable areas in the API (i.e: graphs can have clickable areas). For example,
 * every element in a column chart or pie chart has an associated Area object that
 * is stored inside its Element object. It is up to the UI (browser specific or
 * default implementation) to use this information to be able to detect if a click
 * event comes from a chart element or from the empty area of the chart.
 *
 * Areas are defined by a polygon shape and it is not necessary a rectangle shape.
 * The vertices list is stored in the poly field and every vertex is a pair of integers
 * (x and y). The fields left and top describe the location of this area relative to
 * its parent Element.
 */

public class Area implements Comparable {
    /**
     * This value indicates the area represents a traditional chart element.
     */
    public static final int AREATYPE_CHARTELEMENT = 1;
    /**
     * This value indicates the area represents a Legend Label.
     */
    public static final int AREATYPE_LEGENDLABEL = 2;
    /**
     * This value indicates the area represents an Ordinal Axis Label.
     */
    public static final int AREATYPE_ORDINALAXISLABEL = 3;
    /**
     * This value indicates that the area does not fall into any known type (i.e. other).
     */
    public static final int AREATYPE_OTHER = 0;
    
    public String label;
    public int drillTargetFingerprint;
    /**
     * Vertex pairs laid out as x, y, x, y; the shared array is not copied by clone.
     */
    public int[] poly;
    public double centroidX;
    public double centroidY;
    public double area;
    public int left;
    public int top;
    public Vector drillTargets;
    public IDrillUpDownContext drillCtx = new DrillUpDownContext();
    public int type = AREATYPE_OTHER;
    public String[] ctx;

    /**
     * Compares two Areas by comparing their labels
     * @param o The other area to be compared
     * @return 0 if this Area's label is equal to the other's
     */
    public int compareTo(Object o) {
        // Throws if either label is null or if the other object is not an Area.
        return label.compareTo(((Area) o).label);
    }

    /**
     * Adds a drill target to the internal collection
     * @param aDrillTarget The drill target to be added
     */
    public void addDrillTarget(DrillContext aDrillTarget) {
        if (drillTargets == null) {
            // Created lazily with room for one, so an area without drill targets keeps a null
            // vector.
            drillTargets = new Vector(1);
        }
        drillTargets.add(aDrillTarget);
    }
    
    /**
     * Creates a clone of this Area
     * @return A copy of this Area
     */
    public Area clone() {
        Area clone = new Area();
        // Throws if the label is null.
        clone.label = new String(label);
        clone.drillTargetFingerprint = drillTargetFingerprint;
        // The poly array, drill context and ctx array are shared with the clone, so changing them
        // in place affects both areas.
        clone.poly = poly;
        clone.centroidX = centroidX;
        clone.centroidY = centroidY;
        clone.area = area;
        clone.left = left;
        clone.top = top;
        clone.drillTargets = cloneDrillTargets();
        clone.drillCtx = drillCtx;
        clone.type = type;
        clone.ctx = ctx;
        return clone;
    }

    /**
     * A new vector holding the same DrillContext objects; the targets themselves are shared.
     */
    private Vector cloneDrillTargets() {
        if (drillTargets == null) {
            return null;
        }
        Vector clone = new Vector(drillTargets.size());
        for (Iterator i = drillTargets.iterator(); i.hasNext(); ) {
            clone.add((DrillContext) i.next());
        }
        return clone;
    }

    /**
     * @param type A type value as defined by Area.AREATYPE_XXX
     * @return A human-readable text label associated with the given type
     */
    public String typeToString(int type) {
        String str = "";
        switch (type) {
        case AREATYPE_CHARTELEMENT:
            str = "chartElement";
            break;
        case AREATYPE_LEGENDLABEL:
            str = "legendLabel";
            break;
        case AREATYPE_ORDINALAXISLABEL:
            str = "ordinalAxisLabel";
            break;
        // Any unknown value, AREATYPE_OTHER included, gives "other".
        default:
            str = "other";
            break;
        }
        return str;
    }
}
