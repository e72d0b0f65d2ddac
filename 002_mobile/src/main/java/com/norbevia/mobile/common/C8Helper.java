package com.norbevia.mobile.common;

/**
 * This class is just a helper class to put the item type of various C8 related object to one location so that we don't have to scatter the gory
 * details. The class isn't necessarily to be supported and used outside because of the way crackObjectClass is used, which will need to be fixed as
 * more new objects are added.
 * 
 * 
 */
public class C8Helper
{
    /**
     * For callers without a report type; a report view then counts as ITEMTYPE_REPORTVIEW.
     */
    public static int crackObjectClass( String type )
    {
        return crackObjectClass( type, null );
    }

    /**
     * Accepts both the "cm:"-prefixed and bare type names and returns ITEMTYPE_NULL for null or
     * unknown types.
     */
    public static int crackObjectClass( String type, String reportType )
    {
        int itemType = C8.ITEMTYPE_NULL;
        if( type == null )
        {
            return itemType;
        }
        if( type.equals( "cm:content" ) )
            itemType = C8.ITEMTYPE_CONTENT;
        else if( type.equals( "cm:securedFunction" ) )
            itemType = C8.ITEMTYPE_SECUREDFUNCTION;
        else if( type.equals( "cm:folder" ) )
            itemType = C8.ITEMTYPE_FOLDER;
        else if( type.equals( "cm:package" ) )
            itemType = C8.ITEMTYPE_PACKAGE;
        else if( type.equals( "cm:report" ) )
            itemType = C8.ITEMTYPE_REPORT;
        else if( type.equals( "cm:query" ) )
            itemType = C8.ITEMTYPE_QUERY;
        else if( type.equals( "cm:analysis" ) )
            itemType = C8.ITEMTYPE_ANALYSIS;
        else if( type.equals( "cm:reportView" ) )
        {
            // reportType is read only for report views and may be null.
            itemType = C8.ITEMTYPE_REPORTVIEW;
            if( "InteractiveReport".equals( reportType ) )
                itemType = C8.ITEMTYPE_ACTIVEREPORTVIEW;
        }
        else if( type.equals( "cm:shortcut" ) )
            itemType = C8.ITEMTYPE_SHORTCUT;
        else if( type.equals( "cm:dashboard" ) )
            itemType = C8.ITEMTYPE_DASHBOARD;
        else if( type.equals( "cm:interactiveReport" ) )
            itemType = C8.ITEMTYPE_ACTIVEREPORT;
        else if( type.equals( "content" ) )
            itemType = C8.ITEMTYPE_CONTENT;
        else if( type.equals( "folder" ) )
            itemType = C8.ITEMTYPE_FOLDER;
        else if( type.equals( "package" ) )
            itemType = C8.ITEMTYPE_PACKAGE;
        else if( type.equals( "report" ) )
            itemType = C8.ITEMTYPE_REPORT;
        else if( type.equals( "query" ) )
            itemType = C8.ITEMTYPE_QUERY;
        else if( type.equals( "analysis" ) )
            itemType = C8.ITEMTYPE_ANALYSIS;
        else if( type.equals( "reportView" ) )
        {
            itemType = C8.ITEMTYPE_REPORTVIEW;
            if( "InteractiveReport".equals( reportType ) )
                itemType = C8.ITEMTYPE_ACTIVEREPORTVIEW;
        }
        else if( type.equals( "shortcut" ) )
            itemType = C8.ITEMTYPE_SHORTCUT;
        else if( type.equals( "dashboard" ) )
            itemType = C8.ITEMTYPE_DASHBOARD;
        else if( type.equals( "interactiveReport" ) )
            itemType = C8.ITEMTYPE_ACTIVEREPORT;

        return itemType;
    }
}
