/*
 * Holds one page's scene tree (a RootNode) together with its viewport, selection, image cache,
 * style bits and an optional SceneZoomer, and runs operations over that tree. Painting, find and
 * each text or drill/mailto extraction follow one pattern: build a state object from
 * render.reader, walk the tree (or the page program) with it, read the result, and dispose the
 * state in a finally block. The first zoom call creates the zoomer from the root node's unzoomed
 * size. Until then, zoom queries report 100% and scale 1.0. Keys go to the selected node's handler
 * and fall back to a default handler. A mouse handler is captured per gesture until message 3 ends
 * it. paintScene runs under the object exposed by getLock.
 */
package com.norbevia.mobile.vm;

import com.norbevia.mobile.client.IClientApplication;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.MobileServiceProxy;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.node.DefaultKeyHandler;
import com.norbevia.mobile.vm.node.DefaultMouseHandler;
import com.norbevia.mobile.vm.node.RootNode;
import com.norbevia.mobile.vm.render.DrillContextState;
import com.norbevia.mobile.vm.render.DrillTargetState;
import com.norbevia.mobile.vm.render.DrillUpDownState;
import com.norbevia.mobile.vm.render.Executive;
import com.norbevia.mobile.vm.render.FindState;
import com.norbevia.mobile.vm.render.MailtoContextState;
import com.norbevia.mobile.vm.render.RenderState;
import com.norbevia.mobile.vm.render.SceneBuilder;
import com.norbevia.mobile.vm.render.SceneZoomer;
import com.norbevia.mobile.vm.render.TextState;

import java.util.Vector;

public class VMScene {

	// types
	//
	public static final int TYPE_NULL        = 0;
	/**
	 * Values for type. sendMouse treats TYPE_OBJECT and TYPE_FOCUS specially when a point hits no
	 * node: it routes the message to the root's first child, or to the root itself, instead of the
	 * default handler.
	 */
	public static final int TYPE_PAGE        = 1;
	public static final int TYPE_OBJECT      = 2;
	public static final int TYPE_FOCUS       = 3;
	
	// zoom levels
	//
	public static final int ZOOM_FIT_WIDTH   = -1;
	public static final int ZOOM_FIT_PAGE    = -2;
	
	/**
	 * zoomSceneByPageSize compares only against ZOOM_ON_WIDTH. Every other value, ZOOM_ON_HEIGHT
	 * included, zooms by page height.
	 */
	public static final int ZOOM_ON_WIDTH    = 1;
	public static final int ZOOM_ON_HEIGHT   = -1;
	
	public static final int ZOOM_MAX         = 300;	
	public static final int ZOOM_MIN		 = 10;	
	
	// styles
	//
	public static final int STYLE_ZOOMED               = 0x0001;
	public static final int STYLE_HIDE_IMAGES          = 0x0002;
	public static final int STYLE_FOCUS_ROW            = 0x0004;
	public static final int STYLE_FOCUS_COLUMN         = 0x0008;
	
	// performRender requestTypes
	public static final int PERFORMRENDER_DOWNLOAD = 0;
	public static final int PERFORMRENDER_CLIENT = 1;

	// debug
	//
	private static Class CLASS = VMScene.class;
	
	// members
	//
	private final VMRender render;
	private final int pageIndex;
	
    /**
     * Created in the constructor with the canvas size equal to the viewport size, so nothing
     * scrolls until setCanvasSize makes the canvas larger.
     */
    public VMViewport viewport;
    
	private int type;
	private IVMSceneHost host;
	
	private final String scenePath;	
	private final IClientApplication clientApplication;
	private final IVMCache clientCache;
	
	/**
	 * Bitmask of the STYLE_ constants, starting at 0 with no styles set.
	 */
	private int style;
	
	private Node rootNode;
	private boolean isFocused;
	private Selection selection;	
	private DefaultKeyHandler defaultKeyHandler;
	private DefaultMouseHandler defaultMouseHandler;
	/**
	 * Handler captured for the mouse gesture in progress. It is null between gestures, chosen on
	 * the first message that finds it null, and cleared after message 3.
	 */
	private IMouseHandler mouseHandler;
	/**
	 * Null until setSceneZoomer or the first zoom call. While it is null, paintScene uses the
	 * plain RenderState, zoom level reads 100, scale reads 1.0 and the last page width reads 0.
	 */
	private SceneZoomer sceneZoomer;
	private ImageCache imageCache;
	/**
	 * Pending tooltip, shown to the host at the end of the next paintScene and then cleared.
	 */
	private String tooltip;
	
