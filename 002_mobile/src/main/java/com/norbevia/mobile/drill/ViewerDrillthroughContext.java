package com.norbevia.mobile.drill;

/**
 * Drill-through context for viewer requests, carrying the drill-through XML as is.
 * 
 */
public class ViewerDrillthroughContext implements IDrillthroughContext{

  /**
   * Held and returned unchanged by toXML.
   */
  private String xml;                 //xml of viewer drill-through content
  private String sourceCmPath;
  private String requestHash;
  private String targetCmPath;
  
  public ViewerDrillthroughContext(String xml, String srcCmPath, String targetCmPath,  String signature) {
    this.xml = xml;
    this.sourceCmPath = srcCmPath;
    this.targetCmPath = targetCmPath;
    this.requestHash = signature;
  }

  public String getXml(){
    return xml;
  }
  
  @Override
  public String generateParmasString() {
    // Example: source "A", hash "H" gives "src=A;hash=H".
    return "src=" + this.sourceCmPath + ";hash=" + this.requestHash; //$NON-NLS-1$ //$NON-NLS-2$
  }

    @Override
    public String getTargetCmPath() {
        // strip leading "defaultOutput(" and everything from the first ","
        if (this.targetCmPath != null && this.targetCmPath.startsWith("defaultOutput(")) { //$NON-NLS-1$
            // The field itself is rewritten, so the stripping runs at most once and later calls
            // return the cached result. Example: "defaultOutput(/x,y)" becomes "/x".
            this.targetCmPath = this.targetCmPath.substring("defaultOutput(".length()); //$NON-NLS-1$
            int endIndex = this.targetCmPath.indexOf(",");   //$NON-NLS-1$
            if (endIndex != -1) {
                this.targetCmPath = this.targetCmPath.substring(0, endIndex);
            }
        }
        return this.targetCmPath;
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
    return this.xml;
  }
}
