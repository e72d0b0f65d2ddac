/*
 * Keeps a stack of scenes for one render: gotoPage puts a page scene at the bottom, and each scene
 * above it is a focused view built from the selection in the scene below. Navigation methods read
 * the top scene, ask VMRender to build a new scene, zoom it, push it with a focus mode and attach
 * a tooltip loaded through the resource manager. Page and object scenes are pushed with mode 0;
 * row and column scenes are pushed with their focus value of 1 or 2, which tableFocusHelper and
 * parentSceneMarkCell check later. sendKey maps keys to these operations, gated by the top scene's
 * enabled-command bits. Every stack read or change is done while holding this manager's lock.
 */
package com.norbevia.mobile.vm.render;

import com.norbevia.mobile.client.IClientApplication;
import com.norbevia.mobile.client.tasks.FocusSelectedObjectTask;
import com.norbevia.mobile.client.tasks.GotoPageTask;
import com.norbevia.mobile.client.tasks.ZoomSceneInTask;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.common.IResourceManager;
import com.norbevia.mobile.common.MobileServiceProxy;
import com.norbevia.mobile.task.IMonitorableTaskRunner;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.IVMCache;
import com.norbevia.mobile.vm.IVMPainter;
import com.norbevia.mobile.vm.IVMSceneHost;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.NodeFinder;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMOptions;
import com.norbevia.mobile.vm.VMRender;
import com.norbevia.mobile.vm.VMScene;
import com.norbevia.mobile.vm.node.CellNode;
import com.norbevia.mobile.vm.node.GroupNode;

import java.util.Stack;

public class SceneManager
{
	/**
	 * Passed as the source class to every VM.log call in this manager.
	 */
	private static final Class CLASS = SceneManager.class;
	private final VMOptions options;
	private final VMRender render;
	private final IResourceManager resourceManager;
	private final IClientApplication clientApplication;
	private final IVMCache cache;
	/**
	 * Holds null when the constructor disables the service, and every zoom and relayout call
	 * passes this field on as it is, null included.
	 */
	private final MobileServiceProxy mobileServiceProxy;
	/**
	 * Starts at 0 and is set only by gotoPage; the page-stepping keys in sendKey add or subtract
	 * one from it.
	 */
	private int currentPageIndex;
	/**
	 * Holds StackItem entries, and the top entry is the visible scene; the Stack is raw, so each
	 * read casts to StackItem.
	 */
	private Stack sceneStack;

	public SceneManager(VMOptions options, VMRender render, IResourceManager resourceManager, IClientApplication clientApplication, IVMCache cache, MobileServiceProxy mobileServiceProxy)
	{
		this.options = options;
		this.render = render;
		this.resourceManager = resourceManager;
		this.clientApplication = clientApplication;
		this.cache = cache;
		this.sceneStack = new Stack();
		// The proxy is kept only when the authentication state is neither 0 nor 3 and the server
		// URL is non-null and non-empty; for example, state 2 with a null URL still stores null.
		boolean useService = true;
		switch (options.getAuthenticationState()) {
		case 0:
		case 3:
			useService = false;
			break;
		default:
			break;
		}
		if ((options.getServerUrl() == null) || (options.getServerUrl().length() == 0))
			useService = false;
		if (useService)
			this.mobileServiceProxy = mobileServiceProxy;
		else
			this.mobileServiceProxy = null;
	}
	
	public VMRender getRender()
	{
		return this.render;
	}

	public int getCurrentPage()
	{
		return this.currentPageIndex;
	}

	/**
	 * Synchronized so that it never peeks while another thread is between a pop and a push.
	 */
	public synchronized VMScene getCurrentScene()
	{
		if (this.sceneStack.isEmpty())
			return null;
		StackItem context = (StackItem) this.sceneStack.peek();
		return context.scene;
	}