	 /**
	  * paintScene holds this monitor for the whole paint. getLock hands it out so other code can
	  * serialize with painting.
	  */
	 private Object lock = new Object();
	/**
	 * -1 until setUnzoomedSampleTextSize is called. It is passed to RenderState only when a zoomer
	 * exists.
	 */
	private int sampleUnzoomedTextSize;
	
	// scene object
	//
    public static class Hints {
        public Node selected;
    }

    public VMScene(VMRender parentRender,
			   int pageIndex,
    		   String scenePath,
    		   int type,
    		   int cxViewport,
    		   int cyViewport,
    		   IVMSceneHost host,
    		   IClientApplication clientApplication,
    		   IVMCache clientCache) {
		
		this.render = parentRender;
		this.pageIndex = pageIndex;
		this.type = type;
		this.host = host;
		this.clientApplication = clientApplication;
		this.clientCache = clientCache;
		this.scenePath = scenePath;

		viewport = new VMViewport(cxViewport, cyViewport, cxViewport, cyViewport);
		
		style = 0;
		selection = new Selection(this);
		defaultKeyHandler = new DefaultKeyHandler(this);
		defaultMouseHandler = new DefaultMouseHandler(this);
		mouseHandler = null;
		
		rootNode = new RootNode(this);
		sceneZoomer = null;
		imageCache = new ImageCache(this, clientCache);
		
		sampleUnzoomedTextSize = -1;
	}
    
	/**
	 * Releases only the image cache. Render, find and extraction states are already disposed
	 * inside the methods that create them.
	 */
	public void dispose() {
		imageCache.dispose();
	}
    
    public int getType() {
        return type;
    }
    
    public void setHost(IVMSceneHost host) {
    	this.host = host;
    }
    
    public IVMSceneHost getHost() {
        return host;
    }

    public VMViewport getViewport() {
        return viewport;
    }
    
    public IClientApplication getClientApplication() {
    	return clientApplication;
    }
    
	public IVMCache getClientCache() {
		return clientCache;
	}

