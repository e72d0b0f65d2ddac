/*
 * Lays rectangles out one after another inside a parent box. A cursor marks the next slot;
 * insertObject pulls each rectangle inside the parent, wraps it to a new row, or grows the parent
 * where allowGrowX or allowGrowY permit, then updateState stores the parent, widens the extent and
 * advances the cursor. Flow 0 runs left to right, flow 1 right to left.
 */
package com.norbevia.mobile.common;

import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMPoint;
import com.norbevia.mobile.vm.VMRect;

/**
 * FlowContainer
 * 
 * class that encapsulates flowLayout algorithm
 * 
 */
public class FlowContainer
{

	private static Class CLASS = FlowContainer.class;


	/**
	 * One bit per parent side a candidate rectangle crosses; insertObject recomputes them on each
	 * pass.
	 */
	private static final int OBJECT_TOO_HIGH = 0x0001;
	private static final int OBJECT_TOO_LOW = 0x0002;
	private static final int OBJECT_TOO_LEFT = 0x0004;
	private static final int OBJECT_TOO_RIGHT = 0x0008;

	private int flow;
	private boolean allowGrowX;
	private boolean allowGrowY;

	private int parentX;
	private int parentY;
	private int parentCX;
	private int parentCY;

	private int objectX;
	private int objectY;
	private int extentCX;
	private int extentCY;
	
	public FlowContainer(int flow, boolean allowGrowX, boolean allowGrowY, int parentX, int parentY, int parentCX, int parentCY)
	{
		this.flow = flow;
		this.allowGrowX = allowGrowX;
		this.allowGrowY = allowGrowY;
		this.parentX = parentX;
		this.parentY = parentY;
		this.parentCX = parentCX;
		this.parentCY = parentCY;
		
		objectX = parentX;
		objectY = parentY;
		extentCX = 0;
		extentCY = 0;
	}
	
	public VMPoint getExtent()
	{
		return new VMPoint(extentCX, extentCY);
	}
	
	public VMPoint insertNextLine()
	{
		// Skips when the cursor is already at the row start, so repeated calls add no blank rows;
		// the new row starts below all placed objects.
		if (objectX != parentX)
		{
			if (allowGrowY)
				parentCY = Math.max(parentCY, extentCY);

			objectX = parentX;
			objectY = parentY + extentCY;			
		}
		return new VMPoint(objectX, objectY);
	}

	public VMPoint insertObjectAtPosition(int objectX, int objectY, int objectCX, int objectCY)
	{
		this.objectX = objectX;
		this.objectY = objectY;
		return insertObject(objectCX, objectCY);
	}
	
