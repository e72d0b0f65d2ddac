/*
 * Base HTML output node of the generated document tree: it holds child elements, CSS class names
 * and drill contexts, and writes HTML to a PrintStream supplied by the generator. Generation runs
 * in two passes chosen by IGenerator.getPass(). In pass zero, generateStyles only marks the
 * element's named styles as used. In pass one, it turns the surviving styles into CSS classes,
 * which generateTagOpen writes into the opening tag. Drill-through data becomes a span carrying
 * URL-encoded context XML, and image URLs are resolved through the generator's image store.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMPathHelper2;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.common.ImageInfo;
import com.norbevia.mobile.drill.DrillContext;
import com.norbevia.mobile.drill.DrillHelper;
import com.norbevia.mobile.drill.DrillTargetInfo;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.Element;
import com.norbevia.mobile.generator.IDrillUpDownContext;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;
import com.norbevia.mobile.generator.IStyle;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;

import java.io.PrintStream;
import java.util.Vector;

public class HtmlElement extends Element implements IElement {

	private static Class CLASS = HtmlElement.class;

	public HtmlElement(Document page, int elementType) {
		super(page, elementType);
	}

	public HtmlElement(Document page, int elementType, IElement parent) {
		super(page, elementType);
		m_parent = parent;
	}

	/**
	 * The class list Vector is shared with other rather than copied, so a later addCssClass on
	 * either element changes both.
	 */
	public HtmlElement(HtmlElement other) {
		super(other);
		m_cssClasses = other.m_cssClasses;
	}

	public IElement[] getChildren() {
		// Copying into an HtmlElement[] means every child must be an HtmlElement, or toArray
		// throws ArrayStoreException.
		return (IElement[]) m_children.toArray( new HtmlElement[0] );
	}
	
	/**
	 * Prints one dot per depth level and then recurses depth first, so a row at level 2 prints
	 * "..row" followed by any id, name and type.
	 */
	public void debugDumpTree(int level, PrintStream out) {
		for(int i=0;i<level;i++) {
			out.print(".");
		}
		debugDumpObject(out);
		for(int i=0;i<m_children.size();i++) {
			HtmlElement child = (HtmlElement)m_children.elementAt(i);
			child.debugDumpTree(level+1, out);
		}
	}

	/**
	 * The base setters here ignore their argument, and getAreas returns null rather than an empty
	 * Vector.
	 */
	public void setValue(String textNode) {
		/* no-op */
	}
	
	public void setUrl(String textNode) {
		/* no-op */
	}

    public Vector getAreas() {
        return null;
    }

    public void setHeight(int height) {
    }

    public void setWidth(int width) {
    }
    
    public void setIsTitle(boolean isTitle) {
    }

    public void addDrillInfo(DrillTargetInfo drillInfo) {
    }

	public void debugDumpObject(PrintStream out) {
		// Type codes match those used by HtmlElementFactory, such as 4 for footer and 10 for
		// table; codes without a case print as unknown-N.
		switch(m_elementType) {
		case 1:
				out.print("body");
				break;
		case 2:
				out.print("cell");
				break;
		case 3:
				out.print("chart");
				break;
		case 4:
				out.print("footer");
				break;
		case 5:
				out.print("header");
				break;
		case 6:
				out.print("image");
				break;
		case 7:
				out.print("page");
				break;
		case 8:
				out.print("prompt");
				break;
		case 9:
				out.print("row");
				break;
		case 10:
				out.print("table");
				break;
		case 11:
				out.print("textFrame");
				break;
		case 12:
			out.print("map");
			break;
		default:
				out.print("unknown-"+m_elementType);
				break;
		}
		if (getID() != null) {
			out.print(" id="+getID());
		}
		if (m_name != null) {
			out.print(" name="+m_name);
		}
		if (m_type != null) {
			out.print(" type="+m_type);
		}
		out.println();
	}
	

	protected IElement[] getChildrenOfElementType(int elementType) {
		Vector results = new Vector();
		for(int i=0;i<m_children.size();i++) {
			HtmlElement child = (HtmlElement)m_children.elementAt(i);
			if (child.getElementType() == elementType) {
				results.addElement(child);
			}
		}
		// Returns an empty array, never null, when no child has the requested type.
		if (results.size() == 0) {
			return new HtmlElement[0];
		}
		return (IElement[])results.toArray( new HtmlElement[0] );
	}

	protected void generateProgram(IElement[] elements,IGenerator generator,PrintStream out) {
		for(int i=0;i<elements.length;i++) {
			elements[i].generateProgram(generator,out);
		}
	}

	protected void generateDrillThrough(IGenerator generator, PrintStream out) {
		generateDrillThrough(out, drillContexts);
	}

    /**
     * The span is closed immediately, so it carries only attributes; a CMException or a null
     * result writes nothing at all.
     */
    protected void generateDrillThrough(PrintStream out, Vector drillContexts, String id) {
        String html;
        try {
            html = toDrillThroughSpanOpen(drillContexts, id);
        }
        catch (CMException e) {
            html = null;
        }
        if (html != null) {
            out.print(html);
            out.print("</span>");
        }
    }

    /**
     * Returns null when validateDrillthrough rejects the contexts or every label is null. Label i
     * pairs with context i, while dtCount counts all contexts. With labels [null, "Sales"] and two
     * contexts, the span gets dtCount="2" but only dtIdx1 and dtCtx1.
     */
    private String toDrillThroughSpanOpen(Vector contexts, String id) throws CMException {
		String html = null;
		if (validateDrillthrough(contexts)) {
			DrillHelper drillHelper = new DrillHelper(
							contexts,
							getDocument().getDrillTargets() );
	
			String[] labels = drillHelper.getDrillTargetLabels();
			int iLabels = 0;
			for (int i = 0; i < labels.length; i++)
				if (labels[i] != null)
					iLabels++;
			if (iLabels > 0) {
				StringBuffer str = new StringBuffer();
				str.append("<span class=\"drillThrough\" ");

                if (id != null)
                    str.append("areaid=\"" + id + "\" ");
				str.append("dtCount=\"" + contexts.size() + "\" " ); 
				str.append("delta=\"" + drillHelper.getTargetsOffset( drillHelper.getContextWID() ) + "\" " );
				for (int i = 0; i < labels.length; i++) {
					if (labels[i] != null) {
						DrillContext context = (DrillContext) contexts.elementAt(i);
						str.append("dtIdx").append(i).append("=\"")
								.append(context.getDrillIndex())
								.append("\" ");
						str.append("dtCtx").append(i).append("=\"")
								.append(CMUrlHelper.encodeUrl(context.toXML()))
								.append("\" ");
					}
				}
				str.append(" >");
				html = str.toString();
			}
		}
		return html;
	}

    protected String generateDrillThroughSpanOpen() throws CMException {
        return toDrillThroughSpanOpen(drillContexts, null);
    }

	/**
	 * Style names are mapped through getMappedStyleName first. In pass one, a name unknown to the
	 * document or marked deleted is logged and skipped; otherwise it becomes a CSS class. The
	 * unnamed style is written inline in both passes with page index -1, and HtmlGenerator gives
	 * pass zero a discarding stream.
	 */
	public void generateStyles(IGenerator generator,PrintStream out) {
		int i;

		for(i=0;i<styles.size();i++) {
			String styleName = document.getMappedStyleName((String)styles.elementAt(i));
			switch(generator.getPass()) {
				case IGenerator.PASS_ZERO:
						generator.markStyleAsUsed(styleName);
						break;
				case IGenerator.PASS_ONE:
						{
						IStyle style = (HtmlStyle)document.findNamedStyle(styleName, false);
						if (style == null) {
							VM.log(CLASS,0,"ignoring unknown style: "+styleName);
						}
						else if (style.isDeleted()) {
							VM.log(CLASS,0,"removing unnecessary style: "+styleName);
						}
						else {
							addCssClass(styleName);
						}
						}
						break;
			}
		}
		if (unnamedStyle != null) {
			( (HtmlStyle)unnamedStyle).generateProgram(-1,out, generator.isTesting());
		}
	}
	

	/**
	 * The id attribute is the node path with dots replaced by underscores, so "0.3.1" becomes
	 * id="0_3_1". It is written only for focusable elements other than types 5 and 4. CSS classes
	 * are joined by single spaces in insertion order.
	 */
	protected String generateTagOpen(String tagBegin,String tagEnd) {
		String attributes;

                if (isFocusable() && 
                    m_elementType != 5 &&
                    m_elementType != 4) {

                    String nodePath = getNodePath();
			if (nodePath != null && nodePath.length()>0 ){
				attributes = " id=\""+CMStringHelper.replaceAll(nodePath, ".", "_", true)+"\"";
			} else {
				attributes = "";
			}
		}
		else {
			attributes = "";
		}

		if (m_cssClasses != null && m_cssClasses.size()>0) {
			attributes += " class=\"";
			for(int i=0;i<m_cssClasses.size();i++) {
				if (i != 0) {
					attributes += " ";
				}
				attributes += m_cssClasses.get(i);
			}
			attributes += "\"";
		}
		return tagBegin+attributes+tagEnd;
	}

	/**
	 * Returns "" unless drilling up or down is possible; otherwise both flags are written, for
	 * example canDrillUp="true" canDrillDown="false" plus the context. The widget attribute is
	 * omitted when the widget is -1.
	 */
	protected String generateDrillUpDownAttribute(IDrillUpDownContext drillUpDownCtx) {
		String attributes = "";
		if( drillUpDownCtx != null ) {
			if( drillUpDownCtx.getCanDrillUp() || drillUpDownCtx.getCanDrillDown() ) {
				attributes += " canDrillUp=\"" + drillUpDownCtx.getCanDrillUp() + "\"";
				attributes += " canDrillDown=\"" + drillUpDownCtx.getCanDrillDown() + "\"";
				attributes += " drillUpDnCtx=\"" + drillUpDownCtx.getDrillUpDownContext() + "\" ";
				if( drillUpDownCtx.getDrillUpDownWidget() != -1 ) {
					attributes += " drillUpDnWidget=\"" + drillUpDownCtx.getDrillUpDownWidget() + "\" ";
				}
			}
		}

		return attributes;
	}

	public void removeChild(HtmlElement child) {
		m_children.removeElement(child);
	}
	
	/**
	 * Later named styles override earlier ones, and the unnamed style decides last. A display
	 * value of 2 hides the border, 1 shows it, and any other value keeps the previous answer, so
	 * styles giving 2 and then 0 yield false. Unknown or deleted styles are skipped, and with no
	 * styles the border shows.
	 */
	public boolean showsBorder(int border) {
		boolean showsBorder = true;
		
		for (int i=0; i<styles.size(); i++) {
			String styleName = (String)styles.elementAt(i);
			HtmlStyle style = (HtmlStyle)document.findNamedStyle(styleName, false);
			
			if (style == null || style.isDeleted())
				continue;
			
			if (style.getBorderDisplay(border) == 2)
				showsBorder = false;
			
			if (style.getBorderDisplay(border) == 1)
				showsBorder = true;
		}
		
		if (unnamedStyle != null) {
			if (unnamedStyle.getBorderDisplay(border) == 2)
				showsBorder = false;
			
			if (unnamedStyle.getBorderDisplay(border) == 1)
				showsBorder = true;
		}
		
		return showsBorder;
	}

	protected String generateImageUrl(IGenerator generator, String m_imageUrl) {
		return generateImageInfo(generator, m_imageUrl)[0];
	}

	/**
	 * Returns {src, width, height}; width and height stay null when reported as -1.
	 */
	protected String[] generateImageInfo(IGenerator generator, String m_imageUrl) {
		String[] finalInfo = { m_imageUrl, null, null };

		// A blob ID other than -1 replaces the source with a generated png URL, which is cached
		// under that ID. On CMException the problem is logged and the array is returned as filled
		// so far.
		if (!generator.isTesting()) {
			try {
				ImageInfo imageInfo = generator.storeImageResource(this.handleUrl(m_imageUrl));

				if (imageInfo.getBlobID() != -1) {
					finalInfo[0] =CMPathHelper2.generateImageSrc(generator.getGatewayUrl(), generator.getRenderID(), imageInfo.getBlobID(), "png");
					generator.cache(finalInfo[0], Integer.valueOf(imageInfo.getBlobID()));
				}

				if (imageInfo.getWidth() != -1)
					finalInfo[1] = Integer.toString(imageInfo.getWidth());

				if (imageInfo.getHeight() != -1)
					finalInfo[2] = Integer.toString(imageInfo.getHeight());
			} catch (CMException e) {
				VM.log(CLASS, 0, "problem storing image " + m_imageUrl);
			}
		} else {
			if (m_imageUrl.startsWith("file://"))
				finalInfo[0] = m_imageUrl.substring("file://".length(), m_imageUrl.length());
			else
				finalInfo[0] = XMLHelper.encodeXml(m_imageUrl);
		}

		return finalInfo;
	}

        protected boolean isFocusable() {
            // most elements aren't focusable
            return false;
        }

        /**
         * Creates the list on first use and ignores a name already present, so each class appears
         * once in the class attribute.
         */
        protected void addCssClass(String css) {
            if( m_cssClasses == null ) {
                m_cssClasses = new Vector(1);
            }
            if( m_cssClasses.indexOf(css) < 0 ) {
                m_cssClasses.add(css);
            }
            else {
                int i = 1;
            }

        }
	
	protected Vector m_cssClasses = null;



}
