/*
 * Turns a stream of integer parser events into a chart element and an optional image map of
 * clickable areas. It works as one state machine on the handler's stack and pushes sub-machines
 * for size, areas, drill targets and CGS data. Each sub-machine pops itself when its closing event
 * arrives. They share state through the enclosing instance: AreaElement adds areas to mapElement,
 * and the CGS machines fill cgsDataColumns. On 2701 the map is attached to the chart, areas still
 * lacking labels get tooltips built from the column data, and the recorded text is stored as a
 * value.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.generator.Area;
import com.norbevia.mobile.generator.IGenericElement;
import com.norbevia.mobile.vm.VM;

import java.util.Vector;

public class LdxChartElement extends LdxElement {
	private static Class   CLASS = LdxChartElement.class;

    /**
     * The map is created on 110000 and attached to the chart only on 2701. AreaElement adds areas
     * to it, so the map event must come before any area is closed.
     */
    private IGenericElement   mapElement = null;
    private IGenericElement   origCurrentElement = null;	//store the original currentElement
    /**
     * Column descriptions and values shared with the CGS data and data-info machines.
     * populateAreaLabels reads them to look up label text by context part.
     */
    private LdxCGSColumns     cgsDataColumns = new LdxCGSColumns();
    
    private static final String AREATYPE_CHARTELEMENT      = "chartElement";
    private static final String AREATYPE_LEGENDLABEL       = "legendLabel";
    private static final String AREATYPE_ORIANLAXISLABEL   = "ordinalAxisLabel";
    
    private static final String COLUMNTYPE_SERIES           = "eSeries";
    private static final String COLUMNTYPE_CATEGORY         = "eCategory";
    private static final String COLUMNTYPE_MEASURE          = "eMeasure";
    private static final String COLUMNTYPE_CATEGORYMAPREGION= "eCategoryMapRegion";
    private static final String COLUMNTYPE_MEASUREMAPREGIONCOLOR = "eMeasureMapRegionColor";
    
    private static final String TOOTIP_COMPONENT_SEPARATOR	= " | ";
    
    public LdxChartElement(LdxSourceHandler handler) {
    	super(handler);
    }
    
    /**
     * A new column set is made rather than cleared, so a data machine built with the old set no
     * longer writes into this chart's data.
     */
    public void reset() {
    	mapElement = null;
    	origCurrentElement = null;
    	cgsDataColumns = new LdxCGSColumns();
    }
    
    public void processEvent(int event) {
        switch(event) {
        // Creates the chart element (kind 3), which becomes current, and starts recording so the
        // text seen up to 2701 can be stored as a value.
        case 2700:
        	
            handler.createAndAddElement(3);
            handler.startRecording();
            
            break;
            
        case 2701:
        	
            // The map is attached before the pop below, because both calls act on the current
            // element, which is still the chart here.
            if (mapElement != null) {
            	handler.getCurrentElement().addChild(mapElement);
            	handler.getCurrentElement().setMap(mapElement.getID());
            }
             
            // Labels are filled while the map and column data are complete and before the chart
            // stops being current.
            this.populateAreaLabels();
            handler.popCurrentElement();
            handler.popFsm();
            // setValue acts on whatever element is current after the pop, not on the chart itself.
            handler.getCurrentElement().setValue(handler.getRecordedText());
            handler.stopRecording();

            break;
            
        case 3200:
        	
            // The text node between 3200 and 3201 is captured and stored as the current element's
            // URL.
            handler.RecordTextNodeOn();
            
            break;
        
        case 3201:
        	
            handler.getCurrentElement().setUrl(handler.getTextNode());
            handler.RecordTextNodeOff();
            
            break;
        
        case 16500:
        	
            handler.pushFsm(new SizeElement(handler));
            
            break;
            
        case 110000:
            
            // The map is created here but not yet attached; it becomes the chart's child only on
            // 2701.
            mapElement = handler.createElement(12);
            
            break;
        case 110002:
        	// The area machine is pushed and the same event is re-injected, so it receives 110002
        	// itself and starts a new area.
        	handler.pushFsm(new AreaElement(handler));
            handler.injectEvent(event); 
        
            break;
        
         case 130040:

        	 //store the current element for later population

        	 origCurrentElement = handler.getCurrentElement();
           
			 //process the CGS data
        	 handler.pushFsm(new LdxCGSDataElement(handler, origCurrentElement, cgsDataColumns));
           
           break;
        
         case 130042:
        	
            // Column metadata is read into the same shared column set that the data machine fills.
            handler.pushFsm(new LdxCGSDataInfoElement(handler,cgsDataColumns));
            
            break;
             
        default:
        	super.processEvent(event);
            
            break;

       }
    }
  
       
    /**
     * Builds one Area between 110002 and 110003 from recorded text nodes: context, type, label,
     * coordinates and drill info. On close it adds the area to the map if the area has a label and
     * a polygon.
     */
    private class AreaElement extends LdxElement {
    	/**
    	 * Created on 110002; the events that set its fields assume it is non-null.
    	 */
    	Area   m_currentArea;
        /**
         * Coordinate strings in arrival order, converted to ints by parsePoly when the area
         * closes.
         */
        private Vector coords;
    	
	    public AreaElement(LdxSourceHandler handler) { 
	    	super(handler);
	    }
	
	    public void reset() {
	    	m_currentArea = null;
	        coords = null;
	    }

	    public void processEvent(int event) {
	          switch (event) {    
	          case 8000:
	              handler.RecordTextNodeOn();
	              break;
	              
	          case 8001:
	           
	              // Double colons are collapsed before splitting, so "a::b" and "a:b" both yield
	              // the parts a and b.
	              String ctx = CMStringHelper.replaceAll(handler.getTextNode(),"::",":",true);
	              if ( ctx != null && ctx.length() > 0 ) {
	                  if (ctx.indexOf(":") >= 0) {
	                      String[] ctxTemp = CMStringHelper.split(ctx,':',true);  
	                      ctxTemp = removeEmptyString(ctxTemp);
	                      // Parts are stored last-first, so "a:b:c" gives ctx {c, b, a}. count
	                      // tracks the kept parts, and only the first count slots are copied.
	                      String[] temp = new String[ctxTemp.length];
	                 
	                      int count = 0;
	                      // store the context parts in reverse order
	                      for (int i=0;i<ctxTemp.length;i++) {
	                          if (ctxTemp[ctxTemp.length - 1 - i].length() != 0) {
	                              temp[i] = ctxTemp[ctxTemp.length - 1 - i];
	                              count ++;
	                          }
	                      }
	                      m_currentArea.ctx = new String[count];
	                      System.arraycopy(temp,0,m_currentArea.ctx,0,count);
	                  }
	                  else  {
	                      // A context with no colon becomes a one-element array, which
	                      // populateAreaLabels treats as a lookup across all columns when there is
	                      // more than one.
	                      m_currentArea.ctx = new String[1];
	                      m_currentArea.ctx[0] = ctx; 
	                  }
	              }
	              // The drill context gets the raw text node, not the reordered parts.
	              if ( m_currentArea.drillCtx != null)
	              {
	                   m_currentArea.drillCtx.setDrillUpDownContext( handler.getTextNode() );
	                   m_currentArea.drillCtx.setDrillUpDownWidget(document.getCurrentWidget());
	              }
	              handler.RecordTextNodeOff();
	              break;
	          case 17600:
	              handler.RecordTextNodeOn();
	              break;
	              
	          case 17601:
	              if ( m_currentArea.drillCtx != null)
	              {
	                  String direction = handler.getTextNode();
	                  // Text other than UP or DOWN, compared case-insensitively, leaves both flags
	                  // unchanged.
	                  if (direction.equalsIgnoreCase("UP"))
	                     m_currentArea.drillCtx.setCanDrillUp(true);
	                  if (direction.equalsIgnoreCase("DOWN"))
	                     m_currentArea.drillCtx.setCanDrillDown( true );
	              }
	              break;
	              
	          case 110002:
	              // Each area starts with a fresh coordinate list, so coordinates from one area do
	              // not carry into the next.
	              m_currentArea = new Area();
	              coords = new Vector();
	              break;
	              
	          case 110003:
	              // Only areas of type 1, 2 or 3 are converted and possibly kept. Any other area
	              // is not added when the machine pops.
	              if ( m_currentArea != null && m_currentArea.type == 2 || m_currentArea.type == 1  || m_currentArea.type == 3 ) {
	                  m_currentArea.poly = LdxChartElement.this.parsePoly(coords);
	                  
	                  if ( m_currentArea.label != null && LdxChartElement.this.isValidPoly(m_currentArea.poly) )  // if area element was ignored, don't want to add it 
	                      LdxChartElement.this.mapElement.addArea(m_currentArea);   
	                  else VM.log(LdxChartElement.CLASS, 2,"area has missing label or missing/invalid polygon");
	                  
	                  m_currentArea = null;
	              }
	              // The machine pops itself on close whether or not the area was kept.
	              handler.popFsm();
	              break;
	              
	          case 110004:
	              handler.RecordTextNodeOn();
	              break;
	              
	          case 110005: {

	              String areaTypeText = handler.getTextNode();
	              // Unrecognised type text leaves the type as it was.
	              if (AREATYPE_CHARTELEMENT.equals(areaTypeText))
	                  m_currentArea.type = 1;
	              else if (AREATYPE_LEGENDLABEL.equals(areaTypeText))
	                  m_currentArea.type = 2;
	              else if (AREATYPE_ORIANLAXISLABEL.equals(areaTypeText))
	                  m_currentArea.type = 3;
	              handler.RecordTextNodeOff();
	              break;
	          }
	          case 110006:
	              handler.RecordTextNodeOn();
	              break;
	              
	          case 110007:
	              // A label already set is kept. parseLabel turns newlines into " | ", so
	              // "Q1\nSales" becomes "Q1 | Sales".
	              if (m_currentArea.label == null || m_currentArea.label.length() <= 0) 
	                  m_currentArea.label = LdxChartElement.this.parseLabel(handler.getTextNode());
	              handler.RecordTextNodeOff();
	              break;
	         
	          case 110010:
	          case 110012:
	              handler.RecordTextNodeOn();
	              break;
	        
	          case 110011:
	          case 110013: {
	              // Both coordinate event pairs append to one flat list, so their values
	              // interleave in arrival order.
	              coords.add(handler.getTextNode());
	              handler.RecordTextNodeOff();
	              break;
	          }
	          case 110018:
	              // The chart's DrillElement is bound to this area and re-fed 110018, so it
	              // handles the opening event itself.
	              handler.pushFsm(LdxChartElement.this.new DrillElement(handler, m_currentArea));
	              handler.injectEvent(event);
	              break;
	           
	          }
	    }
	    
	    /**
	     * Returns the input array itself when no part is empty; otherwise it returns a new array
	     * of the non-null, non-empty parts in order, so {"a","","b"} gives {"a","b"}.
	     */
	    private String[] removeEmptyString(String[] temp) {
	        int count = 0;
	        for ( int i = 0 ; i < temp.length ; i++) {
	            if (temp[i] != null && temp[i].length() != 0)
	                count++;
	        }
	        if (count == temp.length)   // no empty string in the array
	            return temp;
	        String[] output = new String[count];
	        count = 0;
	        for (int i = 0 ; i < temp.length ; i++) {
	            if (temp[i] != null && temp[i].length() != 0)
	                output[count++] = temp[i];
	        }
	        return output;
	    }
    }
    
    /**
     * Reads width and height text into the current element; text that is not an integer gives 0.
     */
    private class SizeElement extends LdxElement {
    	
    	public SizeElement(LdxSourceHandler handler)
    	{ 
    		super(handler);
        }

        public void reset() {
        	// do nothing
        }

        public void processEvent( int event )
        {
            // Every event goes to the base class first and then to the cases below.
            super.processEvent(event);
            
            switch (event) {
                
            case 16501:
                // Pops itself on 16501, which returns control to the chart machine.
                handler.popFsm();
                break;
                
            case 100020:
                
                handler.RecordTextNodeOn();
                
                break;
            
            case 100021:
               
                int width;
                try {
                    width = Integer.parseInt(handler.getTextNode());
                } catch (NumberFormatException e) {
                    width = 0;
                }
                handler.getCurrentElement().setWidth(width);
                
                handler.RecordTextNodeOff();
                
                break;
                
            case 100022:
                
                handler.RecordTextNodeOn();
                
                break;
            
            case 100023:
                
                int height;
                try {
                    height = Integer.parseInt(handler.getTextNode());
                } catch (NumberFormatException e) {
                    height = 0;
                }
                handler.getCurrentElement().setHeight(height);
                
                handler.RecordTextNodeOff();
                
                break;
                
            default:
                
                break;
            }
        }
    }
    
    /**
     * Extends the base drill handling so that, on close, the finished drill context is attached to
     * the area it was created for.
     */
    private class DrillElement extends LdxElement.DrillElement {
    	Area   m_currentArea;
    	
    	public DrillElement(LdxSourceHandler handler, Area currentArea) {
    		super(handler);
            m_currentArea = currentArea;
        }
    	public void reset() {
        	super.reset();
        	m_currentArea = null;
    	}

        public void processEvent(int event) {
	        switch (event) {
		        case 110019: {
		        	if ( LdxChartElement.this.m_currentDrillContext !=null )
		        	{
		                // A negative drill index is logged and dropped. In both cases the shared
		                // context is cleared, so it cannot attach to a later area.
		                if ( LdxChartElement.this.m_currentDrillContext.getDrillIndex() < 0 ) {
		                    VM.log(LdxChartElement.CLASS,3,"ignoring invalid drill target");
		                }
		                else {
		                    // The fingerprint and the target both come from the enclosing chart's
		                    // fields.
		                    m_currentArea.drillTargetFingerprint = LdxChartElement.this.m_currentDrillContextFingerprint;
		                    m_currentArea.addDrillTarget(LdxChartElement.this.m_currentDrillContext);
		                }
		                LdxChartElement.this.m_currentDrillContext = null;
		        	}

		            // Pops through the enclosing chart's handler; all other events go to the base
		            // drill handling.
		            LdxChartElement.this.handler.popFsm();
		            
		            break;
		        }
		        default: {
		        	super.processEvent(event);
		        }
	        }	        
        }
    }
    
    /**
     * Converts coordinate strings to ints, with 0 passed as the fallback. An empty list gives an
     * empty, non-null array.
     */
    private int[] parsePoly(Vector poly) {
        int[] coords = new int[poly.size()];
        for (int i=0;i<poly.size();i++)
            coords[i] = CMStringHelper.parseInteger((String)poly.elementAt(i), 0);
        return coords;
    }
    
    /**
     * Replaces each newline with " | "; null stays null.
     */
    private String parseLabel(String label) {
        if (label != null)
            return label.replace("\n"," | ");
        return null;
    }
    
    // a polygon is valid when it is present
    private boolean isValidPoly( int[] poly ) {   
        if (poly == null)
            return false;
        return true;
    }
    
    /**
     * Builds tooltips for areas that have a context but no label, looking up each context part in
     * the column values. It returns at once when there are no columns, no map or no areas.
     */
    private void populateAreaLabels()  {
        if (cgsDataColumns.isEmpty() || mapElement ==null || mapElement.getAreas() == null)
           return;

        Vector <Area> areas = mapElement.getAreas();

        for ( Area area:areas ) {             
            if ( area.ctx != null &&  (area.label  == null || area.label.length() ==0) ) {
                StringBuffer label = new StringBuffer();
                String [] ctxs = area.ctx;
               
                // With one context part and several columns, the label comes from the first column
                // holding a value for it, for example "Region=West".
                if (ctxs.length==1 && cgsDataColumns.size() > 1) {  
                    // use the first column that has a value for the context
                    for (int i =0; i< cgsDataColumns.size(); i++) {
                        LdxCGSColumn col = cgsDataColumns.get(i);
                        String text = col.getValue(ctxs[0]);
                        if (text != null ) {
                            label.append(col.label).append("=");
                            label.append(this.parseLabel(text));
                            break;
                        }
                    }
                }
                else {
                    // Otherwise context part i is looked up in column i, and the results are
                    // grouped by column type: series, then category, then any other type as
                    // measure. For ctx {s,c,m}, this gives "S=s | C=c | M=m".
                    StringBuffer eSeries = new StringBuffer();
                    StringBuffer eCategory = new StringBuffer();
                    StringBuffer eMeasure = new StringBuffer();

                    for (int i =0; i < ctxs.length; i++) {
                        LdxCGSColumn col = cgsDataColumns.get(i);
                        
                        // A missing column skips that context part.
                        if (col != null) {
                        	String text = col.getValue(ctxs[i]);
                            if (text != null ) {
                                if ( COLUMNTYPE_SERIES.equals(col.type)) {
                                    if (eSeries.length() > 0)
                                        eSeries.append( TOOTIP_COMPONENT_SEPARATOR );
                                    eSeries.append(col.label).append("=");
                                    eSeries.append(this.parseLabel(text));
                                }                                 
                                else  if ( COLUMNTYPE_CATEGORY.equals(col.type)) {
                                    if (eCategory.length() > 0)
                                        eCategory.append( TOOTIP_COMPONENT_SEPARATOR );
                                    eCategory.append(col.label).append("=");
                                    eCategory.append(this.parseLabel(text));
                                }
                                else {
                                    if (eMeasure.length() > 0)
                                        eMeasure.append( TOOTIP_COMPONENT_SEPARATOR );
                                    eMeasure.append(col.label).append("=");
                                    eMeasure.append(this.parseLabel(text));                              
                                    
                                }
                            }
                        }
                    }

                    if ( eSeries.length() > 0) 
                        label.append(eSeries);    
                    if (eCategory.length() > 0) {
                        if ( label.length() > 0 )
                            label.append( TOOTIP_COMPONENT_SEPARATOR );
                        label.append(eCategory);
                    }
                    if (eMeasure.length() > 0 ) {
                        if (label.length() > 0)
                            label.append( TOOTIP_COMPONENT_SEPARATOR );
                        label.append(eMeasure);   
                    }
                }
                
                // Nothing is written when no column produced text, so the area stays unlabelled.
                if (label.length() > 0) {
                    if ( area.label == null || area.label.length() == 0 )
                        handler.getDocument().updateAreaLabel( mapElement , area ,label.toString() );
                }
           }
         }
        
    }


}
