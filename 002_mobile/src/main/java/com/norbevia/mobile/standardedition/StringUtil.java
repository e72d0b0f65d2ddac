/*
 * Static helpers for request paths and query strings. They split a path into segments, parse the
 * text after "?" into a map, build a URL-encoded query from a map, mask a passport string and test
 * a regex. The patterns are compiled once into static fields, except the one given to isMatch.
 */
package com.norbevia.mobile.standardedition;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtil {

    private final static Pattern cleanPathP = Pattern.compile("(^/)|(/$)");
    private final static Pattern splitPathP = Pattern.compile("/");
    private final static Pattern argsP = Pattern.compile("(.*?)=(.*?)(&|$)");

    private final static String EMPTY_STRING[] = new String[] {};
    
    /**
     * One leading and one trailing slash are removed, the path is split on "/", and any query text
     * is cut from the last segment. For example, "/a/b?x=1" gives {"a","b"}. Null input gives an
     * empty array, but "/" or "" gives null. A "?" at index 0 of the last segment is kept, since
     * only i > 0 is cut.
     */
    public static String[] getPath(String pathInfo) {
        if (pathInfo == null) return EMPTY_STRING;
        String result[] = splitPathP.split(cleanPathP.matcher(pathInfo).replaceAll(""));
        if (result.length == 1 && 
            result[0].length() == 0) return null;
        
        // in case there's a question mark in there...
        int i = result[result.length-1].indexOf("?");
        if (i > 0)
            result[result.length-1] = result[result.length-1].substring(0,i);
        return result;
    }
    
    /**
     * Input shorter than 6 characters gets a fixed placeholder. Longer input gives a double quote
     * and eleven asterisks, followed by its last five characters; for example, "ABC123456" ends in
     * 23456.
     */
    public static String maskPassport(String p) {
        if (p == null) return null;
        if (p.length() < 6)
            return "<nonstandard passport format>";
    
        String lastFour = p.substring(p.length() - 5);
        return "\"***********" + lastFour;
    }
    
    /**
     * Each name=value pair, ending at "&" or at the end of the string, becomes one entry. Values
     * are not URL-decoded, and a later duplicate key replaces an earlier one. A value wrapped in [
     * ] becomes a List of trimmed items split on commas. For example, "p?a=1&b=[x, y]" gives a="1"
     * and b=["x","y"].
     */
    public static Map getArgs(String pathInfo) {
        if (pathInfo==null) return Collections.EMPTY_MAP;
        int i = pathInfo.indexOf("?");
        if (i==-1) return Collections.EMPTY_MAP;
        String argS = pathInfo.substring(i+1,pathInfo.length());
        Matcher m = argsP.matcher(argS);
        Map map = new HashMap();
        while(m.find()) {
            String key = m.group(1);
            String value= m.group(2);
            // special array support
            if (value.startsWith("[") && value.endsWith("]")) {
                String[] v = value.substring(1,value.length()-1).split(",");
                List l = new ArrayList();
                for (int j=0;j<v.length;j++)
                    l.add(v[j].trim());
                map.put(key,l);
            } else {
                map.put(key,value);
            }
        }
        return map;
    }
    
    /**
     * Keys and values must be Strings, since a List value from getArgs would fail the cast. Each
     * key and value is encoded as UTF-8, and pairs are joined with "&" in the map's iteration
     * order. The first pair is written apart so the result has no leading "&", and an empty map
     * gives "".
     */
    public static String getParams(Map args) {
        StringBuffer sb = new StringBuffer();
        Set keys = args.keySet();
        if (keys.size() > 0) {
            try {
            Iterator it = keys.iterator();
            String key = (String)it.next();
            String value = (String)args.get(key);
            sb.append(URLEncoder.encode(key,"UTF-8") + "=" + URLEncoder.encode(value,"UTF-8"));
    
            while (it.hasNext()) {
                key = (String)it.next();
                value = (String)args.get(key);            
                sb.append("&"+URLEncoder.encode(key,"UTF-8") + "=" + URLEncoder.encode(value,"UTF-8"));
            }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }    
        return sb.toString();
    }    

    /**
     * The regex is compiled on each call. find() returns true when any part of path matches, not
     * only the whole string.
     */
    public static boolean isMatch(String path, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(path);
        if (matcher.find()) {
            return true;
        } else {
            return false;
        }
    }   
}
