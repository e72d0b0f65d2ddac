/*
 * Supplies a do-nothing IElement through one lazily created shared instance. Every setter and
 * adder ignores its argument, and every object-valued getter returns null. numChildren and
 * getElementType return 0, and isHidden returns false. SimpleElementStack hands this instance out
 * from emptyInstance, so code that receives it can call any IElement method without a type check.
 * It must still check object results for null before using them.
 */
package com.norbevia.mobile.generator;

import com.norbevia.mobile.drill.DrillContext;
import com.norbevia.mobile.drill.DrillTargetInfo;
import com.norbevia.mobile.prompts.Prompt;

import java.io.PrintStream;
import java.util.Vector;

public class NullElement implements IElement {

    /**
     * Stays null until the first instance() call; after that it holds the one object that every
     * later call returns.
     */
    private static NullElement m_singleton = null;

    public static NullElement instance() {
        // Creates the object only on the first call, so repeated calls return the same reference
        // and a caller can recognise the empty element with ==.
        if (m_singleton == null) {
            m_singleton = new NullElement();
        }
        return m_singleton;
    }

    public void addChild(IGenericElement child) {
    }

    public void addDrillInfo(DrillTargetInfo drillInfo) {
    }

    public void debugDumpObject(PrintStream out) {
    }

    public void debugDumpTree(int level, PrintStream out) {
    }

    public void generateProgram(IGenerator generator, PrintStream out) {
    }

    public void setMap(String map) {
    }

    public Vector getAreas() {
        return null;
    }

    public Prompt getPrompt() {
        return null;
    }

    /**
     * Returns null rather than an empty array, while numChildren reports 0; a loop bounded by
     * numChildren never reaches getChild, but code that walks getChildren directly needs a null
     * check.
     */
    public IElement[] getChildren() {
        return null;
    }

    public Integer getColspan() {
        return null;
    }

    public Vector getDrillContexts() {
        return null;
    }

    public int getElementType() {
        return 0;
    }

    public String getID() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Document getDocument() {
        return null;
    }

    public IElement getParent() {
        return null;
    }

    public Integer getRowspan() {
        return null;
    }

    public Vector getStyles() {
        return null;
    }

    public String getType() {
        return null;
    }

    public IStyle getUnnamedStyle(boolean create) {
        return null;
    }

    public void setColspan(Integer colspan) {
    }

    public void setDrillContexts(Vector drillTargets) {
    }

    public void setHeight(int height) {
    }

    public void setIsTitle(boolean isTitle) {
    }

    public void setParent(IElement parent) {
    }

    public void setRowspan(Integer rowspan) {
    }

    public void setUrl(String url) {
    }

    public void setValue(String textNode) {
    }

    public void setWidth(int width) {
    }

    public Element getChild(int index) {
        return null;
    }

    public String getNodePath() {
        return null;
    }

    public int numChildren() {
        return 0;
    }

    public void setNodePath() {
    }

    public void setIsLayout(boolean isLayout) {
    }

    /**
     * Reports not hidden, so filters that drop hidden elements keep this one.
     */
    public boolean isHidden() {
        return false;
    }

    public void removeHidden() {
    }

    /**
     * Returns at once without touching any path, so the declared StackOverflowError is never
     * raised from here.
     */
    public void resetNodePath(String parentPath, int index)
            throws StackOverflowError {
    }

    public void generateElement(String contentItemId, IGenerator generator,
            java.io.PrintStream out) {
    }

    public IDrillUpDownContext getDrillUpDownContext() {
        return null;
    }

    public IPromptActionHints getPromptActionHints() {
        return null;
    }

    public void setID(String id) {
    }

    public void addDrillContext(DrillContext drillContext) {
    }

    public void addStyle(String styleName) {
    }

    public void setCanDrillUp(boolean b) {
    }

    public void setCanDrillDown(boolean b) {
    }

    public void setDrillUpDownContext(String context) {
    }

    public void setDrillUpDownWidget(int widgetIdx) {
    }

    public void addArea(Area area) {
    }
}
