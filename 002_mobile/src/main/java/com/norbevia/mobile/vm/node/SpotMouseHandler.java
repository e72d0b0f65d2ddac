package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.common.CMMathHelper;
import com.norbevia.mobile.common.CMPoint;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VMScene;

import java.util.Vector;

public class SpotMouseHandler extends DefaultMouseHandler {
	private static final Class CLASS = SpotMouseHandler.class;

	public SpotMouseHandler(VMScene scene) {
		super(scene);
	}

	/**
	 * Only a release (mouse 3) outside scene type 1 is handled here; every other event goes to the
	 * default handler, so drags and presses keep their normal behaviour.
	 */
	public void sendMouse(int mouse, int x, int y) {
		if (mouse == 3 && scene.getType() != VMScene.TYPE_PAGE) {
			isMouseDown = false;
			// a release within 3 pixels of the press counts as a click
			int dx = Math.abs(mouseDownX - x);
			int dy = Math.abs(mouseDownY - y);
			boolean isClick = dx <= 3 && dy <= 3;

			// an actual "click" in a closed spot table.. we want to try to
			// highlight/select the spot.
			if (isClick) {
				// Selectable rects are in logical coordinates, so the physical release point is
				// converted before measuring distances.
				x = scene.getViewport().physicalToLogicalX(x);
				y = scene.getViewport().physicalToLogicalY(y);

				Node newSelectedNode = findClosestNode(scene.getSelection().getSelectable(), x, y);
				if (newSelectedNode != null) {
					scene.getSelection().select(newSelectedNode);
					scene.setTooltip((newSelectedNode).getLabel());
					// The whole scene is invalidated (null rect) so both the old and the new
					// selection highlight get repainted.
					if (scene.getHost() != null)
						scene.getHost().onSceneInvalidateRect(scene, null);
				}
			}
		} else {
			// fall through to the default mouse handler to process all
			// other/non-trivial/non-click mouse events
			super.sendMouse(mouse, x, y);
		}
	}

	/**
	 * Finds the selectable node whose top-left corner is closest to the click point.
	 */

	private static Node findClosestNode(Vector selectable, int x, int y) {
		// The distance is measured to each node's top-left corner, not its centre; with 8x8 spots
		// that shifts the pick by up to about 4 pixels diagonally.
		CMPoint regionA = new CMPoint(x, y);// point clicked
		CMPoint testPoint = new CMPoint();// point of an object

		// Find nearest spot
		double shortestDistance = -1;
		Node closestNode = null;
		for (int i = 0; i < selectable.size(); i++) {
			Node node = (Node) (selectable.elementAt(i));
			// Null entries and type 8 nodes are skipped; on ties the earlier node in the vector
			// wins because only a strictly shorter distance replaces it.
			if (node != null && node.getType() != Node.TYPE_IMAGE) {
				testPoint.x = node.getAbsoluteRect().x;
				testPoint.y = node.getAbsoluteRect().y;

				double distance = CMMathHelper.distance(regionA, testPoint);
				// A negative shortestDistance marks "nothing found yet", so an empty vector
				// returns null and the caller selects nothing.
				if (shortestDistance < 0 || (shortestDistance >= 0 && distance < shortestDistance)) {
					shortestDistance = distance;
					closestNode = node;
				}
			}
		}
		return closestNode;
	}
}