	public Selection getSelection() {
        return selection;
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    public long getEnabledCommands() {
        return CommandHelper.getEnabledCommands(this);
    }

	public VMRender getRender() {
		return render;
	}

	public int getPageIndex() {
		return pageIndex;
	}
	
	public void setSceneZoomer(SceneZoomer sceneZoomer) {
		this.sceneZoomer = sceneZoomer;
	}
	
	public SceneZoomer getSceneZoomer() {
		return sceneZoomer;
	}
    
	// style
	//
	public final boolean checkStyle(int style) {
		return (this.style & style) == style;
	}

	public final void setStyle(int style) {
		this.style |= style;
	}

	public final void clearStyle(int style) {
		this.style &= ~style;
	}
	
    public Object getLock() {
        return lock;
    }
    
    //
    // sceneZoomer wrapper
    //
    public void relayoutScene(IVMPainter painter, 
			                  MobileServiceProxy mobileServiceProxy,
			                  int cxViewport,
			                  int cyViewport,
			                  int tileSize) throws CMException {
    	// The viewport size is set before layout so the builder sees the new width. Layout is
    	// forced at 100% with scale 1.0 so the root's unzoomed rectangle is rebuilt. An existing
    	// zoomer is then given that fresh unzoomed size through rezoom, so its zoom follows the
    	// new layout.
    	getViewport().setViewportSize(cxViewport, cyViewport);
    	SceneBuilder builder = new SceneBuilder(this);
        builder.layoutScene(painter,
                            cxViewport,
                            100,		// force a relayout at 100%
                            1.0,
                            mobileServiceProxy,   				
                            tileSize,
                            ITaskMonitor.NULL,
                            false);
        if(sceneZoomer!=null) {
            int unzoomedWidth = getRootNode().getUnzoomedRect().cx;
            int unzoomedHeight = getRootNode().getUnzoomedRect().cy;
            sceneZoomer.rezoom(painter, mobileServiceProxy, unzoomedWidth, unzoomedHeight, tileSize);
        }
    }
    
    /**
     * Same result as getLastZoomLevel: 100 when no zoomer exists, otherwise the zoomer's level.
     */
    public int getZoomLevel() {
    	if (sceneZoomer == null) {
    		return 100;
    	}
    	return sceneZoomer.getZoomLevel();
    }
    
    public void zoomSceneByPageSize(IVMPainter painter,
            						int pageSize,
            						MobileServiceProxy mobileServiceProxy,
            						int tileSize,
            						int zoomLevelType,
            						ITaskMonitor taskMonitor) throws CMException {
    	
        // After this call sceneZoomer is non-null, so the delegation below cannot see null.
        createSceneZoomer();

        if (zoomLevelType == ZOOM_ON_WIDTH) {
            sceneZoomer.zoomSceneByPageWidth(painter,
					                         pageSize,
					                         mobileServiceProxy,
					                         tileSize,
					                         taskMonitor);
        } 
        else {
            sceneZoomer.zoomSceneByPageHeight(painter,
	                                          pageSize,
	                                          mobileServiceProxy,
	                                          tileSize,
	                                          taskMonitor);
        }
    }

    public void zoomSceneByZoomLevel(IVMPainter painter,
            						 int zoomLevel,
            						 MobileServiceProxy mobileServiceProxy,
            						 int tileSize,
            						 ITaskMonitor taskMonitor) throws CMException {
    	
        createSceneZoomer();
  
        sceneZoomer.zoomSceneByZoomLevel(painter,
				                         zoomLevel,
				                         mobileServiceProxy,
				                         tileSize,
				                         taskMonitor);
    }

    public int zoomSceneIn(boolean isZoomIn,
            			   IVMPainter painter,
                           MobileServiceProxy mobileServiceProxy,
                           int tileSize,
                           ITaskMonitor taskMonitor) throws CMException {
        
    	createSceneZoomer();
  
        // Returns the zoomer's result unchanged.
        return sceneZoomer.zoomSceneIn(isZoomIn,
						               painter,
						               mobileServiceProxy,
						               tileSize,
						               taskMonitor);
    }

    /**
     * Only the first call creates a zoomer, sized from the root node's current unzoomed rectangle.
     * Later calls keep the existing zoomer and its original size; relayoutScene passes new sizes
     * to it through rezoom.
     */
    private void createSceneZoomer() {
    	
        if (sceneZoomer == null) {
            int unzoomedWidth = rootNode.getUnzoomedRect().cx;
            int unzoomedHeight = rootNode.getUnzoomedRect().cy;
            sceneZoomer = new SceneZoomer(this, unzoomedWidth, unzoomedHeight);
        }
    }
    
    public void setTooltip(String msg) {
        tooltip = msg;
    }

    //
    // painting
    //
	public void paintScene(IVMPainter painter, VMRect clipRect) throws CMException {
	    synchronized (lock) {

            RenderState state = null;
	
	        try {
				if (VM.wouldLog(CLASS, 1)) {
					VM.log(CLASS, 1, "paint begin");
				}
	
				long startTime = System.currentTimeMillis();
				
				// With a zoomer, the paint uses the zoomer's paint page width, level and scale
				// plus the sample text size. Without one, only the viewport width is given.
				if (sceneZoomer != null) {
				    
				    state = new RenderState(3,
                                            render.reader, 
                                            painter, 
                                            clipRect, 
                                            sceneZoomer.getPaintPageWidth(),
                                            getViewport().getViewportWidth(),					    
                                            sceneZoomer.getPaintLevel(), 
                                            sceneZoomer.getPaintScale(), 
                                            null, 
                                            0,
                                            false, 
                                            getUnzoomedSampleTextSize());
				} 
				else {
				    state = new RenderState(3, render.reader, painter, clipRect, getViewport().getViewportWidth());
				}
				
				rootNode.paint(state);
				
				// The tooltip is offered after the tree is painted. It is cleared even when there
				// is no host, so each setTooltip message is offered at most once.
				if (tooltip != null) {
				    if (host != null) {
				        host.onSceneShowTooltip(this, tooltip);
				    }				    
				    tooltip = null;
				} 
				
				long stopTime = System.currentTimeMillis();
				
				if (VM.wouldLog(CLASS, 1)) {
					VM.log(CLASS, 1, "paint end in " + Long.toString(stopTime - startTime) + "ms");
				}
			} 
			finally {
			    // Runs even when paint throws, so the render state is always disposed once it has
			    // been created.
			    if (state != null) {
	                state.dispose();
	            }
			}
	    }
	}

	//
	// find / find-next
	//
	public int findString(String s) throws CMException {
		
	    // A null or empty string returns 0 without touching the selection, so the tags from an
	    // earlier search stay in place.
	    if (s == null || s.length() == 0) {
			return 0;
		}
	    
	    FindState state = null;
	    
	    try {			
			long startTime = System.currentTimeMillis();
			
			state = new FindState(render.reader, s);		
			rootNode.find(state);			
			// The nodes the find walk collected are tagged with the search string. The first
			// tagged node is then selected, and the tagged count is returned after the state is
			// disposed.
			selection.tag(state.getFoundNodes(), s, true);
			
			selection.selectFirstTagged(1, 1);

			long stopTime = System.currentTimeMillis();
			if (VM.wouldLog(CLASS, 1)) {
				VM.log(CLASS, 1, "find string end in " + Long.toString(stopTime - startTime) + "ms");
			}
		} 
		finally {
		    if (state != null) {
		        state.dispose();
		    }
		}
		
		return selection.getTaggedCount();
	}
	
	public int findNextString() throws CMException {
		
		// Stepping needs more than one tagged node. With zero or one tagged node it returns 0;
		// otherwise it advances the selection and always returns 1.
		if (!isFindNextActive()) {
			return 0;
		}
		
		selection.selectNextTagged(1, 1);
		
		return 1;
	}

	
	//
	// tree information
	//
	public String loadText(Node startingNode) throws CMException {
	    TextState state = null;
	    
	    try {
            // A null starting node means the whole tree is read from the root.
            if (startingNode == null) {
                startingNode = rootNode;
            }

            if (VM.wouldLog(CLASS, 1)) {
                VM.log(CLASS, 1, "load text begin");
            }

            long startTime = System.currentTimeMillis();
            state = new TextState(render.reader);
            Executive.executeNode(startingNode, state);            		
            long stopTime = System.currentTimeMillis();

            if (VM.wouldLog(CLASS, 1)) {
                VM.log(CLASS, 1, "load text end in " + Long.toString(stopTime - startTime) + "ms");
            }
            
            // The text is read before the finally block disposes the state.
            return state.getLoadedText();
	    }
	    finally {
	        if (state != null) {
	            state.dispose();
	        }
	    }
	}
	
    public Vector loadDrillTargetsInfo() throws CMException {
        DrillTargetState state = null;
        
        try {
            if (VM.wouldLog(CLASS, 1)) {
                VM.log(CLASS, 1, "load drillDrillTargetInfo begin");
            }

            long startTime = System.currentTimeMillis();
            state = new DrillTargetState(render.reader);
            
            // Runs the page program from the start address of page 0 rather than walking the tree,
            // so the result does not depend on this scene's pageIndex. The -1 and 72 arguments are
            // passed to executeProgram as they stand.
            int programOffset = render.getPageStartAddress(0);
            Executive.executeProgram(state, programOffset, -1, 72);
            
            long stopTime = System.currentTimeMillis();

            if (VM.wouldLog(CLASS, 1)) {
                VM.log(CLASS, 1, "load drillDrillTargetInfo in " + Long.toString(stopTime - startTime) + "ms");
            }

            return state.getDrillTargets();
        } 
        finally {
            if (state != null) {
                state.dispose();
            }
        }
    }

    /**
     * Unlike loadText, a null startingNode is not replaced by the root; it is passed straight to
     * executeNode.
     */
    public Vector loadDrillContext(Node startingNode) throws CMException {
        DrillContextState state = null;
        
        try {
            if (VM.wouldLog(CLASS, 1)) {
                VM.log(CLASS, 1, "load drillContext begin");
            }

            long startTime = System.currentTimeMillis();
            state = new DrillContextState(render.reader);
            Executive.executeNode(startingNode, state);
            long stopTime = System.currentTimeMillis();

            if (VM.wouldLog(CLASS, 1)) {
                VM.log(CLASS, 1, "load drillContext end in " + Long.toString(stopTime - startTime) + "ms");
            }

            return state.getDrillContexts();
        } 
        finally {
            if (state != null) {
                state.dispose();
            }
        }
    }

    public DrillUpDownState loadDrillUpDownContext(Node startingNode) throws CMException {
        DrillUpDownState state = null;
        
        try {
            if (VM.wouldLog(CLASS, 1)) {
                VM.log(CLASS, 1, "load drillUpDownContext begin");
            }

            long startTime = System.currentTimeMillis();
            state = new DrillUpDownState(render.reader);
            Executive.executeNode(startingNode, state);
            
            long stopTime = System.currentTimeMillis();

            if (VM.wouldLog(CLASS, 1)) {
                VM.log(CLASS, 1, "load drillUpDownContext end in " + Long.toString(stopTime - startTime) + "ms");
            }

            return state;
        }
        finally {
            if (state != null) {
                state.dispose();
            }
        }
    }
    
    public Vector loadMailtoContext(Node startingNode) throws CMException {
        MailtoContextState state = null;
        
        try {
            if (VM.wouldLog(CLASS, 1)) {
                VM.log(CLASS, 1, "load mailtoContext begin");
            }

            long startTime = System.currentTimeMillis();
            state = new MailtoContextState(render.reader);
            Executive.executeNode(startingNode, state);
            long stopTime = System.currentTimeMillis();

            if (VM.wouldLog(CLASS, 1)) {
                VM.log(CLASS, 1, "load mailtoContext end in " + Long.toString(stopTime - startTime) + "ms");
            }

            return state.getMailtoContexts();
        } 
        finally {
            if (state != null) {
                state.dispose();
            }
        }
    }
	
	//
	// tree handling
	//
	public String getScenePath() {		
		return scenePath;
	}
	
	public Node getRootNode() {		
		return rootNode;
	}

	//
	// activation/focus
	//
	/**
	 * Gives or takes the key focus/selection of this scene. When the focus
	 * changes and redraw is set, the host is asked to invalidate the
	 * rectangle of the selected node.
	 */
	
	public void setFocus(boolean isFocused, boolean redraw) {
		
		// Acts only on a real change. Repeating the current value does nothing, including no
		// logging and no redraw.
		if (this.isFocused != isFocused) {
			this.isFocused = isFocused;
	
			if (VM.wouldLog(CLASS, 1)) {
				VM.log(CLASS, 1, this.isFocused ? "scene got focus" : "scene lost focus");
			}

			// Invalidates just the selected node's absolute rectangle, and only when a host and a
			// selected node both exist.
			if (redraw) {
                if (host != null) {
                    if (selection.getSelectedNode() != null) {
                        VMRect rect = selection.getSelectedNode().getAbsoluteRect();
                        host.onSceneInvalidateRect(this, rect);
                    }
                }
            }
		}		
	}
	
	public boolean isFocused() {
		return isFocused;
	}
	
	//
	// input
	//
	public boolean isKeySupported(int key) {
		// Keys 1 through 9 inclusive are supported.
		return key >= 1 && key <= 9; 
	}

	public void sendKey(int key, int subtype, int modifiers) {

	    if (host != null) {
	        host.onSceneHideTooltip(this);
	    }
	    
		
		// subtype is a repeat count, and values of 0 or less count as one press. For example,
		// subtype 3 sends the key three times, re-reading the selected node on each pass because a
		// key may move the selection.
		if (subtype <= 0) {
			subtype = 1;
		}
		
		for (int i = 0; i < subtype; ++i) {

			// let node handle key message, fall back to the default handler
			//
			Node currentNode = getSelection().getSelectedNode();
			
			// The selected node's own handler gets the key first. The default handler takes it
			// when there is no node, no handler, or the handler returns false.
			if (currentNode == null ||
					currentNode.getKeyHandler() == null ||
					!currentNode.getKeyHandler().sendKey(key, modifiers)) {
				defaultKeyHandler.sendKey(key, modifiers);
			}
		}
	}

    public void sendMouse(int message, int x, int y) {

        // A handler is chosen only when none is captured, so every message of a gesture after the
        // first goes to the same handler regardless of position.
        if (mouseHandler == null) {

            Node mouseNode = getRootNode().findNodeFromPoint(x, y);

            if (mouseNode == null) {
                // When the point hits no node, only object and focus scenes pick a handler from
                // the root's first child or the root. Other scene types fall through to the
                // default handler below.
                if ((getType() == VMScene.TYPE_OBJECT || getType() == VMScene.TYPE_FOCUS)) {
                    if (getRootNode().getType() == Node.TYPE_ROOT && getRootNode().getChild(0) != null) {
                        mouseHandler = getRootNode().getChild(0).getMouseHandler();
                    } else {
                        mouseHandler = getRootNode().getMouseHandler();
                    }
                }
            } else {
                // Climbs from the hit node through its parents until one supplies a handler or the
                // top is passed.
                while (mouseNode != null && mouseHandler == null) {
                    mouseHandler = mouseNode.getMouseHandler();
                    mouseNode = mouseNode.getParent();
                }
            }

            if (mouseHandler == null) {
                mouseHandler = defaultMouseHandler;
            }
        }

        mouseHandler.sendMouse(message, x, y);

        // Message 3 ends the capture, so the next message hit-tests again.
        if (message == 3) {
            mouseHandler = null;
        }
    }



	//
	// tree logging
	//
	public void logTree(RenderState renderState) {
		// Logs in the regular format without null entries.
		logTree(VM.LOGTREEFORMAT_REGULAR, false, renderState);
	}
	
	public void logTree(int style, boolean showNulls, RenderState renderState) {
		if (rootNode == null) {
			if (VM.wouldLog(CLASS, 0)) {
				VM.log(CLASS, 0, "no tree");
			}
		}
		else {
			rootNode.logTree("", style, null, showNulls, renderState);
		}
	}
	
	// helpers
	//
	public boolean isFindNextActive() {

		// Find-next needs at least two tagged nodes; with a single match there is nothing to step
		// to.
		return(selection.getTaggedCount() > 1);
	}
	
	public void markSelectedNode(boolean selected) {
		Node n = selection.getSelectedNode();
		markCellNode(n, selected);
	}
	
	/**
	 * The node is looked up by its startAddress in this scene's tree, so the node that gets marked
	 * is the one this tree holds at that address. A null argument, or an address with no match, is
	 * ignored.
	 */
	public void markNode(Node node, boolean selected) {
		if (null == node) {
			return;
		}
		Node n = getRootNode().findNodeFromAddress(node.startAddress);
		
		markCellNode(n, selected);
	}
	
	private void markCellNode(Node n, boolean mark) {
		if (null == n) {
			return;
		}
		// only nodes with the 0x10000 style flag can be marked
		//
		if (!n.checkStyle(Node.STYLE_MARKABLE)) {
			return;
		}
			
		if (mark) {
			n.setStyle(Node.STYLE_MARKED, true);
		} 
		else {			
			n.clearStyle(Node.STYLE_MARKED, true);
		}
	}	

	public double getLastZoomScale() {
		if (sceneZoomer != null) {
			return sceneZoomer.getScale();
		}
		return 1.00;
	}
	
	public int getLastZoomLevel() {
		if (sceneZoomer != null) {
			return sceneZoomer.getZoomLevel();
		}
		return 100;
	}
	
	public int getLastZoomPageWidth() {
		if (sceneZoomer != null) {
			// A zoomer at 100% with a page width of 0 reports the viewport width instead (0 if
			// there is no viewport). Without any zoomer the result is 0.
			if (sceneZoomer.getZoomLevel() == 100 && sceneZoomer.getPageWidth() == 0) {
				return (viewport == null ? 0 : viewport.getViewportWidth());
			}
			else {
				return sceneZoomer.getPageWidth();
			}
		}
		return 0;
	}

	public void setUnzoomedSampleTextSize(int sampleUnzoomedTextSize) {
		this.sampleUnzoomedTextSize = sampleUnzoomedTextSize;
	}
	
	public int getUnzoomedSampleTextSize() {
		return sampleUnzoomedTextSize;
	}
	
}