	public VMPoint insertObject(int objectCX, int objectCY)
	{
		VMRect parent = new VMRect(parentX, parentY, parentCX, parentCY);
		VMRect object = new VMRect(objectX, objectY, objectCX, objectCY);

		int loopCount = 0;
		int disallowedFlags = 0;

		while (true)
		{
			// adjust potential object to be in the correct position with
			// regards to the parent container if necessary
			//
			if (object.cx > 0  &&  object.cy > 0)
			{
				// Every pass that doesn't break disallows one of the four flags, so a side fixed
				// once is not adjusted again and at most five passes run.
				if (++loopCount > 20)
				{
					VM.log(CLASS, 3, "flowObject loop count exceeds 20!");
					break;
				}

				int flags = 0;

				if (object.y < parent.y)
					flags |= OBJECT_TOO_HIGH;

				if (object.getBottom() > parent.getBottom())
					flags |= OBJECT_TOO_LOW;

				if (object.x < parent.x)
					flags |= OBJECT_TOO_LEFT;

				if (object.getRight() > parent.getRight())
					flags |= OBJECT_TOO_RIGHT;

				// remove any flags that were already checked to save looping
				flags &= (~disallowedFlags);

				if (flags==0)
					break;

				      // One side is fixed per pass, in the order left, right, top, bottom, and the
				      // next pass recomputes flags.
				      if ((flags & OBJECT_TOO_LEFT) == OBJECT_TOO_LEFT)
				{
					switch (flow)
					{
						// right-to-left flow
						case 1:
						{				
							if (allowGrowX)
							{
								// Grows the parent leftward by the overflow, e.g. parent.x 0 and
								// object.x -30 give parent.x -30 and a cx 30 wider.
								int growX = parent.x - object.x;
								parent.x -= growX;
								parent.cx += growX;
							}
							else
							{
								// jump to next line if possible...
								if (object.x != parent.getRight() - object.cx)
								{
									// Unless already there, wraps by aligning with the parent's
									// right edge at the parent's bottom; a later pass's bottom
									// check then grows the parent or trims the object.
									object.x = parent.getRight() - object.cx;
									object.y = parent.getBottom();
								}
							}
							
							break;
						}

						default:
						{
							object.x += parent.x - object.x;
							break;
						}
					}

					disallowedFlags |= OBJECT_TOO_LEFT;
				}

				else if ((flags & OBJECT_TOO_RIGHT) == OBJECT_TOO_RIGHT)
				{
					switch (flow)
					{
						// left-to-right flow
						case 0:
						{
							if (allowGrowX)
							{
								parent.cx += object.getRight() - parent.getRight();
							}
							else
							{
								// jump to next line if possible...
								if (object.x != parent.x)
								{
									object.x = parent.x;
									object.y = parent.getBottom();
								}
							}

							break;
						}

						// right-to-left flow
						case 1:
						{
							object.x -= object.getRight() - parent.getRight();
						}

						default:
						{
							break;
						}
					}

					disallowedFlags |= OBJECT_TOO_RIGHT;
				}

				else if ((flags & OBJECT_TOO_HIGH) == OBJECT_TOO_HIGH)
				{
					object.y += parent.y - object.y;

					disallowedFlags |= OBJECT_TOO_HIGH;
				}

				else if ((flags & OBJECT_TOO_LOW) == OBJECT_TOO_LOW)
				{
					// E.g. parent bottom 100, object bottom 120: the parent grows by 20 or the
					// object loses 20 of height; if no height is left, the next pass zeroes both
					// sizes.
					if (allowGrowY)
						parent.cy += object.getBottom() - parent.getBottom();
					else
						object.cy -= (object.getBottom() - parent.getBottom());

					disallowedFlags |= OBJECT_TOO_LOW;
				}
			}
			else
			{
				// A box with no positive width or height stays at the cursor, empty and unchecked.
				object.cx = 0;
				object.cy = 0;
				break;
			}
		}
		
		VMPoint topLeft = updateState(object, parent);
		return topLeft;
	}
	
	
	public VMPoint textAlignObject(int textAlign, int objectCX, int objectCY)
	{
		boolean atLineStart = false;

		switch (flow)
		{
			case 0:
			{
				atLineStart = (objectX <= parentX);
				break;
			}

			case 1:
			{
				// Right-to-left rows start at the right, so the object counts as at the start when
				// it reaches the parent's right edge.
				atLineStart = (objectX + objectCX >= parentX + parentCX);
				break;
			}

			default:
			{
				break;
			}
		}
		
		if (!atLineStart)
			insertNextLine();
		
		int newX;
		
		switch (textAlign)
		{
			// right aligned
			case 1:
			{
				newX = parentX + parentCX - objectCX;
				break;
			}

			// centered
			case 2:
			{
				// E.g. parentX 10, parentCX 100 and objectCX 40 give newX 40.
				newX = parentX + (parentCX - objectCX)/2;
				objectX = newX;
				break;
			}

			default:
			{
				newX = parentX;
				break;
			}
		}

		VMRect object = new VMRect(newX, objectY, objectCX, objectCY);
		// No bounds checks run here; only the parent's height may grow, to cover the object's
		// bottom.
		int newParentCY = allowGrowY ? Math.max(parentCY, objectY + objectCY - parentY) : parentCY;
		VMRect parent = new VMRect(parentX, parentY, parentCX, newParentCY);
		
		return updateState(object, parent);
	}
	
	private VMPoint updateState(VMRect object, VMRect parent)
	{
		// update parent container values
		if (allowGrowX)
		{
			parentX = parent.x;
			parentCX = parent.cx;
		}
		if (allowGrowY)
			parentCY = parent.cy;
		
		// calc extent
		extentCX = Math.max(extentCX, object.getRight() - parentX);
		extentCY = Math.max(extentCY, object.getBottom() - parentY);

		// advance position
		switch (flow)
		{
			// Right-to-left flow leaves the cursor at the placed object's top-left; other flows
			// move it to the object's right edge.
			case 1:
			{
				objectX = object.x;
				objectY = object.y;
				break;
			}
		
			default:
			{
				objectX = object.x + object.cx;
				objectY = object.y;
				break;
			}
		}
		
		VMPoint topLeft = new VMPoint(object.x, object.y);
		
		return topLeft;
	}


}
