/*
 * Emits a chart as a ChartBegin/ChartEnd section that holds an image line and the output of each
 * child. Nothing is written when no URL has been set. Image map children are given the chart's
 * width and height so their areas are generated against the image size, while other children
 * generate normally. Problems with a map are logged, and the rest of the chart is still written.
 */
package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;
import com.norbevia.mobile.vm.VM;

import java.io.PrintStream;

public class VmChartElement extends VmElement
{

    private static Class CLASS = VmChartElement.class;

    private String m_imageUrl;
    private String m_imageMap;
    private int m_imageWidth;
    private int m_imageHeight;

    public VmChartElement(Document document, IElement parent)
    {
        super(document, 3, parent);
    }

    /**
     * Copies the four image fields on top of whatever the superclass copy constructor takes over.
     */
    public VmChartElement(VmChartElement element)
    {
        super(element);
        m_imageUrl = element.m_imageUrl;
        m_imageMap = element.m_imageMap;
        m_imageWidth = element.m_imageWidth;
        m_imageHeight = element.m_imageHeight;
    }

    public void setUrl(String url)
    {
        m_imageUrl = url;
    }

    public void setWidth(int width)
    {
        m_imageWidth = width;
    }

    public void setHeight(int height)
    {
        m_imageHeight = height;
    }

    public void generateProgram(IGenerator generator, PrintStream out)
    {
        // Without a URL the whole chart is skipped, including every child.
        if (m_imageUrl != null)
        {
            out.println("\tChartBegin");

            // The handled URL replaces the stored one, so the debug dump and any later generation
            // see the handled form.
            m_imageUrl = handleUrl(m_imageUrl);
            out.println("\tImage " + m_imageUrl);

            IElement[] children = getChildren();
            for (int i = 0; i < children.length; i++)
            {
                IElement child = children[i];
                if (child instanceof VmMapElement)
                {
                    VmMapElement mapElement = null;
                    try
                    {
                        mapElement = (VmMapElement) child;
                    }
                    catch (ClassCastException e)
                    {
                    }

                    if (mapElement == null)
                    {
                        VM.log(CLASS, 2, "image map not found: "
                            + m_imageMap);
                    }
                    else if (m_imageWidth > 0 && m_imageHeight > 0)
                    {
                        // Reached only when both dimensions are positive. With width 300 and
                        // height 0, the next branch logs a warning instead, and that map's areas
                        // are left out while the image line remains.
                        mapElement.generateProgram(generator, out, m_imageWidth, m_imageHeight);
                    }
                    else
                    {
                        VM.log(CLASS, 2,
                            "image map missing image width/height: " + m_imageMap);
                    }
                }
                else
                {
                    // Children that are not maps generate with their own generateProgram, in child
                    // order.
                    child.generateProgram(generator, out);
                }
            }

            out.println("\tChartEnd");
        }
    }

    public void debugDumpObject(PrintStream out)
    {
        out.println("chart: imageUrl=" + m_imageUrl + ", imageMap=" + m_imageMap);
    }

}
