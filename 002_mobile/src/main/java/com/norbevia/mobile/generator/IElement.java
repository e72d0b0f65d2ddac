/*
 * Element-tree contract used when generating programs: type code, parent and child navigation,
 * styles, areas, drill contexts, dotted node paths and code emission into a PrintStream. Element
 * implements it, and generators walk the tree through getChildren or numChildren with getChild.
 */
package com.norbevia.mobile.generator;

import java.io.PrintStream;
import java.util.Vector;

public interface IElement extends IGenericElement {
    public Document getDocument();
    public int getElementType();
    public IElement getParent();
    public void setParent(IElement parent);
    public String getName();
    public String getType();
    public Integer getColspan();
    public Integer getRowspan();
    public IElement[] getChildren();
    /**
     * Element ignores the create flag and returns its stored inline style, which may be null.
     */
    public IStyle getUnnamedStyle(boolean create);

    public void generateProgram(IGenerator generator, PrintStream out);

    // debug dump of the tree
    public void debugDumpTree(int level, PrintStream out);
    public void debugDumpObject(PrintStream out);

    public Vector getStyles();
    public Vector getAreas();
    public Vector getDrillContexts();

    public int numChildren();
    public void setNodePath();
    public String getNodePath();

    // access children
    public Element getChild(int index);

    public void generateElement(String blobHref, IGenerator generator,
            PrintStream out);
     
    public IDrillUpDownContext getDrillUpDownContext();
    public IPromptActionHints getPromptActionHints();
    
    public boolean isHidden();
}
