package com.norbevia.mobile.drill;

/**
 * The user issued a drill up or down request
 *
 */
public final class DrillUpDownParam implements IDrillUpDownParam {
	
	/**
	 * Every field goes into the fingerprint, so any field change gives a different cache key.
	 */
	private int renderIDFrom ;
	private String direction;
	private String drillContext;
	private int widgetId;
	private int pageIndex;
	
	/**
	 * 
	 * @param renderIDFrom
	 * @param direction
	 * @param drillContext - ctx after decoding
	 * @param widgetId
	 * @param pageIndex
	 */
	public DrillUpDownParam(int renderIDFrom, String direction, String drillContext, int widgetId, int pageIndex){
		
		this.renderIDFrom = renderIDFrom;
		this.direction = direction;
		this.drillContext = drillContext;
		this.widgetId = widgetId;
		this.pageIndex = pageIndex;
	}
	
	/**
	 * 
	 * @return the renderIDFrom
	 */
	public int getRenderIDFrom() {
		return renderIDFrom;
	}

	/**
	 * 
	 * @param renderIDFrom
	 */
	public void setRenderIDFrom(int renderIDFrom) {
		this.renderIDFrom = renderIDFrom;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.mobile.drill.IDrillUpDownParam#getDirection()
	 */
	@Override
	public String getDirection() {
		return direction;
	}

	/**
	 * 
	 * @param direction
	 */
	public void setDirection(String direction) {
		this.direction = direction;
	}

	@Override
	public String getDrillContext() {
		return drillContext;
	}

	/**
	 * 
	 * @param drillContext
	 */
	public void setDrillContext(String drillContext) {
		this.drillContext = drillContext;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.mobile.drill.IDrillUpDownParam#getWidgetId()
	 */
	@Override
	public int getWidgetId() {
		return widgetId;
	}

	/**
	 * 
	 * @param widgetId
	 */
	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.mobile.drill.IDrillUpDownParam#toFingerPrint()
	 */
	@Override
	public String toFingerPrint() {
		// Example: direction "UP", src 5, ctx "a", widget 2, page 0 gives
		// "DRILLUP;src=5;ctx=a;wid=2;pid=0". Null fields become the text "null".
		return 
		   "DRILL"            //$NON-NLS-1$
		+ direction
		+ ";src="             //$NON-NLS-1$
		+ renderIDFrom
		+ ";ctx="             //$NON-NLS-1$
		+ drillContext
		+ ";wid="             //$NON-NLS-1$
		+ widgetId
		+ ";pid="             //$NON-NLS-1$
		+ pageIndex;
	}

}
