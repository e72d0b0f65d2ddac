/*
 * Wraps one element per output, keyed "vm" and "html", so a single element in the build tree
 * drives both output trees. Setters loop over every key in the map and forward the call. getID,
 * getAreas and toString read the vm child, and getPrompt reads the html one. Children are added
 * wrapper to wrapper, so each output's tree stays parallel to the other.
 */
package com.norbevia.mobile.generator;

import com.norbevia.mobile.drill.DrillContext;
import com.norbevia.mobile.drill.DrillTargetInfo;
import com.norbevia.mobile.prompts.Prompt;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class MultiElement implements IGenericElement {

    /**
     * Keys are output names. The constructors and MultiDocument use only "vm" and "html", but
     * addElement accepts any key, and the loops below forward to whatever keys are present.
     */
    private Map<String, IElement> elements;

    /**
     * Fills both slots with NullElement.instance(), so forwarded calls reach an object rather than
     * null until addElement replaces it.
     */
    public MultiElement() {
        this(NullElement.instance(), NullElement.instance());
    }

    /**
     * Builds a new Element from each child of the source, so every child must be an Element or the
     * cast fails. The copy gets its own map, so keys added to it later do not reach the source.
     */
    public MultiElement(MultiElement me) {
        elements = new HashMap<String, IElement>();

        for (String elementType : me.elements.keySet()) {
            elements.put(elementType, new Element((Element) me.getElement(elementType)));
        }
    }

    public MultiElement(IElement vmElement, IElement htmlElement) {
        elements = new HashMap<String, IElement>();
        elements.put("vm", vmElement);
        elements.put("html", htmlElement);
    }

    /**
     * Returns the live map, so changes made through it change this wrapper.
     */
    public Map<String, IElement> getElements() {
        return elements;
    }

    public IElement getElement(String elementType) {
        return elements.get(elementType);
    }

    public void addElement(String elementType, IElement element) {
        elements.put(elementType, element);
    }

    @Override
    public void addChild(IGenericElement theElement) {
        MultiElement th = (MultiElement) theElement;

        for (String elementType : th.elements.keySet()) {
            getElement(elementType).addChild(th.getElement(elementType));
        }
    }

    @Override
    public void addStyle(String className) {
        for (String elementType : elements.keySet()) {
            IElement element = getElement(elementType);
            if (element.getStyles() != null) {
                element.addStyle(className);
            }
        }
    }

    @Override
    public void setCanDrillUp(boolean canDrillUp) {
        // Skips children without a drill up/down context; the three setters below follow the same
        // rule.
        for (String elementType : elements.keySet()) {
            IDrillUpDownContext drillUpDownContext = getElement(elementType).getDrillUpDownContext();

            if (drillUpDownContext != null) {
                drillUpDownContext.setCanDrillUp(canDrillUp);
            }
        }
    }

    @Override
    public void setCanDrillDown(boolean canDrillDown) {
        for (String elementType : elements.keySet()) {
            IDrillUpDownContext drillUpDownContext = getElement(elementType).getDrillUpDownContext();

            if (drillUpDownContext != null) {
                drillUpDownContext.setCanDrillDown(canDrillDown);
            }
        }
    }

    @Override
    public void setDrillUpDownContext(String context) {
        for (String elementType : elements.keySet()) {
            IDrillUpDownContext drillUpDownContext = getElement(elementType).getDrillUpDownContext();

            if (drillUpDownContext != null) {
                drillUpDownContext.setDrillUpDownContext(context);
            }
        }
    }

    @Override
    public void setDrillUpDownWidget(int drillUpDownWidget) {
        for (String elementType : elements.keySet()) {
            IDrillUpDownContext drillUpDownContext = getElement(elementType).getDrillUpDownContext();

            if (drillUpDownContext != null) {
                drillUpDownContext.setDrillUpDownWidget(drillUpDownWidget);
            }
        }
    }

    @Override
    public void addDrillContext(DrillContext context) {
        for (String elementType : elements.keySet()) {
            getElement(elementType).addDrillContext(context);
        }
    }

    @Override
    public void setIsTitle(boolean isTitle) {
        for (String elementType : elements.keySet()) {
            getElement(elementType).setIsTitle(isTitle);
        }
    }

    @Override
    public Vector getAreas() {
        IElement vmElement = getVMElement();
        return vmElement == null ? null : vmElement.getAreas();
    }

    @Override
    public void addArea(Area area) {
        for (String elementType : elements.keySet()) {
            getElement(elementType).addArea(area);
        }
    }

    @Override
    public void setWidth(int width) {
        for (String elementType : elements.keySet()) {
            getElement(elementType).setWidth(width);
        }
    }

    @Override
    public void setHeight(int height) {
        for (String elementType : elements.keySet()) {
            getElement(elementType).setHeight(height);
        }

    }

    @Override
    public void setIsLayout(boolean isLayout) {
        for (String elementType : elements.keySet()) {
            getElement(elementType).setIsLayout(isLayout);
        }
    }

    @Override
    public void setColspan(Integer value) {
        for (String elementType : elements.keySet()) {
            getElement(elementType).setColspan(value);
        }

    }

    @Override
    public void setRowspan(Integer value) {
        for (String elementType : elements.keySet()) {
            getElement(elementType).setRowspan(value);
        }
    }

    @Override
    public void setValue(String value) {
        for (String elementType : elements.keySet()) {
            getElement(elementType).setValue(value);
        }
    }

    @Override
    public void setUrl(String url) {
        for (String elementType : elements.keySet()) {
            getElement(elementType).setUrl(url);
        }
    }

    @Override
    public String getID() {
        return getVMElement().getID();
    }

    @Override
    public void setID(String id) {
        for (String elementType : elements.keySet()) {
            getElement(elementType).setID(id);
        }
    }

    @Override
    public void setMap(String map) {
        for (String elementType : elements.keySet()) {
            getElement(elementType).setMap(map);
        }
    }

    @Override
    public void addDrillInfo(DrillTargetInfo drillInfo) {
        for (String elementType : elements.keySet()) {
            getElement(elementType).addDrillInfo(drillInfo);
        }
    }

    @Override
    public void removeHidden() {
        for (String elementType : elements.keySet()) {
            getElement(elementType).removeHidden();
        }
    }

    @Override
    public void resetNodePath(String parentPath, int nodePosition) throws StackOverflowError {
        for (String elementType : elements.keySet()) {
            getElement(elementType).resetNodePath(parentPath, nodePosition);
        }
    }

    @Override
    public String toString() {
        return getVMElement().toString();
    }

    private IElement getVMElement() {
        return elements.get("vm");
    }

	@Override
	public Prompt getPrompt() {
		IElement currentElement = getElement("html");
		return currentElement.getPrompt();
	}
}
