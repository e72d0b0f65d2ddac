package com.norbevia.mobile.vm.render;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMMathHelper;
import com.norbevia.mobile.common.MobileServiceProxy;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.IVMPainter;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMPoint;
import com.norbevia.mobile.vm.VMScene;

/**
 * Lays a scene out at a zoom scale and resizes the viewport canvas to the result. Level 100 and
 * scale 1.0 both mean the unzoomed size given to the constructor.
 */
public class SceneZoomer {

	private static final Class CLASS = SceneZoomer.class;
	
	/**
	 * Shrinks the scale by 2% for fit width and fit page so rounding in the layout is less likely
	 * to overflow the viewport.
	 */
	private static final double ZOOM_SCALE_FUDGE = 0.98;
	
	private VMScene scene;
	private VMPoint unzoomedSize;
	
	private int level;			// on a scale where 100 == unzoomed
	private double scale;		// on a scale where 1.0 == unzoomed
	private int pageWidth;
	
	private int paintLevel;	// on a scale where 100 == unzoomed
	private double paintScale;
	private int paintPageWidth;	// the painted page width
	

	public SceneZoomer(VMScene scene, int unzoomedWidth, int unzoomedHeight) {
		this.scene = scene;
		this.unzoomedSize = new VMPoint(unzoomedWidth, unzoomedHeight);
		this.level = 100;
		this.scale = 1.0;
		this.pageWidth = 0;
		this.paintLevel = 100;
		this.paintScale = 1.0;
		this.paintPageWidth = 0;
	}
	

	public int getZoomLevel() {
		// Derived from scale rather than level, so after a fudged fit zoom this reports the actual
		// size, e.g. scale 0.49 gives 49.
		int zoomLevel = CMMathHelper.multiplyIntByDouble(100, scale);
		return zoomLevel;
	}

	
	public int getPageWidth() {
		return this.pageWidth;
	}
	
	
	public double getScale() {
		return this.scale;	// scale after fudge, if there is one
	}


	public void setPaintLevel(int paintLevel) {
		this.paintLevel = paintLevel;
	}


	public int getPaintLevel() {
		return paintLevel;
	}


	public void setPaintScale(double paintScale) {
		this.paintScale = paintScale;
	}


	public double getPaintScale() {
		return paintScale;
	}


	public void setPaintPageWidth(int paintPageWidth) {
		this.paintPageWidth = paintPageWidth;
	}


	public int getPaintPageWidth() {
		return paintPageWidth;
	}


