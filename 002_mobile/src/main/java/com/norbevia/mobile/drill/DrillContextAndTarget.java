package com.norbevia.mobile.drill;

import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.xml.XMLHelper;

import java.util.Hashtable;

/**
 * Pairs one context with one target; both start as new empty objects, so the getters never return
 * null unless a setter passes null.
 */
public final class DrillContextAndTarget implements IDrillthroughContext{
	
	private DrillContext context;
	private DrillTargetInfo target;
	
	public DrillContextAndTarget(){
		context = new DrillContext();
		target = new DrillTargetInfo();
	}
	
	public DrillContext getContext() {
	  return context;
	}
	
    public void setContext(DrillContext context) {
      this.context = context;
	}
    
    public DrillTargetInfo getTarget(){
      return target;
    }
    
    public void setTarget(DrillTargetInfo target){
      this.target = target;
    }
	
	@Override
	public String generateParmasString() {
		return context.generateDrillParamsString();
	}

	  /**
	   * Builds the prompt answers for the context parameters, using the
	   * parameter types known from the drill target.<br>
	   * 
	   * @return the prompt answer, or null if there are no parameters
	   */
	  @Override
	  public String toPromptAnswer(){
	    
	    // Returns null instead of an empty promptAnswers element when there are no parameters.
	    if(context.getParameters().size() == 0)
	      {
	        return null;
	      }
	    
	    // Types are looked up by parameter name, so a context parameter with no matching target
	    // parameter gets a null type.
	    Hashtable paramTypes = target.buildPamamTypeHash();

	    StringBuffer sb = new StringBuffer();
	    sb.append("<rds:promptAnswers xmlns:rds=\"http://developer.norbevia.com/schemas/rds/types/2\">");
	    for(int i = 0; i<context.getParameters().size(); i++)
	      {
	        DrillContextParam nv = (DrillContextParam)context.getParameters().elementAt(i);
	        // A parameter with no value, MUN or selections adds an empty string, so the wrapper
	        // can end up empty.
	        sb.append(nv.toPromptAnswers(paramTypes));
	      }
	    sb.append("</rds:promptAnswers>");
	    return sb.toString();
	    
	  }
	  
	  /**
	   * This method generate the name value pairs.<br>
	   * Used in get method.<br>
	   * The format is <br><br>
	   * 
	   * p_param1=value1&p_param2=value2&...
	   * 
	   * @return String generated query string
	   */
	  @Override
	  public String toQueryString(){
	    
	    StringBuffer sb = new StringBuffer();
	    for(int i = 0; i<context.getParameters().size(); i++){
	      DrillContextParam nv = (DrillContextParam)context.getParameters().elementAt(i);
	      // Values are form-encoded but names are not, and neither is null-checked, so a null
	      // value appears as the text "null".
	      sb.append("p_" + nv.getName() + "=" + CMUrlHelper.encodeUrl(String.valueOf(nv.getValue())));
	      // Separators go only between pairs, so the string has no trailing "&".
	      if(i!=context.getParameters().size() - 1)
	        {
	          sb.append("&");
	        }
	    }
	    return sb.toString();
	  }
	  
	  /**
	   * For CmPath request, this method can be used.
	   * 
	   * xml format for drill-through request<br><br>
	   * 
	   * <DrillThrough><br>
	   * &nbsp;&nbsp;&lt;DrillContext&gt;<br>
	   * &nbsp;&nbsp;&lt;/DrillContext&gt;<br>
	   * &nbsp;&nbsp;&lt;DrillTarget&gt;<br>
	   * &nbsp;&nbsp;&lt;/DrillTarget&gt;<br>
	   * </DrillThrough><br>
	   * 
	   * @return xml
	   */
	  @Override
	  public String toXML(){
	    StringBuffer sb = new StringBuffer();
	    sb.append(XMLHelper.openTag("DrillThrough"));
	    sb.append(context.toXML());
	    sb.append(target.toXML());
	    sb.append(XMLHelper.closeTag("DrillThrough"));
	    return sb.toString();
	  }
	  
	  @Override
	  public String getTargetCmPath(){
		  return target.getCMPath();
	  }
	
}
