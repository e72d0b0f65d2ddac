package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.common.CMAreaAndCentroid;
import com.norbevia.mobile.common.CMFixedHelper;
import com.norbevia.mobile.common.CMMathHelper;
import com.norbevia.mobile.common.CMMathHelper2;
import com.norbevia.mobile.common.CMPoint;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.generator.Area;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IDrillUpDownContext;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * Builds the image-map navigation program: labelled areas are merged into spots, and each spot
 * gets left, up, right and down neighbours for directional movement.
 */
public class VmMapElement extends VmElement {
    public static final int DIR_LEFT = 0; 
    public static final int DIR_UP = 1; 
    public static final int DIR_RIGHT = 2; 
    public static final int DIR_DOWN = 3; 
    private static final double SEARCH_WIDTH_MULTIPLIER = 0.85; 
    private Vector m_areas; 
    private Spot[] m_spots; 

    /**
     * Initialize an image map.
     * @param page owning document
     * @param parent parent element
     */
    public VmMapElement(Document page, IElement parent) {
        super(page, 12, parent);
        m_areas = new Vector();
    }
    
    /** Copy ctor; shares the areas and spots of the original. */
    public VmMapElement(VmMapElement original) {
        super(original);
        // The areas vector and spots array are shared rather than copied, so spots computed
        // through either instance are visible only to the one that assigned its own field.
        m_areas = original.m_areas; 
        m_spots = original.m_spots;
    }

    /**
     * Generate the code.
     * @param stlgen semantic translation layer
     * @param os program stream
     * @param imgWidth width of the image the map will be placed on
     * @param imgHeight height of the image the map will be placed on
     */
    public void generateProgram(IGenerator stlgen, PrintStream os, int imgWidth, int imgHeight) {
        // do 1st phase navigation
        if(null == m_spots)
            m_spots = computeSpotsFromAreas(imgWidth, imgHeight);
        
        // compute the bounds for all spots
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = 0;
        int bottom = 0;
        // Bounds are taken over spot centroids in fixed point, not over area outlines; right and
        // bottom start at 0 because normalized centroids are non-negative.
        for(int ii = 0; ii < m_spots.length; ++ii) {
            if(null == m_spots[ii])
                continue;
            left = Math.min(left, m_spots[ii].fixedCentroidX);
            top = Math.min(top, m_spots[ii].fixedCentroidY);
            right = Math.max(right, m_spots[ii].fixedCentroidX);
            bottom = Math.max(bottom, m_spots[ii].fixedCentroidY);
        }
            
        // navigate the spots
        os.println("\t; image map \'"+getID()+"\'");
        for(int ii = 0; ii < m_spots.length; ++ii) {
            if(null == m_spots[ii])
                continue;
            // Neighbours are computed against the bounds of all spots, so the search triangles for
            // edge spots collapse toward a line along the outer edge.
            m_spots[ii].leftSpot = findDirectionalSpot(DIR_LEFT, left, top, right, bottom, m_spots, m_spots[ii]);
            m_spots[ii].upSpot = findDirectionalSpot(DIR_UP, left, top, right, bottom, m_spots, m_spots[ii]);
            m_spots[ii].rightSpot = findDirectionalSpot(DIR_RIGHT, left, top, right, bottom, m_spots, m_spots[ii]);
            m_spots[ii].downSpot = findDirectionalSpot(DIR_DOWN, left, top, right, bottom, m_spots, m_spots[ii]);
            
            // generate the spot's program
            os.println("\tSpotBegin "+CMStringHelper.formatHexLiteral(m_spots[ii].fixedCentroidX)+" "+CMStringHelper.formatHexLiteral(m_spots[ii].fixedCentroidY));
            os.println("\tSpotIndex "+m_spots[ii].index);
            // A neighbour of -1 means none was found, and that direction's instruction is left
            // out.
            if(m_spots[ii].leftSpot != -1)
                os.println("\tSpotLeft "+m_spots[ii].leftSpot);
            if(m_spots[ii].upSpot != -1)
                os.println("\tSpotUp "+m_spots[ii].upSpot);
            if(m_spots[ii].rightSpot != -1)
                os.println("\tSpotRight "+m_spots[ii].rightSpot);
            if(m_spots[ii].downSpot != -1)
                os.println("\tSpotDown "+m_spots[ii].downSpot);
            generateDrillThrough(os, m_spots[ii].drillTargets);
            generateDrillUpDown(os, m_spots[ii].drillUpDownCtx);
            // The label is always emitted, so every spot reaching this point must carry a non-null
            // label.
            os.println("\tLabel "+CMStringHelper.quoteStringLiteral(m_spots[ii].label));
            os.println("\tSpotEnd");
        }
    }
    