	/**
	 * Builds the scene for newPageIndex, zooms it to the configured page zoom, and returns it as
	 * the only scene on the stack.
	 */
	public VMScene gotoPage(int newPageIndex, int cxViewport, int cyViewport, IVMPainter painter, IVMSceneHost host, int tileSize, ITaskMonitor taskMonitor)
			throws CMException
	{
		// Every old scene is disposed before building, so even if buildPageScene throws, the stack
		// is left empty rather than holding stale scenes.
		popAllScenes();
		VMScene pageScene = render.buildPageScene(newPageIndex, cxViewport, cyViewport, painter, host, clientApplication, cache, taskMonitor);
		pageScene.getSelection().selectFirst(1, 0);
		int zoomLevel = options.getPageInitialZoom();
		pageScene.zoomSceneByZoomLevel(painter, zoomLevel, mobileServiceProxy, tileSize, taskMonitor);
		// Updated only after the build and the zoom succeed, so a CMException leaves the previous
		// index in place.
		this.currentPageIndex = newPageIndex;
		pushScene(0, pageScene);
		// Page numbers are shown 1-based, so index 4 in a 12-page render gives "5" and "12" next
		// to the render's meta label.
		String tooltip = resourceManager.formatString(CMIDs.PAGE_TOOLTIP_AT_PAGE_N_OF_N
				,new String[] { render.getMeta().label, Integer.toString(pageScene.getPageIndex() + 1), Integer.toString(render.getPageCount()) } );
		pageScene.setTooltip(tooltip);
		return pageScene;
	}

	/**
	 * Returns the new top scene, or null with the stack unchanged when there is no scene, no
	 * selection, or the build fails.
	 */
	public VMScene focusSelectedObject(int cxViewport, int cyViewport, IVMPainter painter, IVMSceneHost host, int tileSize, ITaskMonitor taskMonitor) throws CMException
	{
		VMScene parentScene = getCurrentScene();
		if (parentScene == null)
		{
			VM.log(CLASS, 2, "can't focus because no visible scene");
			return null;
		}
		if (parentScene.getSelection().getSelectedNode() == null)
		{
			VM.log(CLASS, 2, "can't focus because no selected object");
			return null;
		}
		Node nodeToFocusOn = parentScene.getSelection().getSelectedNode();
		// A node without STYLE_FOCUS_OBJECT but with STYLE_CONTAINS_SUBFOCUSABLE is replaced by its first child that has
		// STYLE_FOCUS_OBJECT and is selectable. If no such child exists, the node itself is focused.
		if (!nodeToFocusOn.checkStyle(Node.STYLE_FOCUS_OBJECT))
		{
			if (nodeToFocusOn.checkStyle(Node.STYLE_CONTAINS_SUBFOCUSABLE))
				// focus on the first selectable child with STYLE_FOCUS_OBJECT, if one exists
				for (int i = 0; i < nodeToFocusOn.getChildCount(); i++)
				{
					Node child = nodeToFocusOn.getChild(i);
					if (child.checkStyle(Node.STYLE_FOCUS_OBJECT) && child.isSelectable())
					{
						nodeToFocusOn = child;
						break;
					}
				}
		}

		// The parent scene is passed so the builder can relate the new scene to it; the parent
		// stays on the stack beneath the new one.
		VMScene newScene = render.buildObjectScene(parentScene, nodeToFocusOn, cxViewport, cyViewport, painter, host, clientApplication, cache, taskMonitor);
		if (newScene == null)
		{
			VM.log(CLASS, 3, "failed to build focus scene");
			return null;
		}
		// A level of 100 skips zooming, and getInitialZoom also returns 100 when the scene has no
		// root node.
		int zoomLevel = getInitialZoom(newScene);
		if (zoomLevel != 100)
			newScene.zoomSceneByZoomLevel(painter, zoomLevel, this.mobileServiceProxy, tileSize, taskMonitor);
		newScene.getSelection().selectFirst(1, 3);
		pushScene(0, newScene);
		// The tooltip is chosen by the type of the node selected in the parent, not by
		// nodeToFocusOn. A container whose child was focused therefore still gets the container's
		// tooltip, and types without a case keep the generic object text.
		String tooltip = resourceManager.loadString(CMIDs.OBJECT_TOOLTIP_OBJECT_FOCUS);
		switch (parentScene.getSelection().getSelectedNode().getType())
		{
		case 2:
			tooltip = resourceManager.loadString(CMIDs.OBJECT_TOOLTIP_TABLE_FOCUS);
			break;
		case 4:
			GroupNode group = (GroupNode) parentScene.getSelection().getSelectedNode();
			switch (group.getGroupType())
			{
			case 2:
				tooltip = resourceManager.loadString(CMIDs.OBJECT_TOOLTIP_HEADER_FOCUS);
				break;
			case 3:
				tooltip = resourceManager.loadString(CMIDs.OBJECT_TOOLTIP_FOOTER_FOCUS);
				break;
			case 4:
				tooltip = resourceManager.loadString(CMIDs.OBJECT_TOOLTIP_IMAGE_FOCUS);
				break;
			case 5:
				tooltip = resourceManager.loadString(CMIDs.OBJECT_TOOLTIP_CHART_FOCUS);
				break;
			default:
				break;
			}
			break;
		case 6:
			tooltip = resourceManager.loadString(CMIDs.OBJECT_TOOLTIP_TEXT_FOCUS);
			break;
		case 8:
			tooltip = resourceManager.loadString(CMIDs.OBJECT_TOOLTIP_IMAGE_FOCUS);
			break;
		default:
			break;
		}
		newScene.setTooltip(tooltip);
		return newScene;
	}

