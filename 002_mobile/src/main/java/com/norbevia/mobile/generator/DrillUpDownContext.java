package com.norbevia.mobile.generator;

/**
 * This class holds information related to drill up and drill down
 * for a specific column or row element.
 */
public class DrillUpDownContext implements IDrillUpDownContext {
    private boolean canDrillUp;
    private boolean canDrillDown;
    private String ctx;
    private int widgetNumber;

    /**
     * Constructs a DrillUpDownContext by initializing its fields.
     */
    public DrillUpDownContext() {
        canDrillUp = false;
        canDrillDown = false;
        // An empty context means no drill context has been set.
        ctx = "";
        // -1 means no widget is attached.
        widgetNumber = -1;
    }

    /**
     * @return the canDrillDown
     */
    public boolean getCanDrillDown() {
        return canDrillDown;
    }

    /**
     * @return the canDrillUp
     */
    public boolean getCanDrillUp() {
        return canDrillUp;
    }

    /**
     * @return the drill up/down context
     */
    public String getDrillUpDownContext() {
        return ctx;
    }

    /**
     * @param canDrilldown the canDrillDown to set
     */
    public void setCanDrillDown(final boolean canDrilldown) {
        canDrillDown = canDrilldown;
    }

    /**
     * @param canDrillup the canDrillUp to set
     */
    public void setCanDrillUp(final boolean canDrillup) {
        canDrillUp = canDrillup;
    }

    /**
     * Sets the drill up/down context
     * @param ctx The context
     */
    public void setDrillUpDownContext(String ctx) {
        // Remove the leading or trailing "::" such as ::something or something::
        if (ctx.startsWith("::")) {
            ctx = ctx.substring(2);
        } 
        if (ctx.endsWith("::")) {
            ctx = ctx.substring(0,ctx.length() - 2);
        }
        this.ctx = ctx;
    }

    /**
     * Sets the drill up/down widget
     * @param aWidget The widget number
     */
    public void setDrillUpDownWidget(int aWidget) {
    	this.widgetNumber = aWidget;
    }

    /**
     * @return The drill up/down widget
     */
    public int getDrillUpDownWidget() {
    	return widgetNumber;
    }

    /**
     * Creates a clone of this DrillUpDownContext
     * @return A copy of this drill context
     */
    public IDrillUpDownContext clone() {
        DrillUpDownContext clone = new DrillUpDownContext();
        clone.setCanDrillDown(canDrillDown);
        clone.setCanDrillUp(canDrillUp);
        // Passes through the trimming setter; the value is already trimmed unless it began with a
        // doubled "::".
        clone.setDrillUpDownContext(ctx);
        clone.setDrillUpDownWidget(widgetNumber);
        return clone;
    }
}
