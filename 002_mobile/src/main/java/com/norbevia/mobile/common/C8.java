/*
 * Defines the numeric item-type codes for content-store objects and PortalItem, a record of one
 * item's paths, names, permissions and type. getItemType turns an object type name into a code,
 * either from the name's position in C8_SUPPORTED_OBJECT_TYPE or from the folder and package
 * cases. handleShortcut chains getTypeFromSearchPath and getItemType to fill shortcutType from a
 * shortcut's target path.
 */
package com.norbevia.mobile.common;

import java.util.Arrays;

public class C8
{

    public static class PortalItem
    {
        public int itemType;
        public String cmPath;
        public String defaultName;
        /**
         * Stays ITEMTYPE_NULL unless handleShortcut finds a recognized type for a shortcut's
         * target.
         */
        public int shortcutType;
        public String modificationTime;
        /**
         * Entries are matched by exact, case-sensitive equality, as with EXECUTE_PERMISSION and
         * READ_PERMISSION; null means no permissions.
         */
        public String[] permissions;
        public boolean isHidden;
        public boolean prompt;
        public String sourcePath;
        /**
         * Search path of a shortcut's target, read by handleShortcut.
         */
        public String targetCMPath;
        public String storeID;
        public String defaultDescription;

        public static final String EXECUTE_PERMISSION = "execute";
        public static final String READ_PERMISSION = "read";

        public PortalItem()
        {
            // A new item defaults to prompting, with no item type or shortcut type until they are
            // set.
            prompt = true;
            shortcutType = C8.ITEMTYPE_NULL;
            itemType = C8.ITEMTYPE_NULL;

        }

        /**
         * Copies fields one by one; permissions shares the same array.
         */
        public PortalItem(PortalItem pi)
        {
            cmPath = pi.cmPath;
            defaultName = pi.defaultName;
            itemType = pi.itemType;
            shortcutType = pi.shortcutType;
            modificationTime = pi.modificationTime;
            permissions = pi.permissions;
            prompt = pi.prompt;
            sourcePath = pi.sourcePath;
            storeID = pi.storeID;
            targetCMPath = pi.targetCMPath;
            isHidden = pi.isHidden;
            defaultDescription = pi.defaultDescription;
        }

        /**
         * Builds and returns a new trimmed array and leaves the permissions field unchanged; a
         * null permissions array gives null.
         */
        public String[] removePermission( String permission )
        {
            if( permissions == null )
                return null;
            // Every entry equal to permission is dropped; the result holds only the kept entries.
            String[] output = new String[permissions.length];
            int count = 0;
            for( String p : permissions )
            {
                if( !p.equals( permission ) )
                    output[count++] = p;
            }
            return Arrays.copyOf( output, count );
        }

        public boolean hasPermission( String permissionWanted )
        {
            if( permissions == null )
                return false;
            for( int i = 0; i < permissions.length; i++ )
            {
                if( permissions[i].equals( permissionWanted ) )
                {
                    return true;
                }
            }
            return false;
        }

        public int getSupportedItemType()
        {
            return itemType;
        }

        public boolean isSupportedType()
        {
            return getSupportedItemType() != C8.ITEMTYPE_NULL;
        }

        static String getTypeFromSearchPath( String searchPath ) throws CMException
        {
            // something like this: /content/folder[@name="folder 1"]/report[@name="Report 1"]
            if( searchPath == null || searchPath.length() == 0 )
            {
                // A null or empty path throws before any parsing; the same code 1160 is used when
                // no usable name predicate is found.
                throw new CMException( 1160, "Cannot infer object type from search path: " + searchPath );
            }
            searchPath = searchPath.trim();

            String attrName = "[@name=\"";
            if( searchPath.endsWith( "']" ) )
                attrName = "[@name='";
            // For /content/folder[@name="folder 1"]/report[@name="Report 1"] the last [@name="
            // marker is found, the slash before it starts the type, and the result is "report";
            // the single-quote marker is used only when the path ends in '].
            int endIdx = CMStringHelper.lastIndexOf( searchPath, attrName );
            if( endIdx > 0 )
            {
                int startIdx = searchPath.lastIndexOf( '/', endIdx );
                // Requiring an index above zero rejects a type segment whose slash is at index 0,
                // such as /report[@name="x"].
                if( startIdx > 0 )
                {
                    return searchPath.substring( startIdx + 1, endIdx );
                }
            }
            throw new CMException( 1160, "Cannot infer object type from search path: " + searchPath );

        }