    /**
     * Dump this object.
     * @param os output stream
     */
    public void debugDumpObject(PrintStream os) {
        os.println("map "+m_areas.size()+" area(s)");
    }
    
    /** 
     * Pick spots from areas.
     * @param imgWidth map width
     * @param imgHeight map height 
     */
    private Spot[] computeSpotsFromAreas(int imgWidth, int imgHeight) {        
        // make flat array of areas from vector of areas so we can sort it
        Area[] areas = (Area[])m_areas.toArray(new Area[0]);
        
        // sort them
        Arrays.sort(areas); 
        
        // compute the centroid of each area [LINEAR]
        for(int ii = 0; ii < areas.length; ++ii) {            
            CMAreaAndCentroid res = CMMathHelper2.computeAreaAndCentroid(areas[ii].poly);
            // The signed area depends on vertex winding, so its absolute value is used as the
            // weight.
            areas[ii].area = Math.abs(res.area);
            areas[ii].centroidX = res.centroidX;
            areas[ii].centroidY = res.centroidY;
        }
        
        // compute the top-left of the bounding rect for each area
        for(int ii = 0; ii < areas.length; ++ii) {
            // This reads the unsorted vector while the other loops use the sorted array; the Area
            // objects are shared, so each area still gets its bounds.
            Area area = (Area)m_areas.elementAt(ii);
            area.left = area.poly[0];
            area.top = area.poly[1];
            for(int jj = 2; jj < area.poly.length; jj+=2) {
                area.left = Math.min(area.left, area.poly[jj+0]);
                area.top = Math.min(area.top, area.poly[jj+1]);
            }            
        }
        
        // merge copies of the areas, so the shared areas keep their labels and drill targets for
        // the next computation
        for(int ii = 0; ii < areas.length; ++ii)
            areas[ii] = areas[ii].clone();
        
        // coalesce areas into spots
        int spotCount = areas.length;
        for(int ii = 0; ii < areas.length - 1; ++ii) {
            Area area1 = areas[ii + 0];
            Area area2 = areas[ii + 1];
            
            // don't coalesce unlabeled (and hence unselectable) areas, to allow non-mapped details to "flow" through
            if(area1.label.trim().length() == 0 && area2.label.trim().length() == 0)
                continue;
            
            // check areas have same label and common drill fingerprint
            if(!area1.label.equals(area2.label))
                continue;
            boolean drillComparisonSucceeded = false;
            // When either area has drill targets, the fingerprints must match; otherwise the area
            // types must match.
            if(area1.drillTargetFingerprint != 0 || area2.drillTargetFingerprint != 0)
                drillComparisonSucceeded = area1.drillTargetFingerprint == area2.drillTargetFingerprint;
            else
                drillComparisonSucceeded = area1.type == area2.type ;
            if(!drillComparisonSucceeded)
                continue;
            
            // calculate a line between centroids of the areas such that
            // "weight(centroid of area1) * distance from centroid1 to new centroid" 
            // is the same as 
            // "weight(centroid of area2) * distance from centroid2 to new centroid"
            // compute weight from area
            double k = area2.area / (area1.area + area2.area);
            
            double newCentroidX = CMMathHelper.linearInterpolate(area1.centroidX, area2.centroidX, k);
            double newCentroidY = CMMathHelper.linearInterpolate(area1.centroidY, area2.centroidY, k);
            
            // coalesce areas 
            area1.label = null;
            area2.centroidX = newCentroidX;
            area2.centroidY = newCentroidY;
            area2.area += area1.area;
            
            // grow bounds to contain both
            area2.left = Math.min(area2.left, area1.left);
            area2.top = Math.min(area2.top, area1.top);
            
            --spotCount;
        }
        
        // organize the remaining labelled areas into spots
        Spot[] spots = new Spot[spotCount];
        spotCount = 0;
        for(int ii = 0; ii < areas.length; ++ii) {
            if(null == areas[ii].label)
                continue;
            
            // transform the position from pixel to [0,1) coordinates 
            double normCentroidX = areas[ii].centroidX / imgWidth;
            double normCentroidY = areas[ii].centroidY / imgHeight;
            
            // create the spot
            spots[spotCount] = new Spot();
            // The index is the area's position in the sorted array, and the neighbour links
            // emitted later refer to it.
            spots[spotCount].index = ii;
            
            // set the properties on the spot
            spots[spotCount].label = areas[ii].label;
            spots[spotCount].fixedCentroidX = CMFixedHelper.doubleToFixed(normCentroidX);
            spots[spotCount].fixedCentroidY = CMFixedHelper.doubleToFixed(normCentroidY);
            spots[spotCount].left = areas[ii].left;
            spots[spotCount].top = areas[ii].top;
            spots[spotCount].drillTargets = areas[ii].drillTargets;
            spots[spotCount].drillUpDownCtx = areas[ii].drillCtx;
            ++spotCount;
        }
        
        // transform into non-sparse array
        if(spotCount != spots.length) {
            Spot[] spots2 = new Spot[spotCount];
            System.arraycopy(spots, 0, spots2, 0, spotCount);
            spots = spots2;
        }
        
        // The sort is by the top-left of the bounding rectangle, so spots with identical boxes end
        // up adjacent for the merge below.
        Arrays.sort(spots);
        
        // coalesce spots that share bounding boxes
        Spot lastSpot = null;
        for(int ii = 0; ii < spots.length; ++ii) {
            if(null == spots[ii])
                continue;
            if(null != lastSpot && lastSpot.left == spots[ii].left && lastSpot.top == spots[ii].top) {
                // The separator is added only when both labels are non-empty, so no leading or
                // trailing " | " appears.
                if(null != lastSpot.label && lastSpot.label.length() > 0 && null != spots[ii].label && spots[ii].label.length() > 0) {
                    lastSpot.label += " | ";
                }
                lastSpot.label += spots[ii].label;
                
                // coalesce drill targets and drill up/down context
                if(null != spots[ii].drillTargets) {
                    if (lastSpot.drillTargets != null) {
                        // addAll writes into the surviving spot's vector, which is the one of its
                        // area's copy.
                        lastSpot.drillTargets.addAll (spots[ii].drillTargets);
                    }
                    else {
                        lastSpot.drillTargets = spots[ii].drillTargets;
                    }
                }
                // The drill up/down context of the last merged spot replaces the earlier one.
                lastSpot.drillUpDownCtx = spots[ii].drillUpDownCtx;
                
                // stop this spot from making it upstream
                spots[ii] = null;
            }else {
                lastSpot = spots[ii];
            }
        }
        
        return spots;
    }

