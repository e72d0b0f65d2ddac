package com.norbevia.mobile.vm;

import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.vm.node.GroupNode;
import com.norbevia.mobile.vm.node.RowColumnFocusBuilder;

/**
 * Utility class that provides helper methods to the scene command state such as getting the selection command state,
 * or figure out the default actionable command in small-device mode.
 * 
 * 
 */
public class CommandHelper
{

    /** Returns the mask of command state */
    public static long getEnabledCommands(VMScene scene)
    {
        long state = 0;

        if (scene == null)
        {
            return state;
        }

        // the scene type
        if (scene.getType() == VMScene.TYPE_PAGE)
        {
            state |= 0x800000L;
        }
        else
        {
            state |= 0x1000000L;
        }

        // The scene's selection
        Node node = scene.getSelection().getSelectedNode();

        if (node != null)
        {
            // STYLE_FOCUS_OBJECT takes priority: STYLE_CONTAINS_SUBFOCUSABLE only adds its bit when it is absent.
            if (node.checkStyle(Node.STYLE_FOCUS_OBJECT))
            {
                state |= 1L;
            }
            else if (node.checkStyle(Node.STYLE_CONTAINS_SUBFOCUSABLE))
            {
                state |= 0x8000000L;
            }

            if (node.checkStyle(Node.STYLE_FOCUS_ROW))
            {
                state |= 2L;
            }
            if (node.checkStyle(Node.STYLE_FOCUS_COLUMN))
            {
                state |= 4L;
            }

            if (node.checkStyle(Node.STYLE_MARKABLE))
            {

                // Bit 0x20000 and bit 0x10000 are exclusive and are only considered when STYLE_MARKABLE
                // is present.
                if (node.checkStyle(Node.STYLE_MARKED))
                {
                    state |= 0x20000L;
                }
                else
                {
                    state |= 0x10000L;
                }
            }
            // Scene styles FOCUS_ROW and FOCUS_COLUMN gate separate groups of bits; both groups test
            // isAbleToSwitchFocus, so one node can set both 0x200000 and 0x400000.
            if (scene.checkStyle(VMScene.STYLE_FOCUS_ROW))
            {
                if (RowColumnFocusBuilder.isAbleToSwitchFocus(node))
                {
                    state |= 0x200000L;
                }
                if (node.checkStyle(Node.STYLE_TABLE_ROW_PREV))
                {
                    state |= 0x10L;
                }
                if (node.checkStyle(Node.STYLE_TABLE_ROW_NEXT))
                {
                    state |= 0x20L;
                }
            }
            if (scene.checkStyle(VMScene.STYLE_FOCUS_COLUMN))
            {
                if (RowColumnFocusBuilder.isAbleToSwitchFocus(node))
                {
                    state |= 0x400000L;
                }
                if (node.checkStyle(Node.STYLE_TABLE_COL_PREV))
                {
                    state |= 0x40L;
                }
                if (node.checkStyle(Node.STYLE_TABLE_COL_NEXT))
                {
                    state |= 0x80L;
                }
            }
            if (node.checkStyle(Node.STYLE_DRILL_THROUGH))
            {
                state |= 0x40000L;
            }
            // Requires the style on the node and exactly one such styled node in its descendant
            // count; zero or several leave the bit clear.
            if (node.checkStyle(Node.STYLE_MAILTO) && node.getStyleCount_AllDescendant(Node.STYLE_MAILTO)==1)
            {
                state |= 0x10000000L;
            }
            if (node.checkStyle(Node.STYLE_DRILL_UP))
            {
                state |= 0x20000000L;
            }
            if (node.checkStyle(Node.STYLE_DRILL_DOWN))
            {
                state |= 0x40000000L;
            }
            // A text node, or a node whose only child is a text node, enables two bits together.
            if (node.getType() == Node.TYPE_TEXT || (node.getChildCount()==1 && node.getChild(0).getType() == Node.TYPE_TEXT))
            {
                state |= 0x2000000L;
                state |= 0x4000000L;
            }
        }

        Node rootNode = scene.getRootNode();
        if (rootNode != null && rootNode.checkStyle(Node.STYLE_HAS_TEXT))
        {
            state |= 0x4000L;
            if (scene.isFindNextActive())
            {
                state |= 0x8000L;
            }
        }

        // Check to see if export is available
        if (rootNode != null && rootNode.checkStyle(Node.STYLE_HAS_TEXT))
        {
            state |= 0x100000L;
            state |= 0x80000L;
        }

        // zoom buttons
        int zoomLevel = scene.getZoomLevel();
        // Zoom-in bit while below 300, zoom-out bit while above 10; at values in between both are
        // set.
        if (zoomLevel < 300)
        {
            state |= 0x800L;
        }
        if (zoomLevel > 10)
        {
            state |= 0x1000L;
        }

        // unconditionally set the fit-to-page button.
        state |= 0x2000L;

        // pagination
        VMRender render = scene.getRender();
        if (render != null)
        {
            int pageCount = render.getPageCount();
            int pageIndex = scene.getPageIndex();

            // With one page or none no pagination bits are set; for 3 pages, index 0 sets 0x200
            // only and index 2 sets 0x400 only.
            if (pageCount > 1) // at least two pages.
            {
                state |= 0x100L;

                if (pageIndex > 0)
                {
                    state |= 0x400L;
                }
                if (pageIndex < pageCount - 1)
                {
                    state |= 0x200L;
                }
            }
        }

        return state;
    }