	/**
	 * Pushes the built scene with focus itself as its mode; the tooltip code maps 1 to row and 2
	 * to column. It runs with ITaskMonitor.NULL, so callers cannot monitor or cancel it.
	 */
	public VMScene focusSelectedRowOrColumn(int focus, int cxViewport, int cyViewport, IVMPainter painter, IVMSceneHost host, int tileSize) throws CMException
	{
		VMScene parentScene = getCurrentScene();
		if (parentScene == null)
		{
			VM.log(CLASS, 3, "can't focus because no visible scene");
			return null;
		}
		if (parentScene.getSelection().getSelectedNode() == null)
		{
			VM.log(CLASS, 3, "can't focus because no selected object");
			return null;
		}
		// buildFocusScene reads the parent's current selection, so tableFocusHelper must select
		// the new cell before it calls here.
		VMScene newScene = render.buildFocusScene(parentScene, focus, cxViewport, cyViewport, painter, host, ITaskMonitor.NULL);
		if (newScene == null)
		{
			VM.log(CLASS, 3, "failed to build focus scene");
			return null;
		}
		int zoomLevel = getInitialZoom(newScene);
		if (zoomLevel != 100)
			newScene.zoomSceneByZoomLevel(painter, zoomLevel, this.mobileServiceProxy, tileSize, ITaskMonitor.NULL);
		pushScene(focus, newScene);
		String tooltip = null;
		if (parentScene.getSelection().getSelectedNode().getType() == Node.TYPE_TABLE_CELL)
		{
			// Row and column are 0-based in the cell, so current is shifted by one for display.
			// For example, row 2 of 10 is shown as "3" and "10". Only types other than TYPE_TABLE_CELL leave the
			// tooltip null.
			int current = 0, total = 0;
			String stringID = null;
			CellNode cell = (CellNode) parentScene.getSelection().getSelectedNode();
			switch (focus)
			{
			case 1:
				stringID = CMIDs.FOCUS_TOOLTIP_ROW_FOCUS;
				current = cell.getRow();
				total = cell.getTable().getRowCount();
				break;
			case 2:
				stringID = CMIDs.FOCUS_TOOLTIP_COLUMN_FOCUS;
				current = cell.getColumn();
				total = cell.getTable().getColumnCount();
				break;
			default:
				break;
			}
			tooltip = resourceManager.formatString(stringID
					, new String[] { Integer.toString(current + 1), Integer.toString(total) } );
		}
		newScene.setTooltip(tooltip);
		return newScene;
	}

