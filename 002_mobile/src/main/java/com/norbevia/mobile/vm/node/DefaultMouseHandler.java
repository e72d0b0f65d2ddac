/*
 * Turns press, move and release events into drag scrolling and click selection on the scene. A
 * press records the pointer and viewport positions. Each move while pressed scrolls the viewport
 * by the pointer's offset from the press, and a release near the press point selects the node
 * under it.
 */
package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.vm.IMouseHandler;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMScene;

public class DefaultMouseHandler implements IMouseHandler
{
	private static final Class CLASS = DefaultMouseHandler.class;

	protected static final int CLICK_HYSTERESIS = 3;
	
	protected VMScene scene;
	
	protected boolean isMouseDown;
	protected int mouseDownX;
	protected int mouseDownY;
	protected int viewportDownX;
	protected int viewportDownY;

	
	public DefaultMouseHandler(VMScene scene)
	{
		this.scene = scene;
		this.isMouseDown = false;
	}

	
	public void sendMouse(int mouse, int x, int y)
	{
		switch (mouse) {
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
		}
	}


	private void sendMouseDown(int x, int y)
	{
		isMouseDown = true;
		mouseDownX = x;
		mouseDownY = y;
		viewportDownX = scene.getViewport().x;
		viewportDownY = scene.getViewport().y;
	}


	private void sendMouseMove(int x, int y)
	{
		if (!isMouseDown)
			return;
		if ( !scene.getViewport().isScrollable())
			return;
		
		int dx = x - mouseDownX;
		int dy = y - mouseDownY;
		
		// Offsets are measured from the press, not the last move, so a drag of 30 pixels right
		// from viewport x 100 asks for x 130.
		int vx = viewportDownX + dx;
		int vy = viewportDownY + dy;
		boolean changed = scene.getViewport().scrollTo(vx, vy);
		
		if (changed) {
			if (scene.getHost() != null)
				scene.getHost().onSceneInvalidateRect(scene, null);
		}
	}
	
	private void sendMouseUp(int x, int y)
	{
		isMouseDown = false;

		int dx = Math.abs(mouseDownX - x);
		int dy = Math.abs(mouseDownY - y);
		// A release within 3 pixels on each axis counts as a click: a press at (10,10) and a
		// release at (13,12) selects, while a release at (14,10) does not.
		boolean isClick = (dx <= CLICK_HYSTERESIS) && (dy <= CLICK_HYSTERESIS);
		if (isClick) {
			x = scene.getViewport().physicalToLogicalX(x);
			y = scene.getViewport().physicalToLogicalY(y);
			scene.getSelection().selectByPoint(x, y, 1);
		}
	}
	
}
