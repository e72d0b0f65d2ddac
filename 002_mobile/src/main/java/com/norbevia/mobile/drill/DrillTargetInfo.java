/*
 * Describes one drill-through target: its CM path, a display label, the widget it belongs to, the
 * typed parameters it accepts and a list of search-path object names. The parameter list feeds
 * both the Parameter elements of toXML and the name-to-type table that DrillContextAndTarget
 * passes to each DrillContextParam when building prompt answers. A flag records whether the
 * target's model path matches the source's, and it defaults to true.
 */
package com.norbevia.mobile.drill;

import com.norbevia.mobile.xml.XMLHelper;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * <br>
 * <ul>
 * <li>
 * 	When drill through an object, model path may change, the model path of the destination report may be different.
 *     So we need to know the model path is same or not.
 * </ul>
 * 
 */
public class DrillTargetInfo{
	
	private String m_targetCMPath;
	private String m_targetLabel;
	private Vector m_parameters;
	private Vector m_searchPathObjects;
	private int widgetID;
	
	/**
	 * Set through setIsModelPathSame; within this class only its getter reads it.
	 */
	private boolean isModelPathSameAsSource; //see class javadoc.
	
	/**
	 * The CM path starts empty, so a new target is not valid until setCMPath gives it a non-empty
	 * path; widget ID -1 marks no widget.
	 */
	public DrillTargetInfo(){
		m_targetCMPath = "";
		m_targetLabel = "";
		m_parameters = new Vector();
		m_searchPathObjects = new Vector();
		widgetID = -1;
		isModelPathSameAsSource = true;
	}

	/**
	 * DrillHelper leaves a label slot null for a target that fails this check.
	 */
	public boolean isValid(){
		if(m_targetCMPath==null || m_targetCMPath.length()==0){
			return false;
		}
		return true;
	}
	
	public int getWidgetID() {
		return widgetID;
	}

	public void setWidgetID(int widgetID) {
		this.widgetID = widgetID;
	}
	
	/**
	 * Parameters accumulate in call order and duplicates are kept; toXML writes each one.
	 */
	public void addParameter(String name, String type)
	{
		DrillTargetParam parameter = new DrillTargetParam(name, type);
		m_parameters.addElement(parameter);
	}
	
	public void addSearchPathObject(String objName)
	{
		m_searchPathObjects.addElement(objName);
	}
	
	public void setCMPath(String cmPath)
	{
		m_targetCMPath = cmPath;
	}
	
	public String getCMPath()
	{
	  return m_targetCMPath;
	}
	
	public void setLabel(String label)
	{
		m_targetLabel = label;
	}
	
	public String getLabel()
	{
	  return m_targetLabel;
	}
	
	public Vector getParams()
	{
	  return m_parameters;
	}
  
	public Vector getSearchPathObjects()
	{
	  return m_searchPathObjects;
	}
	
	/**
	 * XML format is <br>
	 * 
   * <DrillTarget><br>
	 * &nbsp;&lt;cmPath&gt;&nbsp;</cmPath><br>
	 * &nbsp;&nbsp;&lt;Parameter&gt;<br>
	 * &nbsp;&nbsp;&nbsp;&lt;name&gt;<br>
	 * &nbsp;&nbsp;&nbsp;&lt;/name&gt;<br>
	 * &nbsp;&nbsp;&nbsp;&lt;type&gt;<br>
	 * &nbsp;&nbsp;&nbsp;&lt;/type&gt;<br>
	 * &nbsp;&nbsp;&lt;/Parameter&gt;<br>
	 * &nbsp;&lt;pathObj&gt;&nbsp;item1&nbsp;&lt;/pathObj&gt;<br>
	 * &nbsp;&lt;pathObj&gt;&nbsp;item2&nbsp;&lt;/pathObj&gt;<br>
	 * &lt;/DrillTarget&gt;<br>
	 * @return xml
	 */
  public String toXML(){
    StringBuffer sb = new StringBuffer();

    // Elements come in a fixed order: cmPath, then every Parameter with its name and type, then
    // one pathObj per search-path object.
    sb.append(XMLHelper.openTag("DrillTarget"));
    //cmpath
    sb.append(XMLHelper.openTag("cmPath"));
    sb.append(XMLHelper.encodeXml(m_targetCMPath));
    sb.append(XMLHelper.closeTag("cmPath"));
        
    for(int i=0; i<m_parameters.size(); i++){
        DrillTargetParam param = (DrillTargetParam)m_parameters.elementAt(i);
        sb.append(XMLHelper.openTag("Parameter"));
        
        // name
        sb.append(XMLHelper.openTag("name"));
        sb.append(XMLHelper.encodeXml(param.getName()));
        sb.append(XMLHelper.closeTag("name"));
        
        // type
        sb.append(XMLHelper.openTag("type"));
        sb.append(XMLHelper.encodeXml(param.getType()));
        sb.append(XMLHelper.closeTag("type"));
        
        //close Parameter
        sb.append(XMLHelper.closeTag("Parameter"));
    }      
        
    // searchPath path objects
    for(int i=0; i<m_searchPathObjects.size(); i++){
      String path = (String)m_searchPathObjects.elementAt(i);
      sb.append(XMLHelper.openTag("pathObj"));
      sb.append(XMLHelper.encodeXml(path));
      sb.append(XMLHelper.closeTag("pathObj"));
    }  // end for
    
    sb.append(XMLHelper.closeTag("DrillTarget"));
    
    return sb.toString();
  }
  
  
	/**
	 * Parameters with a null name are skipped; when two share a name, the later type replaces the
	 * earlier one in the table.
	 */
	public Hashtable buildPamamTypeHash(){
	  Hashtable hash = new Hashtable();
	  
	  for(int i=0; i<m_parameters.size(); i++){
	    DrillTargetParam param = (DrillTargetParam)m_parameters.elementAt(i);
	    if(param.getName()!=null){
	      hash.put(param.getName() , param.getType());
	    }
	  }
	  return hash;
	}

	/*
	 * see the class docu.
	 */
	public void setIsModelPathSame(boolean isSame){
		this.isModelPathSameAsSource = isSame;
	}
	
  /*
   * see the class docu.
   */
	public boolean isModelPathSameAsSource() {
		return isModelPathSameAsSource ;
	}
}
