package com.norbevia.mobile.generator.input.ldx;

/**
 * Watches report content: the start tag of each content object pushes a fresh state of the
 * matching element class and is replayed into it; the element state pops itself at its end tag.
 * On its own end token the observer pops itself and replays the token to the state below.
 */
public class LdxSourceObserver extends ObserverFSM {

	/**
	 * The element state constructors need the LdxSourceHandler type, so the handler is also kept
	 * here under that type.
	 */
	protected LdxSourceHandler m_sourceHandler;

	public LdxSourceObserver(LdxSourceHandler handler, int endToken) {
		super(handler, endToken);
		m_sourceHandler = handler;
	}

	public void processEvent(int theEvent) {
		// A non-null result means the token starts a content object.
		LdxHandler.FilterFSM element = createElement(theEvent);
		if (element != null) {
			// Pushed before the replay. Otherwise the start token would come back to this observer
			// and create another state.
			m_handler.pushFsm(element);
			m_handler.injectEvent(theEvent);
		} else {
			// Anything that does not start an object goes to ObserverFSM, including this
			// observer's own end token.
			super.processEvent(theEvent);
		}
	}

	/**
	 * A new state per object, since the element states keep their own state while they run.
	 * Returns null for any token that does not start a content object.
	 */
	protected LdxHandler.FilterFSM createElement(int token) {
		switch (token) {
		case LdxHandler.TOKEN_LST_O:
			return new LdxListElement(m_sourceHandler);
		case LdxHandler.TOKEN_CTAB_O:
			return new LdxCrosstabElement(m_sourceHandler);
		case LdxHandler.TOKEN_TXT_O:
			return new LdxTextFrameElement(m_sourceHandler);
		case LdxHandler.TOKEN_IMG_O:
			return new LdxImageElement(m_sourceHandler);
		case LdxHandler.TOKEN_CHT_O:
			return new LdxChartElement(m_sourceHandler);
		case LdxHandler.TOKEN_HTML_O:
			return new LdxHtmlElement(m_sourceHandler);
		case LdxHandler.TOKEN_LOCATIONREFERENCE_O:
			return new LdxLocRefElement(m_sourceHandler);
		case LdxHandler.TOKEN_RPT_O:
			return new LdxRepeaterElement(m_sourceHandler);
		case LdxHandler.TOKEN_RPTTBL_O:
			return new LdxRepeaterTableElement(m_sourceHandler);
		case LdxHandler.TOKEN_HLINK_O:
			return new LdxHLinkElement(m_sourceHandler);
		case LdxHandler.TOKEN_WIDGET_O:
			return new LdxWidgetElement(m_sourceHandler);
		case LdxHandler.TOKEN_TBL_O:
			return new LdxLayoutTableElement(m_sourceHandler);
		case LdxHandler.TOKEN_BLK_O:
			return new LdxBlockElement(m_sourceHandler);
		case LdxHandler.TOKEN_BUX_WIDGET_O:
			return new LdxBuxWidgetElement(m_sourceHandler);
		// An error inside content gets a fresh error state each time, unlike the single shared one
		// at the document root.
		case LdxHandler.TOKEN_RDSERROR_O:
		case LdxHandler.TOKEN_ERROR_O:
			return new LdxErrorElement(m_sourceHandler);
		case LdxHandler.TOKEN_P_BTN_O:
			return new LdxPromptButtonElement(m_sourceHandler);
		case LdxHandler.TOKEN_P_TXTBOX_O:
			return new LdxPromptTextBoxElement(m_sourceHandler);
		case LdxHandler.TOKEN_P_VALUE_O:
			return new LdxPromptValueElement(m_sourceHandler);
		case LdxHandler.TOKEN_P_DATE_O:
			return new LdxPromptDateElement(m_sourceHandler);
		case LdxHandler.TOKEN_P_TIME_O:
			return new LdxPromptTimeElement(m_sourceHandler);
		case LdxHandler.TOKEN_P_DTIME_O:
			return new LdxPromptDateTimeElement(m_sourceHandler);
		case LdxHandler.TOKEN_P_INTRVL_O:
			return new LdxPromptIntervalElement(m_sourceHandler);
		case LdxHandler.TOKEN_P_DSRC_O:
			return new LdxPromptDataSourceElement(m_sourceHandler);
		case LdxHandler.TOKEN_P_SRCH_O:
			return new LdxPromptSearchAndSelectElement(m_sourceHandler);
		case LdxHandler.TOKEN_P_TREE_O:
			return new LdxPromptTreeElement(m_sourceHandler);
		// Null makes processEvent hand the token to ObserverFSM.
		default:
			return null;
		}
	}
}