	/**
	 * A mode of 0 tells tableFocusHelper to keep the current row or column mode while moving by
	 * drow and dcol.
	 */
	public VMScene moveRowColumn(int drow, int dcol, int cxViewport, int cyViewport, IVMPainter painter, IVMSceneHost host, int tileSize) throws CMException
	{
		return tableFocusHelper(0, drow, dcol, cxViewport, cyViewport, painter, host, tileSize);
	}

	/**
	 * Passes newMode with zero offsets; tableFocusHelper treats a newMode of 0 as keeping the
	 * current mode.
	 */
	public VMScene changeFocusMode(int newMode, int cxViewport, int cyViewport, IVMPainter painter, IVMSceneHost host, int tileSize) throws CMException
	{
		return tableFocusHelper(newMode, 0, 0, cxViewport, cyViewport, painter, host, tileSize);
	}

	public VMScene zoomSceneIn(boolean isZoomIn, IVMPainter painter, int tileSize, ITaskMonitor taskMonitor) throws CMException
	{
		VMScene scene = getCurrentScene();
		if (scene == null)
			return null;
		// The tooltip shows the level that the scene returns after zooming, not a value computed
		// here.
		int newZoomLevel = scene.zoomSceneIn(isZoomIn, painter, this.mobileServiceProxy, tileSize, taskMonitor);
		String tooltip = resourceManager.formatString(CMIDs.PAGE_TOOLTIP_ZOOM_N_PERCENT
				, Integer.toString(newZoomLevel));
		scene.setTooltip(tooltip);
		return scene;
	}
	
	public VMScene zoomSceneByZoomLevel(IVMPainter painter, int zoomLevel, int tileSize, ITaskMonitor taskMonitor) throws CMException
	{
		VMScene scene = getCurrentScene();
		if (scene == null)
			return null;
		scene.zoomSceneByZoomLevel(painter, zoomLevel, this.mobileServiceProxy, tileSize, taskMonitor);
		// Reads the level back from the scene instead of reusing zoomLevel, so the tooltip reports
		// what the scene actually applied.
		int newZoomLevel = scene.getZoomLevel();
		String tooltip = resourceManager.formatString(CMIDs.PAGE_TOOLTIP_ZOOM_N_PERCENT
				, Integer.toString(newZoomLevel));
		scene.setTooltip(tooltip);
		return scene;
	}
	
	/**
	 * Marks or unmarks the selection in the scene below first, when the top scene is a row or
	 * column scene, and then in the top scene itself.
	 */
	public VMScene markSelectedNode(boolean mark)
	{
		VMScene scene = getCurrentScene();
		if (scene == null)
			return null;
		Node selectNode = scene.getSelection().getSelectedNode();
		parentSceneMarkCell(mark, selectNode);
		scene.markSelectedNode(mark);
		String tooltip = resourceManager.loadString(mark ? CMIDs.OBJECT_TOOLTIP_MARKED_CELL : CMIDs.OBJECT_TOOLTIP_UNMARKED_CELL);
		scene.setTooltip(tooltip);
		return scene;
	}
	
	/**
	 * Pops the top item to reach the scene beneath it and pushes the item back inside the same
	 * lock, so other threads never see a shortened stack. Only row and column items (modes 1 and
	 * 2) pass the mark down.
	 */
	private void parentSceneMarkCell(boolean mark, Node selectNode)
	{
		synchronized (this) {
			if (this.sceneStack.isEmpty()) {
				VM.log(CLASS, 3, "no current scene");
				return;
			}
			StackItem focusItem = (StackItem) this.sceneStack.pop();
			if ((focusItem.focusMode == 2) || (focusItem.focusMode == 1)) {
				if (!this.sceneStack.isEmpty()) {
					StackItem context = (StackItem) this.sceneStack.peek();
					context.scene.markNode(selectNode, mark);
				}
			}
			this.sceneStack.push(focusItem);
		}
	}

