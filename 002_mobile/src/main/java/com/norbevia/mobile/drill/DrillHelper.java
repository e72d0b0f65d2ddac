/*
 * Resolves drill-through choices: each DrillContext names a target by index, and that index counts
 * within the targets that share the first context's widget ID. getTargetsOnWID rebuilds that
 * filtered list on every call, and the label, XML, CM path and parameter-string methods all look a
 * target up through it. Failures detected here are logged and raised as CMException with code
 * 2025.
 */
package com.norbevia.mobile.drill;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;

import java.util.Vector;

/**
 * DrillHelper is a helper class for handling selections from available target names.
 * It builds the xml part for the tags:
 * <DrillThrough>
 * </DrillThrough>
 *
 */
public class DrillHelper{
	private static Class CLASS = DrillHelper.class;
	
    /**
     * contexts holds DrillContext and drillTargets holds DrillTargetInfo entries; only the widget
     * ID of the first context is ever used for filtering.
     */
    protected Vector contexts; //Vector<DrillContext>
    protected Vector drillTargets;  //Vector<DrillTargetInfo>

    public DrillHelper(){
        contexts =  new Vector();
    }

    public DrillHelper(Vector contexts,Vector drillTargets){
        this.contexts = contexts;
        this.drillTargets = drillTargets;
    }
    
    /**
     * Get target label for each target
     * 
     * @return labels, null for targets without a cmPath
     * @throws CMException
     */
    public String[] getDrillTargetLabels() throws CMException{

		// An empty context list is an error here, whereas getContextWID answers -1 for it.
		if(contexts.size()==0){
			String details = "no drill-through context available";
			VM.log(CLASS, 3, details);
			throw new CMException(2025, details);
		}
        
		// This local list hides the drillTargets field, so the index checks below refer to the
		// widget-filtered list.
		Vector drillTargets = getTargetsOnWID(getContextWID());

        String [] ret = new String[contexts.size()];
		for(int i = 0; i<contexts.size(); i++){
			DrillContext aContext = (DrillContext)contexts.elementAt(i);
			int index = aContext.getDrillIndex();
			//validate index
			if((index>=0 && index< drillTargets.size())){
				DrillTargetInfo aTarget = (DrillTargetInfo)drillTargets.elementAt(index);
				if(aTarget.isValid()){
					ret[i] = aTarget.getLabel();
				}
			}
			else{
				VM.log( CLASS, 3, "getContextWID:" + getContextWID() );
				VM.log( CLASS, 3, "this.drillTargetSize"+this.drillTargets.size() + " drillTarget size:" + drillTargets.size() );
				String details = "invalid drill through target index: " + index;
				VM.log(CLASS, 3, details);
				throw new CMException(2025, details);
			}
		}
		return ret;	
    }
    
    /**
     * Get drill-through context and target information
     *
     * @return String in xml format
     * @throws CMException
     */
    public String getSelectedTargetXML(int selectedIndex) throws CMException{
		// selectedIndex counts contexts, while the context's drill index counts within the
		// widget-filtered targets; Vector.elementAt throws ArrayIndexOutOfBoundsException for
		// either when out of range.
		DrillContext drillContext = (DrillContext)contexts.elementAt(selectedIndex);
	
		int index = drillContext.getDrillIndex();
	
		Vector drillTargets = getTargetsOnWID(getContextWID());
		DrillTargetInfo drillTargetInfo = (DrillTargetInfo)drillTargets.elementAt(index);

		if(drillContext==null || drillTargetInfo==null)
		{
			String details = "either drillContext or drillTargetInfo is null";
			VM.log(CLASS, 3, details);
			throw new CMException(2025, details);
		}
	
		// Same DrillThrough wrapper as DrillContextAndTarget.toXML: context XML first, target XML
		// second.
		String context = XMLHelper.openTag("DrillThrough");
		context += drillContext.toXML();
		context += drillTargetInfo.toXML();
		context += XMLHelper.closeTag("DrillThrough");
		
		return context;
    }
    
    /**
     * Get dril target cmPath
     * @return the target cmPath
     * @throws CMException
     */
    public String getSelectedTargetCMPath(int selectedIndex) throws CMException{
	
		DrillContext drillContext = (DrillContext)contexts.elementAt(selectedIndex);
		int index = drillContext.getDrillIndex();
		Vector drillTargets = getTargetsOnWID(getContextWID());

		DrillTargetInfo drillTargetInfo = (DrillTargetInfo)drillTargets.elementAt(index);

		if(drillContext==null || drillTargetInfo==null)
		{
			String details = "either drillContext or drillTargetInfo is null";
			VM.log(CLASS, 3, details);
			throw new CMException(2025, details);
		}
	
		return drillTargetInfo.getCMPath();
    }
    
    /**
     * 
     * @return param string 
     * @throws CMException
     */
    public String getSelectedTargetParamString(int selectedIndex) throws CMException{
	 
		DrillContext drillContext = (DrillContext)contexts.elementAt(selectedIndex);

		int index = drillContext.getDrillIndex();

		Vector drillTargets = getTargetsOnWID(getContextWID());

		DrillTargetInfo drillTargetInfo = (DrillTargetInfo)drillTargets.elementAt(index);

		if(drillContext==null || drillTargetInfo==null)
		{
			String details = "either drillContext or drillTargetInfo is null";
			VM.log(CLASS, 3, details);
			throw new CMException(2025, details);
		}
	
	
		return drillContext.generateDrillParamsString();
    }
	
	/**
	 * Only the first context's widget ID is read; -1, from an empty list or an unset ID, turns
	 * filtering off.
	 */
	public int getContextWID() {
		
		if (contexts.size() != 0) {
			return ((DrillContext) contexts.elementAt(0)).getWidgetID();
		}
		return -1;	
	}
	

	/**
	 * Filtering keeps the targets' relative order; for example, widget IDs 5, 7, 7 with wid 7 give
	 * a two-element list whose index 1 is the third target overall.
	 */
	private Vector getTargetsOnWID(int wid) {

		if(wid == -1){
			return drillTargets;
		}
		
		Vector result = new Vector();

		for (int i = 0; i < drillTargets.size(); i++) {
			DrillTargetInfo aTarget = (DrillTargetInfo) drillTargets.elementAt(i);
			if (aTarget.getWidgetID() == wid) {
				result.addElement(aTarget);
			}
		}
		return result;
	}

	/**
	 * Gives the position of the first target with this widget ID, so in the 5, 7, 7 example wid 7
	 * gives 1, and adding drill index 1 gives overall index 2; with no match it returns 0, the
	 * same as a match at the start.
	 */
	public int getTargetsOffset(int wid) {

		for (int i = 0; i < drillTargets.size(); i++) {

			DrillTargetInfo aTarget = (DrillTargetInfo) drillTargets .elementAt(i);

			if (aTarget.getWidgetID() == wid) {
				return i;
			}
		}
		return 0;
	}
	
}
