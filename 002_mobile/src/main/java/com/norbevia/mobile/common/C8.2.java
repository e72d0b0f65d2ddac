package com.norbevia.mobile.common;

public class C8 
{
    /**
     * C8Helper.crackObjectClass returns these numbers as literals, so any renumbering must be made
     * in both places.
     */
    public static final int ITEMTYPE_NULL = 0;
    public static final int ITEMTYPE_FOLDER = 1;
    public static final int ITEMTYPE_PACKAGE = 2;
    public static final int ITEMTYPE_REPORT = 3;
    public static final int ITEMTYPE_SECUREDFUNCTION = 4;
    public static final int ITEMTYPE_SHORTCUT = 5;    
    public static final int ITEMTYPE_DASHBOARD = 6;

    
    /**
     * Object class names without the "cm:" prefix that crackObjectClass also accepts.
     */
    public static final String[] C8_SUPPORTED_OBJECT_TYPE = new String[] 
    { 
        "report",                            //$NON-NLS-1$
        "query",                            //$NON-NLS-1$
        "analysis",                            //$NON-NLS-1$
        "reportView",                        //$NON-NLS-1$
        "shortcut",                            //$NON-NLS-1$
        "dashboard"                            //$NON-NLS-1$
    };

    public static class PortalItem
    {
        public PortalItem()
        {}
        
        /**
         * Copies field by field. The permissions array is shared with the source, and
         * defaultDescription is not copied, so the copy starts with it null.
         */
        public PortalItem(PortalItem aItem)
        {
            this.cmPath = aItem.cmPath;
            this.defaultName = aItem.defaultName;
            this.itemType = aItem.itemType;
            this.modificationTime = aItem.modificationTime;
            this.permissions = aItem.permissions;
            this.prompt = aItem.prompt;
            this.sourcePath = aItem.sourcePath;
            this.storeID = aItem.storeID;
            this.targetCMPath = aItem.targetCMPath;
        }
        
        public String cmPath;
        public String defaultName;
        public int itemType;
        public String modificationTime;
        public String[] permissions;
        /**
         * New items are treated as prompting until told otherwise.
         */
        public boolean prompt = true;
        public String sourcePath;
        public String storeID;
        public String targetCMPath;
        public String defaultDescription;
    }
}
