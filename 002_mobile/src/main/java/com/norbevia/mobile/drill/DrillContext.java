/*
 * Holds one drill-through context: a widget ID, the index of the drill target it points to, and an
 * ordered list of DrillContextParam entries. Parameters are appended in order, and setParameterMun
 * attaches a MUN to whichever was added last, so each add must come before its MUN call. The list
 * is serialised two ways: a semicolon-separated string capped at 1000 characters, and a
 * DrillContext XML fragment that a drill-through request places beside the target's XML.
 */
package com.norbevia.mobile.drill;

import com.norbevia.mobile.common.CMLinkedHashtable;
import com.norbevia.mobile.xml.XMLHelper;

import java.util.Enumeration;
import java.util.Vector;

/**
 * include drill target index
 *         and drill-through parameters   :  Vector <DrillContextParam>
 *         
 * note: Do not confuse this with DrillContextParam 
 * 
 */
public class DrillContext{
	
	/**
	 * Both IDs start at -1; DrillHelper treats a widget ID of -1 on the first context as a signal
	 * not to filter targets by widget.
	 */
	private int widgetID;
	private int m_drillIndex;
	private Vector m_parameters;
	
	/**
	 * Upper bound for the string from generateDrillParamsString; a longer result is cut to exactly
	 * this many characters.
	 */
	private final int MAX_SIGNATURE_LEN_IN_TABLE=1000;
	
	public DrillContext(){
		widgetID = -1;
		m_drillIndex = -1;
		m_parameters = new Vector();
	}
	
	
	public void addParameter(String name, String value)
	{
		addParameter(new DrillContextParam(name, value));
	}
	
	public void addParameter(DrillContextParam parameter)
	{
		m_parameters.addElement(parameter);
	}
	
	/**
	 * Only the most recently added parameter gets the MUN; with no parameters the call does
	 * nothing.
	 */
	public void setParameterMun(String mun){
    int size = m_parameters.size();
    if(size != 0){
      DrillContextParam parameter = (DrillContextParam)m_parameters.elementAt(size -1);
      parameter.setMun(mun);
    }
	}
	
	public void setDrillIndex(int index)
	{
		 m_drillIndex = index;
	}
	
	public int getDrillIndex(){
		return m_drillIndex;
	}
	
	public Vector getParameters()
	{
		return m_parameters;
	}
  
  /**
   * Convert the all parameter to a query string.<br>
   * The format of query string is <br>
   * param1Name=param1Value;param2Name=param2Value;...
   */
  
  public String generateDrillParamsString(){
    
    StringBuffer sb = new StringBuffer();
    
    // Each parameter becomes name=value followed by a semicolon, so region with value West gives
    // region=West; and the separator is appended after the last parameter too.
    for(int i = 0; i<m_parameters.size();i++){
      DrillContextParam param = (DrillContextParam)m_parameters.elementAt(i);
      sb.append(param.getName());
      sb.append("=");
      
      if(param.getValue()!=null){
          sb.append(param.getValue());
      }
      else{
          // Selections are read only when the plain value is null; each pair is written
          // display:use followed by a bar, so display D and use U give D:U|, and a parameter with
          // neither value nor selections gives just name=;.
          if(param.getSelections()!=null){
              CMLinkedHashtable selections = param.getSelections();
              Enumeration keys = selections.keys();

              while(keys.hasMoreElements()){
                  String dispVal = (String)keys.nextElement();
                  String useVal = (String)selections.get(dispVal);
                  sb.append(dispVal).append(":").append(useVal).append("|");
              }
          }
      }
      sb.append(";");
    }
    String result = sb.toString();
    return result.length() <= MAX_SIGNATURE_LEN_IN_TABLE ? result : result.substring(0,MAX_SIGNATURE_LEN_IN_TABLE);
  }
  
  /**
   * Convert DrillContext into xml.<br><br>
   * 
   * The XML format is:<br>
   * <DrillContext><br>
   * &nbsp;&nbsp;&lt;DrillIndex&gt;<br>
   * &nbsp;&nbsp;&lt;Parameter&gt;<br>
   * </DrillContext><br>
   * 
   * @return xml string
   */
  public String toXML()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(XMLHelper.openTag("DrillContext"));

    // drillIndex
    sb.append(XMLHelper.openTag("DrillIndex"));
    sb.append(m_drillIndex);
    sb.append(XMLHelper.closeTag("DrillIndex"));
    
    // parameters
    for (int i=0; i<m_parameters.size(); i++)
    {
      DrillContextParam param = (DrillContextParam)m_parameters.elementAt(i);
      sb.append(XMLHelper.openTag("Parameter"));
      
      // name
      sb.append(XMLHelper.openTag("name"));
      sb.append(XMLHelper.encodeXml(param.getName()));
      sb.append(XMLHelper.closeTag("name"));
      
      // value
      sb.append(XMLHelper.openTag("value"));
      sb.append(XMLHelper.encodeXml(param.getValue()));
      sb.append(XMLHelper.closeTag("value"));
      
      // mun
      sb.append(XMLHelper.openTag("mun"));
      // The mun element is written every time and left empty when no MUN is set, so the XML shape
      // does not depend on it.
      if (param.getMun() != null)
      {
        sb.append(XMLHelper.encodeXml(param.getMun()));
      }
      sb.append(XMLHelper.closeTag("mun"));
      
      sb.append(XMLHelper.closeTag("Parameter"));
    }  // end for (int i=0; i<m_parameters.size(); i++)
    
    sb.append(XMLHelper.closeTag("DrillContext"));
    return sb.toString();
  }
  
  public int getWidgetID() {
    return widgetID;
  }


  public void setWidgetID(int widgetID) {
    this.widgetID = widgetID;
  }
  
}