	/**
	 * Handles keys 9 and 100 to 105 here and forwards any other key to the scene. Each handled key
	 * first tests a bit of getEnabledCommands and returns the current scene unchanged when that
	 * bit is clear. Page steps, object focus and zoom run through taskRunner, while row or column
	 * focus and marking run directly on the calling thread.
	 */
	public VMScene sendKey(int key, int cxViewport, int cyViewport, IVMPainter painter, IVMSceneHost host, int tileSize, IMonitorableTaskRunner taskRunner) throws CMException
	{
		VMScene scene = getCurrentScene();
		if (scene == null)
			return null;
		switch (key)
		{
		case 9:
			// Marking wins over unmarking when both bits are set.
			long enabled = scene.getEnabledCommands();
			if (0 != (enabled & 0x10000L))
				return markSelectedNode(true);
			else if (0 != (enabled & 0x20000L))
				return markSelectedNode(false);
			return scene;
		case 100:
			return closeScene();
		case 101:
			enabled = scene.getEnabledCommands();
			if (0 != (enabled & 0x400L))
			{
				// The index is not bounds-checked here; only bit 0x400 decides whether stepping
				// back is allowed, for example from page 3 to page 2.
				int pageIndex = getCurrentPage() - 1;
				return (VMScene) taskRunner.run(new GotoPageTask(this, pageIndex, cxViewport, cyViewport, painter, host, tileSize));
			}
			return scene;
		case 102:
			enabled = scene.getEnabledCommands();
			if (0 != (enabled & 0x200L))
			{
				int pageIndex = getCurrentPage() + 1;
				return (VMScene) taskRunner.run(new GotoPageTask(this, pageIndex, cxViewport, cyViewport, painter, host, tileSize));
			}
			return scene;
		case 103:
			enabled = scene.getEnabledCommands();
			// The first set bit wins, tested in this order: object focus, row focus, column focus,
			// mark, unmark.
			if (0 != (enabled & 1L))
				return (VMScene) taskRunner.run(new FocusSelectedObjectTask(this, cxViewport, cyViewport, painter, host, tileSize));
			else if (0 != (enabled & 2L))
				return focusSelectedRowOrColumn(1, cxViewport, cyViewport, painter, host, tileSize);
			else if (0 != (enabled & 4L))
				return focusSelectedRowOrColumn(2, cxViewport, cyViewport, painter, host, tileSize);
			else if (0 != (enabled & 0x10000L))
				return markSelectedNode(true);
			else if (0 != (enabled & 0x20000L))
				return markSelectedNode(false);
			return scene;
		case 104:
			enabled = scene.getEnabledCommands();
			if (0 != (enabled & 0x800L))
			{
				return (VMScene) taskRunner.run(new ZoomSceneInTask(this, true, painter, tileSize));
			}
			return scene;
		case 105:
			enabled = scene.getEnabledCommands();
			if (0 != (enabled & 0x1000L))
			{
				return (VMScene) taskRunner.run(new ZoomSceneInTask(this, false, painter, tileSize));
			}
			return scene;
		default:
			scene.sendKey(key, 1, 5);
			return scene;
		}
	}

	public VMScene relayoutScene(IVMPainter painter, int cxViewport, int cyViewport, int tileSize) throws CMException
	{
		VMScene scene = getCurrentScene();
		if (scene != null)
			scene.relayoutScene(painter, this.mobileServiceProxy, cxViewport, cyViewport, tileSize);
		return scene;
	}

	/**
	 * Unlike relayoutScene, this one relayouts only when the viewport width or height differs from
	 * the scene's current viewport.
	 */
	public VMScene resizeScene(IVMPainter painter, int cxViewport, int cyViewport, int tileSize) throws CMException
	{
		VMScene scene = getCurrentScene();
		if (scene != null
				&& ((cxViewport != scene.getViewport().getViewportWidth()) || (cyViewport != scene.getViewport().getViewportHeight())))
			scene.relayoutScene(painter, this.mobileServiceProxy, cxViewport, cyViewport, tileSize);
		return scene;
	}