        static int getItemType( String objectType ) throws CMException
        {
            if( objectType == null || objectType.length() == 0 )
            {
                throw new CMException( 1160, "Cannot infer item type from objectType: " + objectType );
            }
            int itemType = ITEMTYPE_NULL;
            // Linear search; "query" sits at index 1, giving 1 + 50 + 1 = 52, which is
            // ITEMTYPE_QUERY.
            for( int i = 0; i < C8_SUPPORTED_OBJECT_TYPE.length; i++ )
            {
                if( objectType.equals( C8_SUPPORTED_OBJECT_TYPE[i] ) )
                {
                    itemType = i + ITEMTYPE_OFFSET + 1;
                    return itemType;
                }
            }
            // Folder and package are matched separately, giving 58 and 59; any other name returns
            // ITEMTYPE_NULL.
            if( objectType.equals( "folder" ) )
                itemType = C8.ITEMTYPE_FOLDER;
            else if( objectType.equals( "package" ) )
                itemType = C8.ITEMTYPE_PACKAGE;
            return itemType;
        }

        /**
         * Sets shortcutType to the item type of the shortcut's target when its target path names a
         * recognized type; an unparsable target path throws CMException.
         */
        public void handleShortcut() throws CMException
        {
            // handle shortcut
            shortcutType = C8.ITEMTYPE_NULL;
            // Items that are not shortcuts keep shortcutType at ITEMTYPE_NULL, as does a shortcut
            // whose target type is unrecognized.
            if( itemType == C8.ITEMTYPE_SHORTCUT )
            {
                String objectType = getTypeFromSearchPath( targetCMPath );
                int it = getItemType( objectType );
                if( it != C8.ITEMTYPE_NULL )
                    shortcutType = it;
            }
        }
    }

    // NOTE: when you add a new item type in here, please update C8Helper.crackObjectClass as well.
    // XMLHelper.crackItemType and the server code compare item types with these numbers as
    // literals, so any renumbering must be made in those places too.
    public static final int ITEMTYPE_NULL = 50;
    public static final int ITEMTYPE_REPORT = 51;
    public static final int ITEMTYPE_QUERY = 52;
    public static final int ITEMTYPE_ANALYSIS = 53;
    public static final int ITEMTYPE_REPORTVIEW = 54;
    public static final int ITEMTYPE_SHORTCUT = 55;
    public static final int ITEMTYPE_DASHBOARD = 56;
    public static final int ITEMTYPE_ACTIVEREPORT = 57;
    public static final int ITEMTYPE_FOLDER = 58;
    public static final int ITEMTYPE_PACKAGE = 59;
    public static final int ITEMTYPE_SECUREDFUNCTION = 60;
    public static final int ITEMTYPE_DATASOURCE_CONNECTION = 61;
    public static final int ITEMTYPE_DASHBOARD_WIDGET = 62;
    public static final int ITEMTYPE_SKIN = 63;
    public static final int ITEMTYPE_CONTENT = 64;
    public static final int ITEMTYPE_ACTIVEREPORTVIEW = 65;

    /**
     * Equals ITEMTYPE_NULL, so array index 0 maps to 51 (ITEMTYPE_REPORT) and index 6 to 57
     * (ITEMTYPE_ACTIVEREPORT).
     */
    public static final int ITEMTYPE_OFFSET = 50;

    /**
     * Object class names without the "cm:" prefix that crackObjectClass also accepts. Order
     * matters: getItemType derives codes from the index, so inserting or reordering entries
     * shifts every code.
     */
    public static final String[] C8_SUPPORTED_OBJECT_TYPE = new String[] {
            "report", "query", "analysis", "reportView", "shortcut", "dashboard", "interactiveReport"};

}
