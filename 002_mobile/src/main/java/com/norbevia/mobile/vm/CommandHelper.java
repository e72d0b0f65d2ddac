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
        if (scene.getType() == 1)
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
            // Style 32 takes priority: style 4194304 only adds its bit when 32 is absent.
            if (node.checkStyle(32))
            {
                state |= 1L;
            }
            else if (node.checkStyle(4194304))
            {
                state |= 0x8000000L;
            }

            if (node.checkStyle(64))
            {
                state |= 2L;
            }
            if (node.checkStyle(128))
            {
                state |= 4L;
            }

            if (node.checkStyle(65536))
            {

                // Bit 0x20000 and bit 0x10000 are exclusive and are only considered when style
                // 65536 is present.
                if (node.checkStyle(131072))
                {
                    state |= 0x20000L;
                }
                else
                {
                    state |= 0x10000L;
                }
            }
            // Scene style 4 and scene style 8 gate separate groups of bits; both groups test
            // isAbleToSwitchFocus, so one node can set both 0x200000 and 0x400000.
            if (scene.checkStyle(4))
            {
                if (RowColumnFocusBuilder.isAbleToSwitchFocus(node))
                {
                    state |= 0x200000L;
                }
                if (node.checkStyle(256))
                {
                    state |= 0x10L;
                }
                if (node.checkStyle(512))
                {
                    state |= 0x20L;
                }
            }
            if (scene.checkStyle(8))
            {
                if (RowColumnFocusBuilder.isAbleToSwitchFocus(node))
                {
                    state |= 0x400000L;
                }
                if (node.checkStyle(1024))
                {
                    state |= 0x40L;
                }
                if (node.checkStyle(2048))
                {
                    state |= 0x80L;
                }
            }
            if (node.checkStyle(262144))
            {
                state |= 0x40000L;
            }
            // Requires the style on the node and exactly one such styled node in its descendant
            // count; zero or several leave the bit clear.
            if (node.checkStyle(8388608) && node.getStyleCount_AllDescendant(8388608)==1)
            {
                state |= 0x10000000L;
            }
            if (node.checkStyle(16777216))
            {
                state |= 0x20000000L;
            }
            if (node.checkStyle(33554432))
            {
                state |= 0x40000000L;
            }
            // A type-6 node, or a node whose only child is type 6, enables two bits together.
            if (node.getType() == 6 || (node.getChildCount()==1 && node.getChild(0).getType() == 6))
            {
                state |= 0x2000000L;
                state |= 0x4000000L;
            }
        }

        Node rootNode = scene.getRootNode();
        if (rootNode != null && rootNode.checkStyle(16384))
        {
            state |= 0x4000L;
            if (scene.isFindNextActive())
            {
                state |= 0x8000L;
            }
        }

        // Check to see if export is available
        if (rootNode != null && rootNode.checkStyle(16384))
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
            case 2:
            case 3:
                key = CMIDs.MENU_FOCUS_TABLE;
                break;
            case 4:
                // Assumes every type-4 node is a GroupNode; any other class throws a
                // ClassCastException.
                GroupNode groupNode = (GroupNode)selectedNode;
                switch (groupNode.getGroupType())
                {
                case 2:
                    key = CMIDs.MENU_FOCUS_HEADER;
                    break;
                case 3:
                    key = CMIDs.MENU_FOCUS_FOOTER;
                    break;
                case 4:
                    key = CMIDs.MENU_FOCUS_IMAGE;
                    break;
                case 5:
                    key = CMIDs.MENU_FOCUS_CHART;
                    break;
                default:
                    // Exactly one of styles 16384 and 32768 must be set; both or neither fall back
                    // to the generic key.
                    if (selectedNode.checkStyle(16384) && !selectedNode.checkStyle(32768))
                    {
                        key = CMIDs.MENU_FOCUS_TEXT;
                    }
                    else if(!selectedNode.checkStyle(16384) && selectedNode.checkStyle(32768))
                    {
                        key = CMIDs.MENU_FOCUS_IMAGE;
                    }
                }
                break;
            case 6:
                key = CMIDs.MENU_FOCUS_TEXT;
                break;
            case 8:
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
