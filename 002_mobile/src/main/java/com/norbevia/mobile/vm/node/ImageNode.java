/*
 * Holds an image identified by a blob id, loading its bytes from the render state's reader the
 * first time it is sized or painted. When images are hidden, the blob is empty or decoding fails,
 * the node falls back to placeholder alt text and measures and draws that string instead. Sizing
 * uses the zoom image when zoomed and adds selection-border padding on each side. Painting draws
 * the image or text at the padding offset and overlays the selection when selected.
 */
package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.IVMImage;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMPoint;
import com.norbevia.mobile.vm.VMRect;
import com.norbevia.mobile.vm.VMScene;
import com.norbevia.mobile.vm.render.RenderState;

/**
* ImageNode.
* Images are measured/paint bounded. The contents are composite
* with no internal flow. Falls back to alt text when the image cannot be loaded.
**/

public class ImageNode extends Node
{
	//-----------------------------------------------------------------------------------------------------------
	private static final Class CLASS = ImageNode.class;
	//-----------------------------------------------------------------------------------------------------------
	
	//members
	private IVMImage image;
	/**
	 * Key passed to the reader's blob loader.
	 */
	private int blobID;
	/**
	 * Stays null until loadImage runs; once set, loading is treated as already decided.
	 */
	private String altText;
	
	public ImageNode(int blobID)
	{
		super(8, 32816);
		
		this.blobID = blobID;
	}
	
	/**
	 * The image reference is shared, so a clone does not reload the blob.
	 */
	public ImageNode(ImageNode instance)
	{
		super(instance);
		blobID = instance.blobID;
		image = instance.image;
		altText = instance.altText;
	}
	
	public Node cloneNode()
	{
		return new ImageNode(this);
	}

	public String getLogLine(int csv, VMRect clipRect, boolean clip, RenderState state)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Image " + altText);
		if (csv == VM.LOGTREEFORMAT_CSV)
		{
			sb.append("\"");
		}
		else
		{
			sb.append(" ");
		}
		sb.append(super.getLogLine(csv, clipRect, clip, state));
		return sb.toString();
	}

	public boolean isSelectable()
	{
		return true;
	}
	
	//-----------------------------------------------------------------------------------------------------------
	// Sizing stage
	//-----------------------------------------------------------------------------------------------------------
	public boolean isZoomable(RenderState state)
	{
		return true;
	}

	/**
	* Loads the image once and measures it (or its alt text).
	**/
	public void size(RenderState state) throws CMException
	{
		// Push and pop bracket the work so the state knows the current node.
		state.pushCurrentNode(this);
		
		loadImage(state);
		
		//TODO properly determine postSize for ZOOMING
		VMPoint size = new VMPoint();
		if (image == null)
		{
			//alt text measurement
			size.copy(state.getPainter().measureString(altText));
		}		
		else if (state.isZoomed())
		{
			// Cached so paint and event trackers can reuse the zoomed image.
			zoomImage = loadZoomImage(state);	//cache zoomImage for event trackers
			size.copy(zoomImage.onImageGetSize());
		}
		else
		{
			size.copy(image.onImageGetSize());
		}
		
		// Padding counts on both sides: a 100x50 image with padding 2 gets a preferred size of
		// 104x54.
		int borderWidth = 2 * getPadding();
		
		//populate fixed size
		setPreferredSize(size.x + borderWidth, size.y + borderWidth, state);
		
		state.popCurrentNode(0);
	}
	
	public void onSizeEnd(int totalWidth, int currentHeight, RenderState state)
	{
		
	}
	//-----------------------------------------------------------------------------------------------------------
	
	//-----------------------------------------------------------------------------------------------------------
	// Rendering
	//-----------------------------------------------------------------------------------------------------------
	public int getPadding()
	{
		//leave room for the selection border
		return 2;
	}

	public void paint(RenderState state) throws CMException
	{
		state.pushCurrentNode(this);
		
		loadImage(state);

		int border = getPadding();
		
		if (image == null)
		{
			//TODO some image icon thing
			state.getPainter().setColor(state.getTextColor());
			state.getPainter().drawString(border, border, altText);
		}
		else if (state.isZoomed() && (paintZoomImage != null || zoomImage != null))
		{
			if (paintZoomImage != null)
			{
				state.getPainter().drawImage(border, border, paintZoomImage);
			}
			else
			{
				state.getPainter().drawImage(border, border, zoomImage);
			}
		}
		else
		{
			state.getPainter().drawImage(border, border, image);
		}

		// Drawn after the content so the selection lies over it within the padding.
		if (state.isSelected())
		{
			paintSelection(state);
		}
		
		state.popCurrentNode(0);
	}
	
	public boolean alwaysCheckCache()
	{
		return true;
	}
	
	//-----------------------------------------------------------------------------------------------------------
	
	private void loadImage(RenderState state)
	{
		// Either a loaded image or a placeholder ends further attempts, so a failed load is not
		// retried.
		if ((image != null || altText != null))
		{
			//already loaded, or defaulted to alt text.
			return;
		}
		
		if (getScene().checkStyle(VMScene.STYLE_HIDE_IMAGES) == false)
		{
			try
			{
				//load
				byte[] b = state.reader.onReaderLoadBlob(blobID);
				if (b == null || b.length == 0)
				{
					VM.log(CLASS, 3, "invalid image: " + blobID);
					image = null;
				}
				else
				{
					//create
					image = state.getPainter().createImage(1, b);
				}	
			}
			catch (Throwable t)
			{
				VM.log(CLASS, 3, t);
			}
			
			if (image == null)
			{
				VM.log(CLASS, 3, "failed to create image: blob #" + blobID);
			}
		}
		if (image == null)
		{
			// Placeholder used by sizing, painting and the log line.
			altText = "???";
		}
		
	}

}
