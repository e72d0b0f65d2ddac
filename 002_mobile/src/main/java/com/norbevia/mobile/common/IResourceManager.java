/*
 * Declares string lookup by key, formatting of keyed strings with one or several arguments, and
 * setters for locale and mappings.
 */
package com.norbevia.mobile.common;

public interface IResourceManager
{
    public String loadString(String key);
    public String formatString(String key, String argument);
    public String formatString(String key, String[] arguments);
    public void setLocale(String locale2);
    public void setMappings(String[][] pseudoTable);
}
