/*
 * Drill-through context known only by its target path and a signature: its parameters string has
 * the form dst=T;hash=S for target T and signature S, and it returns null for prompt answer, query
 * string and XML.
 */
package com.norbevia.mobile.drill;

public class PackageDrillContext implements IDrillthroughContext {
  
  private String context;
  private String target;
  private String signature;
  
  public PackageDrillContext (String context, String target, String signature) {
    this.context = context;
    this.target = target;
    this.signature = signature;
  }

  @Override
  public String getTargetCmPath() {
    return target;
  }
  
  @Override
  public String generateParmasString() {
    return "dst=" + target + ";hash=" + signature; //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public String toPromptAnswer() {
    return null;
  }

  @Override
  public String toQueryString() {
    return null;
  }

  @Override
  public String toXML() {
    return null;
  }
  
  

}
