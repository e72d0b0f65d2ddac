/*
 * Describes one resource of a page by its kind, its path before and after relocation, and a hash,
 * and renders them as a small XML fragment.
 */
package com.norbevia.mobile.html;

import com.norbevia.mobile.xml.XMLHelper;

public class ResourceInfo
{
    /**
     * Kind codes passed to the constructor and written out as plain numbers in toString.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_LINK = 1;
    public static final int TYPE_SCRIPT = 2;
    public static final int TYPE_IMAGE = 3;
    public static final int TYPE_IFRAME = 4;

    private String originalPath;
    private int type;
    private String hash;
    private String newPath;
    
    public ResourceInfo(int type, String path, String newpath, String hash)
    {
        this.type = type;
        this.hash = hash;
        
        originalPath = path;
        this.newPath = newpath;
    }
    
    public String getOriginalPath()
    {
        return originalPath;
    }

    public String getNewPath()
    {
        return newPath;
    }

    /**
     * Path, new path and hash are passed through XMLHelper.encodeXml while type is written as a
     * number, and the elements always appear in the order path, newPath, hash, type.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<resource>");        
        sb.append("<path>");
        sb.append(XMLHelper.encodeXml(originalPath));
        sb.append("</path>");
        sb.append("<newPath>");
        sb.append(XMLHelper.encodeXml(newPath));
        sb.append("</newPath>");
        sb.append("<hash>");
        sb.append(XMLHelper.encodeXml(hash));
        sb.append("</hash>");       
        sb.append("<type>");
        sb.append(type);
        sb.append("</type>");
        sb.append("</resource>");       
        return (sb.toString());
    }
    
    
}
