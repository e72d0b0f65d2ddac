// Stand-in for the dispatcher SDK class com.norbevia.pogo.util.NameValuePair: a name with its value, e.g. one form field.
package com.norbevia.pogo.util;

public class NameValuePair
{
    private String name;
    private String value;

    public NameValuePair(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return value;
    }
}
