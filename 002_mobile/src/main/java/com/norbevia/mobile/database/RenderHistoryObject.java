package com.norbevia.mobile.database;

/**
 * This is a plain pair of a history id and a render id with no checks on either value.
 */
public class RenderHistoryObject {

  /**
   * The history ID
   */
  private int historyID;

  /**
   * The render ID
   */
  private int renderID;

  /**
   * Constructor
   *
   * @param historyID The history ID
   * @param renderID  The render ID
   */
  public RenderHistoryObject(int historyID, int renderID) {
    this.historyID = historyID;
    this.renderID = renderID;
  }

  public int getHistoryID() {
    return historyID;
  }

  public void setHistoryID(int historyID) {
    this.historyID = historyID;
  }

  public int getRenderID() {
    return renderID;
  }

  public void setRenderID(int renderID) {
    this.renderID = renderID;
  }
}
