/*
 * Turns the chart script of a saved output into the absolute URL of its chart graphic. The
 * constructor parses the base download URL once and keeps its URI, raw query and a map of query
 * arguments. resolveChartUrl finds the graphic name in the script and passes it to
 * resolveGraphicSrc. That method builds either a repository search URL or an "images/" path, which
 * is then resolved against the base URI.
 */
package com.norbevia.mobile.server.html;

import com.norbevia.mobile.common.CMStringHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SavedOutputHost implements ISavedOutputHost {
    private String soBaseDownloadUrl;
    private String query;
    private Hashtable<String,String> arguments = new Hashtable<String,String>();
    private URI uri;
    
    public SavedOutputHost(String soBaseDownloadUrl) {
        this.soBaseDownloadUrl = soBaseDownloadUrl;
        // If the URL cannot be parsed, uri stays null and query becomes empty, so resolveChartUrl
        // later returns null.
        try {
            uri = new URI(soBaseDownloadUrl);
            query = uri.getQuery();
            if (query != null) {
                // Each pair is split at its first '='. A pair without '=' is not stored.
                String[] queries = CMStringHelper.split(query, '&', false);
                for (int i = 0; i < queries.length; ++i) {
                    int p = queries[i].indexOf('=');
                    // Index 0 is skipped as well, so the first pair of the query never lands in
                    // arguments.
                    if (i > 0 && p >= 0) {
                        arguments.put(queries[i].substring(0, p), queries[i].substring(p + 1, queries[i].length()));
                    }                    
                }
            }
        } catch (URISyntaxException e) {
            query = ""; //$NON-NLS-1$
        }
    }

    /**
     * Rewrites the listed tokens in this order. Encoded brackets become literal brackets, and the
     * other tokens become percent forms.
     */
    private String urlEncode(String sz) {
        sz = sz.replace(   "x28" , "%28");
        sz = sz.replace(   "x29" , "%29");
        sz = sz.replace(  "%5b" ,  "[" );
        sz = sz.replace(  "%5d" ,  "]" );
        sz = sz.replace( "x22" , "%22");
        return sz;
    }

    private String resolveGraphicSrc(String sGraphicName, boolean isBackground) {
        // when isBackground is true (background graph name in dynamic csv query)
        // special delimiters are URL encoded

        String startMethod = "SM=query&search="; //$NON-NLS-1$
        String searchDelimeter = "?"; //$NON-NLS-1$
        String repositorySuffix = "images/"; //$NON-NLS-1$
        String graphicNamePrefix = "/graphic[@name='"; //$NON-NLS-1$
        String graphicNameSuffix = "']"; //$NON-NLS-1$
        String endMethod = "&SA=propEnum,properties&ITEM=data&EA=&SS=queryOptions,options&dataEncoding=MIME&ES=&EM="; //$NON-NLS-1$
        String sGraphicSrc;
        // The test is a substring match on the raw query, so any query containing "search" takes
        // this branch and reads the "search" argument.
        if (query.indexOf("search") != -1) { //$NON-NLS-1$
            String soSearchPath = arguments.get("search"); //$NON-NLS-1$
            String sGraphPath = soSearchPath;
            sGraphPath += graphicNamePrefix + sGraphicName + graphicNameSuffix;
            if (isBackground)
                sGraphPath = urlEncode(sGraphPath);
            // The result is the search path, then "?", the start method, the graphic path and the
            // fixed end method.
            sGraphicSrc = soSearchPath + searchDelimeter + startMethod + sGraphPath + endMethod;
        } else {
            // Without a search argument, the graphic is taken from the "images/" folder relative
            // to the base URL.
            sGraphicSrc = repositorySuffix + sGraphicName;
        }
        return sGraphicSrc;
    }
    
    @Override
    public String resolveChartUrl(String jsContent) {
        // Group 1 is the first argument, the variable holding the graphic name. Group 2 is the
        // second argument, which is compared with "true" to set isBackground.
        String regex1 = "resolveGraphicSrc[\\s]*\\((.*),(.*)\\)[\\s]*;[\\s]*displayChart"; //$NON-NLS-1$
        String regex2 = "[\\s]*=[\\s]*\\\"([^(^)]*)\\\"[\\s]*;"; //$NON-NLS-1$

        String chartSrc = null;
        Pattern pattern1 = Pattern.compile(regex1, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern1.matcher(jsContent);
        if (matcher.find() && matcher.groupCount() == 2) {
            String graphicName = matcher.group(1).trim();
            boolean isBackground = matcher.group(2).trim().compareTo("true" /*$NON-NLS-1$*/) == 0;
            // The variable name from the first match is placed before the assignment pattern. With
            // the script var g = "Sales"; resolveGraphicSrc(g, true); displayChart(...), this
            // finds g = "Sales"; and yields "Sales".
            regex2 = graphicName + regex2;
            Pattern pattern2 = Pattern.compile(regex2, Pattern.CASE_INSENSITIVE);
            matcher = pattern2.matcher(jsContent);
            if (matcher.find() && matcher.groupCount() == 1) {
                graphicName = matcher.group(1).trim();
                chartSrc = resolveGraphicSrc(graphicName, isBackground);
            }
        }
        if (chartSrc != null && uri != null) {
            URI chartUri = uri.resolve(chartSrc);
            return chartUri.toString();
        }
        
        return null;
    }
}
