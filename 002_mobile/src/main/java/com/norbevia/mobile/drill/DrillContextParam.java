/*
 * Holds one drill-through parameter: a name, a plain value, an optional MUN and an optional table
 * of prompt selections. Callers fill it through the setters or addSelection, and toPromptAnswers
 * turns it into an rds:promptValues fragment. Once a selections table exists it alone decides that
 * output; otherwise the MUN wins over the value, and a parameter with neither yields an empty
 * string.
 */
package com.norbevia.mobile.drill;

import com.norbevia.mobile.common.CMLinkedHashtable;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * DrillContextParam is a param used in DrillContext, 
 * with optional prompt value selections.
 * 
 */  


public class DrillContextParam
{
	/**
	 * Passed only to VM.log, to tag the entries written by toPromptAnswers.
	 */
	private static Class CLASS = DrillContextParam.class;
	
  private String name;
  private String value;
  private String mun;
  /**
   * Null until the first addSelection call; DrillContext and toPromptAnswers both test it for null
   * to choose between the selections and the plain value.
   */
  private CMLinkedHashtable selections;

  public DrillContextParam()
  {
    this.name = null;
    this.value = null;
  }

  public DrillContextParam(String name, String value)
  {
    this.name = name;
    this.value = value;
  }
   public void setMun(String mun)
   {
     this.mun = mun;
   }
   
  public String getName()
  {
    return this.name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getValue()
  {
    return this.value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

   public String getMun()
   {
     return this.mun;
   }
   
  public CMLinkedHashtable getSelections(){
      return this.selections;
  }
  
  // selections are keyed by display value
  public void addSelection(String useValue, String displayValue){
      if(this.selections==null){
        this.selections =new CMLinkedHashtable();
      }
      this.selections.put(displayValue, useValue);
  }
  
  /**
   * generate the prompt answers.
   * <br>
   * format for prompt answer
   * <br>
   * <rds:promptValues>
   * <rds:name>name1</rds:name>
   * <rds:values>
   * <rds:item>
   * <rds:SimplePValue>
   * <rds:inclusive>true</rds:inclusive>
   * <rds:useValue>VALUE</rds:useValue>
   * </rds:SimplePValue>
   * </rds:item>
   * </rds:values>
   * </rds:promptValues>
   * 
   * @param typeHash parameter types by name, used for logging
   * @return String of PromptAnswers
   */
  
  public String toPromptAnswers(Hashtable typeHash){
      StringBuffer sb = new StringBuffer();
      // With selections present the value and MUN are ignored and one rds:item is written per
      // entry, in the order the keys enumeration gives, carrying the use value; the display key
      // itself is not written.
      if(this.selections!=null){
    	  //<rds:promptValues>
          sb.append( "<rds:promptValues>");
          sb.append( "<rds:name>");
          sb.append(XMLHelper.encodeXml(getName()));
          sb.append( "</rds:name>");
          sb.append( "<rds:values>");
      
          //selections
        
          Enumeration e = selections.keys();
    
          while(e.hasMoreElements()){
              String key = (String)e.nextElement();      
              String value = (String)selections.get(key);
              sb.append( "<rds:item>");
              sb.append( "<rds:SimplePValue>");
              sb.append( "<rds:inclusive>true</rds:inclusive>");
              sb.append( "<rds:useValue>");
              sb.append(XMLHelper.encodeXml(value));
              sb.append( "</rds:useValue>");
              sb.append( "</rds:SimplePValue>");
              sb.append( "</rds:item>");
          }          
          sb.append( "</rds:values>");
          sb.append( "</rds:promptValues>");
      }else{
          // Null and zero-length count alike here; returning an empty string lets
          // DrillContextAndTarget append this parameter without emitting a promptValues element
          // that has no use value.
          if((this.getValue()==null || this.getValue().length()==0) && 
                  (this.getMun()==null || this.getMun().length()==0)){
              return "";
          }
    
          sb.append( "<rds:promptValues>");
          sb.append( "<rds:name>");
          sb.append(XMLHelper.encodeXml(getName()));
          sb.append( "</rds:name>");
          sb.append( "<rds:values>");
          sb.append( "<rds:item>");
          sb.append( "<rds:SimplePValue>");
          sb.append( "<rds:inclusive>true</rds:inclusive>");
          sb.append( "<rds:useValue>");
          String name = getName();
          // The type looked up from typeHash only feeds the log lines below; it does not change
          // the XML.
          String paramType = (String)typeHash.get(name);
          
          // the MUN, when present, takes precedence over the plain value
          if(getMun() !=null && getMun().length()!=0)
          {
            sb.append(XMLHelper.encodeXml(getMun()));  
            VM.log(CLASS, 0,"drill through name->" + name +
                " type:" + paramType + " value:" + getValue()+" mun:"+getMun());
          }
          else
          {
            
            sb.append(XMLHelper.encodeXml(getValue()));
            VM.log(CLASS, 0,"drill through name:"+name+" type:"+paramType+" value:"+getValue());
          }
          
          
          sb.append( "</rds:useValue>");
          sb.append( "</rds:SimplePValue>");
          sb.append( "</rds:item>");
          sb.append( "</rds:values>");
          sb.append( "</rds:promptValues>");
      }
      return sb.toString();
  }
  
  
} // end - class DrillContextParam