    /**
     * Get the message ID for Focus menu item s based on the selection.
     * 
     * @param scene
     */
    public static String getFocusObjectText(VMScene scene)
    {
        // Throws a NullPointerException when the scene is null, unlike getEnabledCommands.
        return getFocusObjectText(scene.getSelection().getSelectedNode());
    }

    /**
     * Get the message ID for Focus menu item s based on the selection.
     * 
     * @param selectedNode
     */
    public static String getFocusObjectText(Node selectedNode)
    {
        String key = CMIDs.MENU_FOCUS_OBJECT;
        if (selectedNode != null)
        {
            // Unlisted types and a null node keep the generic MENU_FOCUS_OBJECT key.
            switch (selectedNode.getType())
            {
            case Node.TYPE_TABLE:
            case Node.TYPE_TABLE_CELL:
                key = CMIDs.MENU_FOCUS_TABLE;
                break;
            case Node.TYPE_GROUP:
                // Assumes every group-type node is a GroupNode; any other class throws a
                // ClassCastException.
                GroupNode groupNode = (GroupNode)selectedNode;
                switch (groupNode.getGroupType())
                {
                case GroupNode.GROUPTYPE_HEADER:
                    key = CMIDs.MENU_FOCUS_HEADER;
                    break;
                case GroupNode.GROUPTYPE_FOOTER:
                    key = CMIDs.MENU_FOCUS_FOOTER;
                    break;
                case GroupNode.GROUPTYPE_IMAGE:
                    key = CMIDs.MENU_FOCUS_IMAGE;
                    break;
                case GroupNode.GROUPTYPE_CHART:
                    key = CMIDs.MENU_FOCUS_CHART;
                    break;
                default:
                    // Exactly one of STYLE_HAS_TEXT and STYLE_HAS_IMAGES must be set; both or neither fall back
                    // to the generic key.
                    if (selectedNode.checkStyle(Node.STYLE_HAS_TEXT) && !selectedNode.checkStyle(Node.STYLE_HAS_IMAGES))
                    {
                        key = CMIDs.MENU_FOCUS_TEXT;
                    }
                    else if(!selectedNode.checkStyle(Node.STYLE_HAS_TEXT) && selectedNode.checkStyle(Node.STYLE_HAS_IMAGES))
                    {
                        key = CMIDs.MENU_FOCUS_IMAGE;
                    }
                }
                break;
            case Node.TYPE_TEXT:
                key = CMIDs.MENU_FOCUS_TEXT;
                break;
            case Node.TYPE_IMAGE:
                key = CMIDs.MENU_FOCUS_IMAGE;
                break;
            }
        }
        return key;
    }

    /**
     * Returns the actionable command in small-device mode (single-button-actionable context).
     * <p/>
     * Checks the command bits 2, 4 and 1 in that order and returns the first one that is set,
     * or zero if none of them is set.
     * 
     * @param commandState
     * @return
     */
    public long getDefaultCommand(long commandState)
    {
        // The order sets the priority: 2 wins over 4, which wins over 1.
        if((commandState & 2L) != 0)
        {
            return 2L;
        }
        if((commandState & 4L) != 0)
        {
            return 4L;
        }
        if((commandState & 1L) != 0)
        {
            return 1L;
        }         

        return 0L;        
    }


}
