package com.norbevia.mobile.drill;

/**
 * DrillTargetParam is a parameter of a drill-through target: its name and data type.
 */
public class DrillTargetParam
{
  private String name;
  private String type;

  /**
   * Name and type stay null until the setters fill them.
   */
  public DrillTargetParam()
  {
    this.name = null;
    this.type = null;
  }

  public DrillTargetParam(String name, String type)
  {
    this.name = name;
    this.type = type;
  }

  public String getName()
  {
    return this.name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getType()
  {
    return this.type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

} // end - class DrillTargetParam