	/**
	 * Disposes and pops the top scene and returns the scene now on top, or null when no scene is
	 * left. Returns null when the stack is empty.
	 */
	public synchronized VMScene closeScene()
	{
		if (this.sceneStack.empty())
			return null;
		StackItem stackItem = (StackItem) this.sceneStack.peek();
		// The scene is disposed while it is still on the stack and popped right after, all under
		// the lock.
		stackItem.scene.dispose();
		this.sceneStack.pop();
		return getCurrentScene();
	}

	/**
	 * Empties the stack from the top down and disposes each scene on the way.
	 */
	private synchronized void popAllScenes()
	{
		while (!this.sceneStack.isEmpty())
		{
			StackItem stackItem = (StackItem) this.sceneStack.pop();
			stackItem.scene.dispose();
		}
	}

	private synchronized void pushScene(int focusMode, VMScene scene)
	{
		StackItem newContext = new StackItem();
		newContext.focusMode = focusMode;
		newContext.scene = scene;
		this.sceneStack.push(newContext);
	}

	/**
	 * Removes the current row or column scene so that its parent becomes current, then selects the
	 * cell that NodeFinder picks in the parent and calls focusSelectedRowOrColumn, which builds
	 * and pushes the replacement. On each failure path the removed item is pushed back, so the top
	 * scene stays the old focus scene.
	 */
	private VMScene tableFocusHelper(int newFocusMode, int drow, int dcol, int cxViewport, int cyViewport, IVMPainter painter, IVMSceneHost host, int tileSize) throws CMException
	{
		VMScene focusScene;
		StackItem focusItem;
		synchronized (this)
		{
			if (this.sceneStack.isEmpty())
			{
				VM.log(CLASS, 3, "no current scene");
				return null;
			}
			// Only this pop and the mode check run under the lock; the build below runs unlocked.
			focusItem = (StackItem) this.sceneStack.pop();
			if ((focusItem.focusMode != 2) && (focusItem.focusMode != 1))
			{
				VM.log(CLASS, 3, "current scene is not a column or row focus scene");
				this.sceneStack.push(focusItem);
				return null;
			}
			focusScene = focusItem.scene;
		}
		VMScene parentScene = getCurrentScene();
		if (parentScene == null)
		{
			VM.log(CLASS, 3, "row/column focus scene has no parent?!");
			this.sceneStack.push(focusItem);
			return null;
		}
		Node selectedTableCell = NodeFinder.findOtherTableCell(focusScene, parentScene, drow, dcol);
		if (selectedTableCell == null)
		{
			VM.log(CLASS, 2, "failed to move next/previous row/column");
			this.sceneStack.push(focusItem);
			return null;
		}
		// The parent's selection must change before the rebuild, because focusSelectedRowOrColumn
		// builds from the selected node of the current scene.
		parentScene.getSelection().select(selectedTableCell);
		if (newFocusMode == 0)
			newFocusMode = focusItem.focusMode;
		VMScene scene = focusSelectedRowOrColumn(newFocusMode, cxViewport, cyViewport, painter, host, tileSize);
		if (scene == null)
		{
			this.sceneStack.push(focusItem);
			return null;
		}
		return scene;
	}

	/**
	 * Pairs a scene with the focus mode it was pushed with: 0 for page and object scenes, and the
	 * focus value (1 or 2) for row and column scenes.
	 */
	private class StackItem
	{
		public int focusMode;
		public VMScene scene;

		private StackItem()
		{
		}
	}
	
	/**
	 * Chooses the image zoom option when the root node has STYLE_HAS_IMAGES, and the text zoom option
	 * otherwise.
	 */
	int getInitialZoom(VMScene newScene)
	{
		Node rootNode = newScene.getRootNode();
		// A scene without a root node gets 100, which the callers treat as "do not zoom".
		if (rootNode == null)
			return 100;
		if (rootNode.checkStyle(Node.STYLE_HAS_IMAGES))
			return this.options.getImageInitialZoom();
		else
			return this.options.getTextInitialZoom();
	}
}
