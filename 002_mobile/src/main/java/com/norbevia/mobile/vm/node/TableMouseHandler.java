/*
 * Turns press, move and release events into drag scrolling of a table, with the scene as fallback,
 * or into a tap selection. A press records its point and both viewport origins. Each move sets a
 * viewport to its recorded origin plus the drag offset and asks the scene host to repaint. A
 * release within a small tolerance of the press selects at that point. Scrollability flags are
 * read in the constructor.
 */
package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.vm.IMouseHandler;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMPoint;
import com.norbevia.mobile.vm.VMRect;
import com.norbevia.mobile.vm.VMScene;

public class TableMouseHandler implements IMouseHandler
{
	private static final Class CLASS = DefaultMouseHandler.class;
	/**
	 * Largest movement per axis for a release to count as a click: press (10,10), release (13,8)
	 * gives dx 3, dy 2, a click; release (14,10) gives dx 4, no click.
	 */
	private static final int CLICK_HYSTERESIS = 3;

	private boolean isMouseDown;
	private VMPoint mouseDown;
	private VMPoint sceneDownViewport;
	private VMPoint tableDownViewport;

	private boolean isTableScrollX, isTableScrollY;
	private boolean isSceneScrollX, isSceneScrollY;

	private TableNode table;
	private VMScene scene;
	private TableScroller tableScroller;

	public TableMouseHandler(TableNode tableNode, TableScroller scroller)
	{
		table = tableNode;
		scene = tableNode.getScene();
		tableScroller = scroller;
		isMouseDown = false;

		// check if we scroll in any direction.
		isTableScrollX = scroller.getViewport().isScrollableX();
		isTableScrollY = scroller.getViewport().isScrollableY();
		isSceneScrollX = scene.getViewport().isScrollableX();
		isSceneScrollY = scene.getViewport().isScrollableY();
	}

	/**
	 * Codes are 1 for down, 2 for move and 3 for up; any other value is logged and ignored.
	 */
	public void sendMouse(int mouse, int x, int y)
	{
		switch (mouse)
		{
			case 1:
				sendMouseDown(x, y);
				break;
			case 2:
				sendMouseMove(x, y);
				break;
			case 3:
				sendMouseUp(x, y);
				break;
			default:
				VM.log(CLASS, 3, "invalid mouse constant: " + mouse);
				break;
		}
	}

	private void sendMouseDown(int x, int y)
	{
		isMouseDown = true;
		mouseDown = new VMPoint(x, y);
		// Moves are measured from these press-time origins rather than added up move by move.
		sceneDownViewport = new VMPoint(scene.getViewport().x, scene.getViewport().y);
		tableDownViewport = new VMPoint(tableScroller.getViewport().x, tableScroller.getViewport().y);
	}

	private void sendMouseMove(int x, int y)
	{
		if (!isMouseDown) return;

		boolean scrolled = false;
		VMRect invalidateRect = null;

		if (!isTableScrollX && !isTableScrollY)
		{
			// the table doesn't scroll; recheck whether the scene scrolls
			if (!isSceneScrollX && !isSceneScrollY)
			{
				// Scene flags are reread only while nothing scrolls, so a scene that became
				// scrollable after construction is picked up mid-drag.
				isSceneScrollX = scene.getViewport().isScrollableX();
				isSceneScrollY = scene.getViewport().isScrollableY();
			}
		}
		else
		{
			int dx = (isTableScrollX) ? x - mouseDown.x : 0;
			int dy = (isTableScrollY) ? y - mouseDown.y : 0;
			// Table origin x 50, press x 100, move to x 70 gives newX = 50 + (70 - 100) = 20.
			int newX = tableDownViewport.x + dx;
			int newY = tableDownViewport.y + dy;

			// if it scrolls, invalidate the table rect.
			if (tableScroller.scrollTo(newX, newY))
			{
				scrolled = true;
				// Only the table's rectangle is invalidated; a scene scroll passes null instead.
				invalidateRect = table.getAbsoluteRect();
			}
		}

		// if the table didn't scroll, try scrolling the scene
		if (!scrolled && (isSceneScrollX || isSceneScrollY))
		{
			int dx = (isSceneScrollX) ? x - mouseDown.x : 0;
			int dy = (isSceneScrollY) ? y - mouseDown.y : 0;
			int newX = sceneDownViewport.x + dx;
			int newY = sceneDownViewport.y + dy;

			if (scene.getViewport().scrollTo(newX, newY))
			{
				scrolled = true;
				invalidateRect = null;
			}
		}

		if (scrolled && scene.getHost() != null)
		{
			scene.getHost().onSceneInvalidateRect(scene, invalidateRect);
		}
	}

	private void sendMouseUp(int x, int y)
	{
		// The press point is read after the flag is cleared; an up with no earlier down is ignored.
		isMouseDown = false;
		if (mouseDown == null) return;

		int dx = Math.abs(mouseDown.x - x);
		int dy = Math.abs(mouseDown.y - y);
		boolean isClick = (dx <= CLICK_HYSTERESIS && dy <= CLICK_HYSTERESIS);

		if (isClick)
		{
			// The press tolerance is checked in physical coordinates, and the selection point is
			// converted to logical coordinates.
			x = scene.getViewport().physicalToLogicalX(x);
			y = scene.getViewport().physicalToLogicalY(y);

			scene.getSelection().selectByPoint(x, y, 1);
		}
	}
}