    /**
     * Find the spot in the geode that's "closest" in the given direction.
     * @param dir direction index
     * @param leftBound left edge of search box [0, 1)
     * @param topBound top edge of search box [0, 1)
     * @param rightBound right edge of search box [0, 1)
     * @param bottomBound bottom edge of search box [0, 1)
     * @param spots list of spots
     * @param spot spot whose relatives are being sought
     * @return neighbor's index, or -1 if no neighbor in that direction was found
     */
    private static int findDirectionalSpot(
            int dir, 
            int leftBound, 
            int topBound, 
            int rightBound, 
            int bottomBound, 
            Spot[] spots, 
            Spot spot) {
        // The search region is a triangle with its apex at the spot and its base on the bounds
        // edge; the base half-width is 0.85 times the distance to that edge.
        CMPoint t0 = new CMPoint(spot.fixedCentroidX, spot.fixedCentroidY);
        CMPoint t1 = new CMPoint();
        CMPoint t2 = new CMPoint();
        CMPoint pt = new CMPoint();
        double closestDistance = -1;
        Spot closestSpot = null;
        
        // compute target area around spot
        switch(dir) {
        case DIR_LEFT:
            t1.x = leftBound; 
            t1.y = spot.fixedCentroidY - ((spot.fixedCentroidX - leftBound)*SEARCH_WIDTH_MULTIPLIER);
            t2.x = leftBound; 
            t2.y = spot.fixedCentroidY + ((spot.fixedCentroidX - leftBound)*SEARCH_WIDTH_MULTIPLIER);
            break;
        case DIR_UP:
            t1.x = spot.fixedCentroidX - ((spot.fixedCentroidY - topBound)*SEARCH_WIDTH_MULTIPLIER);
            t1.y = topBound;
            t2.x = spot.fixedCentroidX + ((spot.fixedCentroidY - topBound)*SEARCH_WIDTH_MULTIPLIER);
            t2.y = topBound;
            break;
        case DIR_RIGHT:
            t1.x = rightBound; 
            t1.y = spot.fixedCentroidY - ((rightBound - spot.fixedCentroidX)*SEARCH_WIDTH_MULTIPLIER);
            t2.x = rightBound; 
            t2.y = spot.fixedCentroidY + ((rightBound - spot.fixedCentroidX)*SEARCH_WIDTH_MULTIPLIER);
            break;
        case DIR_DOWN:
            t1.x = spot.fixedCentroidX - ((bottomBound - spot.fixedCentroidY)*SEARCH_WIDTH_MULTIPLIER);
            t1.y = bottomBound;
            t2.x = spot.fixedCentroidX + ((bottomBound - spot.fixedCentroidY)*SEARCH_WIDTH_MULTIPLIER);
            t2.y = bottomBound;
            break;
        }
        
        // look for the closest centroid in that area
        for(int ii = 0; ii < spots.length; ++ii) {
            Spot tmpSpot = spots[ii];
            // Spots are compared by index, not reference, so the spot itself is never its own
            // neighbour.
            if(null == tmpSpot || tmpSpot.index == spot.index)
                continue;
            pt.x = tmpSpot.fixedCentroidX; 
            pt.y = tmpSpot.fixedCentroidY;
            if(CMMathHelper.isPointInTriangle(t0, t1, t2, pt)) {
                // found one in the box, so do sanity check and save only if it's the closest so far
                double currentDistance = CMMathHelper.distance(t0, pt);
                // closestDistance below 0 means nothing has been found yet.
                if((closestDistance < 0) || ((closestDistance >= 0) && (currentDistance < closestDistance))) {
                    closestDistance = currentDistance;
                    closestSpot = tmpSpot;
                }
            }
        }
        
        // no entry was found within target area, so grab anything in general direction
        if(null == closestSpot) {
            for(int ii = 0; ii < spots.length; ++ii) {
                Spot tmpSpot = spots[ii];
                if(null == tmpSpot || tmpSpot.index == spot.index)
                    continue;
                boolean test = false;
                pt.x = tmpSpot.fixedCentroidX; 
                pt.y = tmpSpot.fixedCentroidY;
                switch(dir) {
                case DIR_LEFT: if(pt.x < t0.x) test = true; break;
                case DIR_UP: if(pt.y < t0.y) test = true; break;
                case DIR_RIGHT: if(pt.x > t0.x) test = true; break;
                case DIR_DOWN: if(pt.y > t0.y) test = true; break;
                }
                if(test) {
                    // found one in the box, so do sanity check and save only if it's the closest so far
                    double currentDistance = CMMathHelper.distance(t0, pt);
                    if((closestDistance < 0) || ((closestDistance >= 0) && (currentDistance < closestDistance))) {
                        closestDistance = currentDistance;
                        closestSpot = tmpSpot;
                    }
                }
            }
        }
        
        // mark the found spot
        return (null == closestSpot) ? -1 : closestSpot.index;
    }
    
    /** Get the map areas. */
    public Vector getAreas() {
        return m_areas;
    }
    
    /** Encapsulation of the data required to generate a navigation point in the geode. */
    private class Spot 
        implements Comparable {
        public String label;
        public int fixedCentroidX; 
        public int fixedCentroidY; 
        public int left;
        public int top;
        public Vector drillTargets; // <DrillTarget>
        public IDrillUpDownContext drillUpDownCtx;
        public int index;
        public int leftSpot = -1;
        public int upSpot = -1;
        public int rightSpot = -1;
        public int downSpot = -1;

        /**
         * Orders by left, then top. compareTo returns 0 for equal boxes, which is what the
         * shared-box merge relies on.
         */
        public int compareTo(Object obj) {
            if(null == obj)
                return -1;
            Spot other = (Spot)obj;

            if(left < other.left)
                return -1;
            if(left > other.left)
                return 1;
            if(top < other.top)
                return -1;
            if(top > other.top)
                return 1;
            return 0;
        }
    }
}