	public void zoomSceneByPageWidth(
			final IVMPainter painter, final int pageWidth, final MobileServiceProxy mobileServiceProxy, final int tileSize, final ITaskMonitor taskMonitor) throws CMException {
		
		// A width below 1 would give a zero or negative scale.
		if(pageWidth < 1) {
			String details = "invalid page width: " + pageWidth; 
			throw new CMException(1200, details);
		}

		this.pageWidth = pageWidth;
		// Example: unzoomed width 800 and page width 400 give scale 0.5 and level 50.
		this.scale = (double)this.pageWidth / this.unzoomedSize.x;		
		this.level = CMMathHelper.multiplyIntByDouble(100, scale);

		zoomSceneCommon(painter, mobileServiceProxy, tileSize, taskMonitor);
		
	}
	
	
	public void zoomSceneByPageHeight(
			final IVMPainter painter, final int pageHeight, final MobileServiceProxy mobileServiceProxy, final int tileSize, final ITaskMonitor taskMonitor) throws CMException {
		
		if(pageHeight < 1) {
			// The message reports the stored page width, not the rejected height.
			String details = "invalid page width: " + pageWidth;
			throw new CMException(1200, details);
		}

		this.scale = (double)pageHeight / this.unzoomedSize.y;
		// Truncates, so a height of 300 on a 600x800 page gives scale 0.375 and width 300.
		this.pageWidth = (int)(this.scale * this.unzoomedSize.x);
		this.level = CMMathHelper.multiplyIntByDouble(100, this.scale);

		zoomSceneCommon(painter, mobileServiceProxy, tileSize, taskMonitor);
		
	}
	
	
	/**
	 * Steps to the next multiple of 25 in the given direction, within 10..300. Returns the new
	 * level whether or not a re-layout happened.
	 */
	public int zoomSceneIn(boolean isZoomIn, final IVMPainter painter, final MobileServiceProxy mobileServiceProxy, final int tileSize, final ITaskMonitor taskMonitor) throws CMException {
		
		int zoomLevel = getZoomLevel();
		
		if(isZoomIn) {
			zoomLevel += 25;
			// Rounds down after the step, e.g. 49 + 25 = 74 becomes 50.
			zoomLevel = (zoomLevel / 25) * 25;
			zoomLevel = Math.min(zoomLevel, 300);
			
		} else {
			zoomLevel -= 25;
			// Example: 74 - 25 = 49 rounds up to 50. The floor of 10 is not a multiple of 25, so
			// the next step out from 10 gives 25.
			zoomLevel = ((zoomLevel + 24) / 25) * 25;	// round up to a multiple of 25
			zoomLevel = Math.max(zoomLevel, 10);
		}
		
		if(zoomLevel != getZoomLevel()) {
			zoomSceneByZoomLevel(painter, zoomLevel, mobileServiceProxy, tileSize, taskMonitor);
		} else {
			VM.log(CLASS, 1, "zoom level already at " + zoomLevel);
		}
		
		return zoomLevel;
		
	}
	
	
	/**
	 * A level of -1 fits the viewport width and -2 fits the whole page; any other value is clamped
	 * to 10..300 percent.
	 */
	public void zoomSceneByZoomLevel(final IVMPainter painter, int zoomLevel, final MobileServiceProxy mobileServiceProxy, final int tileSize, final ITaskMonitor taskMonitor) throws CMException {

		double scaleFudge = 1.0;
		int cxPage;
		
		switch(zoomLevel) {
		case -1:	// fit width
			cxPage = scene.getViewport().getViewportWidth();
			scaleFudge = ZOOM_SCALE_FUDGE;
			break;
		case -2:	// fit page
			// choose whether to fit height or width
			double viewRatio = (double)scene.getViewport().getViewportWidth() / scene.getViewport().getViewportHeight();
			double pageRatio = (double)unzoomedSize.x / unzoomedSize.y;
			// A page narrower than the view, relative to height, is limited by height; its width
			// is found from the height times the page aspect ratio.
			if(pageRatio < viewRatio) {
				// constrain the zoom by the height 
				int cyPage = scene.getViewport().getViewportHeight();
				cxPage = CMMathHelper.multiplyIntByDouble(cyPage, pageRatio);
			} else {
				// constrain the zoom by the width 
				cxPage = scene.getViewport().getViewportWidth();
			}
			scaleFudge = ZOOM_SCALE_FUDGE;
			break;
		default:
			zoomLevel = Math.min(zoomLevel, 300);
			zoomLevel = Math.max(zoomLevel, 10);
			cxPage = CMMathHelper.multiplyIntByDouble(unzoomedSize.x, zoomLevel / 100.0);
			break;
		}
		
		// For fit modes the negative code is kept in level, so rezoom repeats the fit rather than
		// a fixed percentage.
		this.level = zoomLevel;
		this.pageWidth = cxPage;
		int cxFull = this.unzoomedSize.x;
		this.scale = (double)cxPage / cxFull;
		
		this.scale *= scaleFudge;
		
		// Returns before any layout, so the scene keeps its old layout while the fields already
		// hold the new values.
		if(this.scale < 0.01) {
			VM.log(CLASS, 3, "invalid scale: " + this.scale);
			return;
		}
		
		// lay out the scene for the given scale
		zoomSceneCommon(painter, mobileServiceProxy, tileSize, taskMonitor);
		
		// rounding can make the laid-out scene differ slightly from the viewport for 'fit page' and 'fit width',
		// so check the size of the resulting scene and, if it didn't come out right, fudge it.
		
		int testCX = 0;
		int testCY = 0;
		if(zoomLevel == -2) {
			// fit page
			testCX = scene.getRootNode().getRect().cx;
			testCY = scene.getRootNode().getRect().cy;
			
		} else if(zoomLevel == -1) {
			// fit width
			testCX = scene.getRootNode().getRect().cx;
		}
		
		// figure out the over-allocation amount and correct the scene scaling

		double correction = 0.0;
			
		// Correction is the ratio of laid-out size to viewport size, taking the larger axis when
		// both are checked. 0 means the size matched or was not checked.
		if(testCX != 0 && testCX != scene.getViewport().getViewportWidth()) {
			correction = (double)testCX / scene.getViewport().getViewportWidth();
		}
		
		if(testCY != 0 && testCY != scene.getViewport().getViewportHeight()) {
			correction = Math.max(correction, (double)testCY / scene.getViewport().getViewportHeight());
		}
			
		if(correction < 0.01) {
			// no correction needed
			return;
			
		} else if(Math.abs(correction - 1.0) < 0.01) {
		}
		
		VM.log(
				CLASS, 1, 
				"correcting too large scene (" + testCX + "," + testCY + ") by a factor of " + correction);
		
		// Example: a 1020-wide result in a 1000-wide viewport gives correction 1.02, so the scale
		// is divided by 1.02 and multiplied by 0.98 again, then laid out a second time.
		this.scale /= correction;
		this.scale *= ZOOM_SCALE_FUDGE;
		
		zoomSceneCommon(painter, mobileServiceProxy, tileSize, taskMonitor);

	}
	
	
	public void rezoom(
			final IVMPainter painter,
			final MobileServiceProxy mobileServiceProxy,
			int unzoomedWidth, 
			int unzoomedHeight, 
			final int tileSize) throws CMException {
		
		// NOTE: no taskMonitor here, so cannot respond to a cancel 
		
		this.unzoomedSize = new VMPoint(unzoomedWidth, unzoomedHeight);
		// Reuses the stored level, so a fit mode refits against the new unzoomed size.
		zoomSceneByZoomLevel(painter, this.level, mobileServiceProxy, tileSize, ITaskMonitor.NULL);
		
	}
	
	
	public void unzoomScene() throws CMException {
		
		// Does nothing unless the scene has style 1. Only the canvas is resized; the layout is not
		// redone.
		if(!scene.checkStyle(VMScene.STYLE_ZOOMED)) {
			return;
		}
		
		// The canvas is one pixel larger than the unzoomed size on each axis.
		scene.getViewport().setCanvasSize(unzoomedSize.x + 1, unzoomedSize.y + 1);
		scene.getSelection().reselect();
	
	}
	
	
	private void zoomSceneCommon(
			final IVMPainter painter, MobileServiceProxy mobileServiceProxy, final int tileSize, final ITaskMonitor taskMonitor) throws CMException {							
		
		final boolean wouldDebugLog = VM.wouldLog(CLASS, 0);
		
		if(wouldDebugLog) {
			VM.log(CLASS, 0, "zoom scale = " + this.scale);
			VM.log(CLASS, 0, "zoom target size = " + this.pageWidth + "x" + CMMathHelper.multiplyIntByDouble(unzoomedSize.y, this.scale)); 
		}
		
		// A negative render ID means the render is not on the server. Clearing the proxy makes the
		// layout generate renders locally.
		if(scene.getRender().getMeta().renderID < 0 && mobileServiceProxy != null) {
			// the scene we're loading doesn't exist on the server, so we can't get zoomed renders from the server for it
			// just force renders to be generated locally from now on
			VM.log(CLASS, 1, "forcing renders to be generated (not on server)");
			mobileServiceProxy = null;
		}
	
		SceneBuilder builder = new SceneBuilder(scene);
		// Uses the level, page width and scale fields, so callers must set all three first.
		builder.layoutScene(painter, pageWidth, level, scale, mobileServiceProxy, tileSize, taskMonitor, true);		// 'true' means keep the selection
		
		if(wouldDebugLog) {
			VM.log(CLASS, 0, "tree after zooming:");
			scene.getRootNode().logTree("");
		}
		
		// zooming always resets the pan to 0,0
		scene.getViewport().x = 0;
		scene.getViewport().y = 0;			
		int cxPage = scene.getRootNode().getRect().cx;
		int cyPage = scene.getRootNode().getRect().cy;
								
		scene.getViewport().setCanvasSize(cxPage, cyPage);
		
		// Runs after the canvas is resized, so the selection is re-placed on the new layout.
		scene.getSelection().reselect();
	}
	
}
