/*
 * Wraps two drill-through contexts behind one interface and forwards each call unchanged,
 * splitting the work as the comment below states. Neither reference is checked, so both must be
 * non-null before any method is called.
 */
package com.norbevia.mobile.drill;

public class HybridDrillContext implements IDrillthroughContext {
  
  private IDrillthroughContext convertedContext;
  private IDrillthroughContext originalContext;

  public HybridDrillContext (IDrillthroughContext convertedContext, IDrillthroughContext originalContext) {
    this.convertedContext = convertedContext;
    this.originalContext = originalContext;
  }

  @Override
  public String getTargetCmPath() {
    return convertedContext.getTargetCmPath();
  }
  
  // the params string comes from the original context, everything else from the converted one
  @Override
  public String generateParmasString() {
    return originalContext.generateParmasString();
  }

  @Override
  public String toPromptAnswer() {
    return convertedContext.toPromptAnswer();
  }

  @Override
  public String toQueryString() {
    return convertedContext.toQueryString();
  }

  @Override
  public String toXML() {
    return convertedContext.toXML();
  }

}
