/*
 * Renders a chart image map. Before printing, it computes the absolute area and centroid of each
 * Area polygon in the shared vector. It then writes one POLY area tag per Area with coordinates,
 * centroid, type and encoded label. The drill-through specs for each area go to a side buffer,
 * which is printed after all area tags and before "</map>". Callers fill the areas through
 * getAreas, and the copy constructor shares that same vector, so changes through either element
 * show in both.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.common.CMAreaAndCentroid;
import com.norbevia.mobile.common.CMMathHelper2;
import com.norbevia.mobile.generator.Area;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class HtmlMapElement extends com.norbevia.mobile.generator.output.html.HtmlElement
{
    //--------
    // Constants
    //--------
    private static Class CLASS = HtmlMapElement.class;
    
    //--------
    // Constructor
    //--------
    public HtmlMapElement(Document refDocument, IElement parent)
    {
        super(refDocument, 12, parent);
        m_areas = new Vector();
        mapName = "";
    }
    
    /**
     * copy constructor
     */
    public HtmlMapElement( HtmlMapElement original )
    {
        super( original );
        // Shares the original's Vector rather than copying it, so both elements see the same
        // areas.
        m_areas=original.m_areas;    
        mapName=original.mapName;
    }
    
    // --------
    // methods inherited from HtmlElement
    // --------
    
    public void setMap( String map ) 
    {
    	mapName=map;
    }
    
    public void generateProgram(IGenerator generator, PrintStream stream, int width, int height)
    {
		// Must run first, because the loop below reads each area's centroid.
		calCentralPoint();
		// Drill-through output is buffered so it follows all the area tags instead of being mixed
		// in between them.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		
    	stream.print("<map class=\"chart_map\" name=\"" + mapName + "\">" );
    	for(int i=0; i<m_areas.size(); i++)
    	{
    		Area area =(Area)m_areas.elementAt(i);
    		// Ids are area0, area1 and so on, unique within this map. The same id is passed to
    		// generateDrillThrough to link its specs to the area.
    		String id = "area" + i;
    		
    		String drillUpDown = generateDrillUpDownAttribute(area.drillCtx);
    		
			stream.print("<area" + drillUpDown);		
    		stream.print(" id=\"" + id + "\"");
    		stream.print(" class=\"chart_area\""); 
    		stream.print(" coords=\"" + polyToString(area.poly) + "\"");
    		// The int cast truncates toward zero: 12.7 becomes 12 and -3.5 becomes -3.
    		stream.print(" centroid=\"" + (int)area.centroidX + "," + (int)area.centroidY +"\"");
    		stream.print(" shape=\"POLY\""); 
			stream.print(" type=\"" + area.typeToString(area.type) +"\"");			
			stream.print(" label=\"" + XMLHelper.encodeXml(area.label)+"\"");
    		stream.print("/>"); 
    		
    		//generate drill through specs
    		generateDrillThrough(ps, area.drillTargets, id);
    	}
    	
    	// Flushing pushes everything written to ps into baos before the buffer is read.
    	ps.flush();
    	try 
    	{
    		// If the encoding is unsupported, the drill-through text is dropped and only logged,
    		// but the map is still closed.
    		stream.print(baos.toString("UTF-8"));
		} 
    	catch (UnsupportedEncodingException uee) {
			VM.log(CLASS, 3, "", uee);
		}
    	
    	stream.print( "</map>" );
    }
    
    /**
     * Joins the coordinates with commas and no trailing comma: {1,2,3,4} gives "1,2,3,4", and an
     * empty array gives "".
     */
    private String polyToString(int[] poly) 
    {
    	StringBuffer str = new StringBuffer();
    	
    	for (int i=0; i<poly.length; i++)
    	{
    		str.append(poly[i]);
    		if (i != poly.length - 1)
    		{
    			str.append(",");
    		}
    	}
    	return str.toString();
    }
    
    /**
     * debug dump method override
     */
    public void debugDumpObject( PrintStream stream )
    {
        stream.println("map " + m_areas.size()+ " area(s)");
    }
    
    private void calCentralPoint(){
    	// compute area and centroid for each area
    	for (int i = 0; i < m_areas.size(); i++) {
			Area area = (Area)m_areas.elementAt(i);
			CMAreaAndCentroid res = CMMathHelper2.computeAreaAndCentroid(area.poly);
			// Math.abs keeps the stored area non-negative whatever sign the helper returns, e.g.
			// -50 is stored as 50.
			area.area = Math.abs(res.area);
			area.centroidX = res.centroidX;
			area.centroidY = res.centroidY;
		}
    }
    
    /**
     * Returns the live vector, so callers add Area objects directly to the map.
     */
    public Vector getAreas()
    {return m_areas;}

    //--------
    // Instance variables
    //--------

    private Vector m_areas;
    private String mapName;
}
