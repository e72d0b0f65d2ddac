/*
 * Renders a chart as an image, with an optional client-side image map, inside a relatively
 * positioned div. generateProgram first walks the children: map children are not written in that
 * pass but are given a generated map name, and other children are written in order. Then, if an
 * image URL was set, it writes the styles, the map markup and the img tag that refers to the map
 * by that name. Nothing image-related is written when the URL is null.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;
import com.norbevia.mobile.vm.VM;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Class HtmlChartElement
 */
public class HtmlChartElement extends HtmlElement
{
    private static Class CLASS = HtmlChartElement.class;

    private static final boolean USE_SVG = false; // false: use png, true: use svg
    private static final String SVG_CSS_STYLESHEET = "/m/css/svg.css";

    private String m_imageUrl;
    private String m_imageMap;
    private int m_imageWidth;
    private int m_imageHeight;
    private String m_ldx;

    public HtmlChartElement(Document page, IElement parent)
    {
        super(page, 3, parent);

        addCssClass("chart");
    }

    public HtmlChartElement(HtmlChartElement other)
    {
        super(other);
        
        m_imageUrl = other.m_imageUrl;
        m_imageMap = other.m_imageMap;

        m_imageWidth = other.m_imageWidth;
        m_imageHeight = other.m_imageHeight;

        m_ldx = other.m_ldx;
    }
    public void setUrl(String url)
    {
        m_imageUrl = url;
    }

    public void setMap(String map)
    {
        m_imageMap = map;
    }

    public void setWidth(int width)
    {
        m_imageWidth = width;
    }

    public void setHeight(int height)
    {
        m_imageHeight = height;
    }

    public void setValue(String rawLDX)
    {
        m_ldx = rawLDX;
    }

    public void generateProgram(IGenerator generator, PrintStream out)
    {
        String svgHref = null;

        IElement[] children = getChildren();
        HtmlMapElement mapElement = null;
        // With several map children, each one is reassigned to mapElement, and the last one is the
        // element written below.
        for (int i=0; i<children.length; i++) {
            IElement child = children[i];

            if (child instanceof HtmlMapElement) {
                try {
                    mapElement = (HtmlMapElement) child;
                } catch (ClassCastException ex) {
                    mapElement = null;
                }

                if (mapElement == null) {
                    VM.log(CLASS, 2, "image map not found");
                    continue;
                } else if (m_imageWidth <= 0 || m_imageHeight <= 0) {
                    VM.log(CLASS, 2, "image map missing image width/height: " + m_imageMap);
                    continue;
                }

                try {
                    // Outside testing, the name comes from a temporary file that is created and
                    // deleted at once, keeping only its unique name. In testing it is the fixed
                    // "temp", so the output is repeatable.
                    if (generator.isTesting() != true) {
                        File temp = File.createTempFile("mob_", "map");
                        m_imageMap = temp.getName();
                        temp.delete();
                    } else {
                        m_imageMap = "temp";
                    }
                } catch (IOException ex) {
                    VM.log(CLASS, 2, "failed to create temp file, used ramdom number.");
                    // The fallback name is "mob_" followed by the current milliseconds and a
                    // number from 0 to 100.
                    m_imageMap = "mob_" + System.currentTimeMillis() + Math.round(Math.random()*100);
                }

                mapElement.setMap(m_imageMap);
                continue;
            }

            child.generateProgram(generator, out);
        }

        if (m_imageUrl != null) {
            out.print(generateTagOpen("<div style=\"position:relative\"", ">"));

            generateStyles(generator, out);

            String imageSrc = generateImageUrl(generator, m_imageUrl);
            String useMap="";
            String size="";
            if (m_imageMap != null) {
                useMap = " usemap=\"#" + m_imageMap + "\"";
            }		

            // Size attributes are written only when both dimensions are positive; 300 by 200 gives
            // height="200" width="300".
            if (m_imageWidth > 0 && m_imageHeight > 0) {
                size = " height=\"" + m_imageHeight + "\" width=\"" + m_imageWidth + "\"";
            }		

            // The map markup is written before the img, inside the same positioned div, with the
            // image size passed along.
            if (mapElement != null) {
            	mapElement.generateProgram(generator, out, m_imageWidth, m_imageHeight);
            }
            
            out.print(generateTagOpen("<img" + size + useMap + " src=\"" + imageSrc + "\" alt=\"chart\"", " />"));
            
            out.print("</div>");
        }
    }

    protected boolean isFocusable() {
        return true;
    }
    
    public void debugDumpObject(PrintStream out)
    {
        out.println("chart: imageUrl=" + m_imageUrl + ", imageMap=" + m_imageMap);
    }    
}
