package com.norbevia.mobile.generator;

import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.drill.DrillTargetInfo;
import com.norbevia.mobile.drill.DrillTargetParam;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Rappresents the document and also provides factory methods to build document elements.
 */
public abstract class Document extends DocumentBase {

    private static Class CLASS = Document.class;

    /**
     * The report element factory object.
     */
    private final IElementFactory m_reportElementFactory;

    /**
     * The container document this document is a part of.
     */
    private final IDocument containerDoc;

    /**
     * The flag that indicates if MUN data is being used in report.
     */
    private boolean isMUNUsed;

    /**
     *  stores named styles.
     */
    private Vector m_namedStyles;

    /**
     * The map holding style fingerprints; used to lookup a style
     * for those that are duplicates.
     */
    private Hashtable m_namedStyleFingerprints;

    /**
     * The map that is used to find the duplicate style.
     */
    private Hashtable m_namedStyleMap;

    /**
     * A collection of page elements.
     */
    private Vector m_pages;

    /**
     * A collection of the drill elements.
     */
    private Vector m_drillElements;

    /**
     * A collection of the drill target info objects.
     */
    private Vector m_drillTargets;

    /**
     * Current drill element
     */
    private IElement m_drillElement;

    /**
     * Indicates whether there were any unsupported drill types used.
     */
    private boolean hasUnsupportedDrillType;

    /**
     * Constructs a Document and its factory method to build document elements.
     */
    public Document(final String sOutputType, IDocument doc, final ReportCompiler rc) {
        super(rc);
        containerDoc = doc;
        m_reportElementFactory = ReportCompiler.createReportElementFactory(this, sOutputType);
        m_namedStyles = new Vector();
        m_namedStyleFingerprints = new Hashtable();
        m_namedStyleMap = new Hashtable();
        m_pages = new Vector();
        m_drillElements = new Vector();
        m_drillTargets = new Vector();
        isMUNUsed = false;
        hasUnsupportedDrillType = false;
    }

    /**
     * @see com.norbevia.mobile.generator.IDocument#setIsMUNUsed(boolean)
     */
    public void setIsMUNUsed(boolean isOLAP) {
        isMUNUsed = isOLAP;
    }

    /**
     * @see com.norbevia.mobile.generator.IDocument#isMemberUniqueNameUsed()
     */
    public boolean isMemberUniqueNameUsed() {
        // True if set explicitly, or if any drill target has a parameter of type memberUniqueName,
        // matched ignoring case.
        if (isMUNUsed) {
            return true;
        }

        Vector drillTargets = getDrillTargets();

        if (drillTargets != null) {
            for (int i = 0; i < drillTargets.size(); i++) {
                DrillTargetInfo item = (DrillTargetInfo) drillTargets.elementAt(i);
                Vector drillParams = item.getParams();
                for (int j = 0; j < drillParams.size(); j++) {
                    DrillTargetParam drillParam = (DrillTargetParam) drillParams.elementAt(j);
                    String type = drillParam.getType();
                    if ("memberUniqueName".equalsIgnoreCase(type)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * @see com.norbevia.mobile.generator.IDocument#compareDrillthroughModelPath(String,Hashtable)
     */
    public boolean compareDrillthroughModelPath(String sourceModelPath, Hashtable targetModelPaths) {
        // Every target has its model path flag set; the result is true if at least one target's
        // path is unknown or differs from the source path.
        Vector drillTargets = getDrillTargets();
        boolean misMatchFound = false;

        if (drillTargets != null) {
            for (int i = 0; i < drillTargets.size(); i++) {
                DrillTargetInfo item = (DrillTargetInfo) drillTargets.elementAt(i);
                String targetCMPath = item.getCMPath();
                boolean found = false;

                // A target whose path has no entry in the map counts as a mismatch.
                String targetModelPath = (String) targetModelPaths.get(targetCMPath);
                if (targetModelPath != null) {
                    if (targetModelPath.equalsIgnoreCase(sourceModelPath)) {
                        found = true;
                    }
                }
                item.setIsModelPathSame(found);

                if (!found) {
                    misMatchFound = true;
                }
            }
        }

        return misMatchFound;
    }

    /**
     * @see com.norbevia.mobile.generator.IDocument#getDrillTargetCMPaths(Hashtable)
     */
    public void getDrillTargetCMPaths(Hashtable hashtable) {
        Vector drillTargets = getDrillTargets();

        if (drillTargets != null) {
            for (int i = 0; i < drillTargets.size(); i++) {
                DrillTargetInfo item = (DrillTargetInfo) drillTargets.elementAt(i);
                String cmPath = item.getCMPath();
                // Hashtable.contains looks at values, but each key is stored as its own value, so
                // this skips paths already present.
                if (!hashtable.contains(cmPath)) {
                    hashtable.put(cmPath, cmPath);
                }
            }
        }
    }

    /**
     * @see com.norbevia.mobile.generator.IDocument#setUnsupportedDrillFlag(boolean)
     */
    public void setUnsupportedDrillFlag(boolean flag) {
        hasUnsupportedDrillType = flag;
    }

    /**
     * @return Whether any unsupported drill types were used.
     */
    public boolean hasUnsupportedDrillFlag() {
        return hasUnsupportedDrillType;
    }

    /**
     * Adds a page element to this document.
     * @param pageElement The page element; ignored if null.
     */
    public void addPageElement(final IElement pageElement) {
        if (pageElement != null) {
            m_pages.add(pageElement);
        }
    }

    /**
     * @return The page element for the container document's current page index,
     * or the only page if there is just one.
     */
    public IElement getPageElement() {
        // With a single page that page is always returned, whatever the index; otherwise an index
        // outside the pages throws.
        int size = m_pages.size();
        if (size == 1) {
            return (IElement) m_pages.elementAt(0);
        }
        else {
            int index = containerDoc.getPageIndex();
            return (IElement) m_pages.elementAt(index);
        }
    }

    /**
     * @see com.norbevia.mobile.generator.IDocument#getPageElement(int)
     */
    public IElement getPageElement(int pageIndex) {
        int size = m_pages.size();
        if (size == 1) {
            return (IElement) m_pages.elementAt(0);
        }
        else {
            return (IElement) m_pages.elementAt(pageIndex);
        }
    }

    /**
     * @see com.norbevia.mobile.generator.IDocument#getPageCount()
     */
    public int getPageCount() {
        return m_pages.size();
    }

    /**
     * Generates the drill elements in  the page element.
     * @param generator The generator that is responsible for generating the XML prolog and report
     * information.
     * @param out The printstream.
     */
    public void generateDrills(final IGenerator generator, final PrintStream out) {
        for (int i = 0; i < m_drillElements.size(); i++) {
            Element drill = (Element) m_drillElements.elementAt(i);
            drill.generateProgram(generator, out);
        }
    }

    /**
     * @see com.norbevia.mobile.generator.IDocument#addDrillElement(IGenericElement)
     */
    public void addDrillElement(IGenericElement drillElement) {
        m_drillElements.add(drillElement);
    }

    /**
     * @see com.norbevia.mobile.generator.IDocument#addDrillTarget(DrillTargetInfo)
     */
    public void addDrillTarget(final DrillTargetInfo drillTarget) {
        m_drillTargets.add(drillTarget);
    }

    /**
     * @return The collection of drill target info objects.
     */
    public Vector getDrillTargets() {
        return m_drillTargets;
    }

    /**
     * @return The array of named styles in this document.
     */
    public IStyle[] getNamedStyles() {
        return m_reportElementFactory.getStyles(m_namedStyles);
    }

    /**
     * Finds a named style. If you are adding a new style and duplicates need to be checked,
     * you need to call the addNamedStyle() method.
     * @param name The name of the style.
     * @param ifCreateNew Indicates if a newly created style should be added to the style vector.
     * @return If ifCreateNew is false, returns the style with the supplied name, or null if not
     * found; otherwise, always return a style with the supplied name.
     */
    public IStyle findNamedStyle(String name, boolean ifCreateNew) {
        IStyle style;
        for (int i = 0; i < m_namedStyles.size(); i++) {
            // Styles are stored in the factory's own form and converted on each lookup.
            style = m_reportElementFactory.getStyle(m_namedStyles.elementAt(i));

            if (style.getName().equals(name)) {
                return style;
            }
        }

        // A created style is added without a fingerprint, so later addNamedStyle duplicates of it
        // are not merged.
        if (ifCreateNew) {
            style = m_reportElementFactory.createStyle();
            style.setName(name);

            // Here add to the style array, assuming user calls this to add a new one.
            m_namedStyles.addElement(style);

        }
        else {
            style = null;
        }

        return style;
    }

    /**
     * Adds a new named style.
     * @param styleObj The style object to add.
     */
    public void addNamedStyle(final IGenericStyle styleObj) {
        IStyle style = (IStyle)styleObj;
        if (style == null) {
            return;
        }

        // The fingerprint covers the whole style, so styles with identical values share one name.
        String styleFingerprint = style.generateFingerPrint();

        // The first style with a given fingerprint keeps its name; later ones with the same
        // fingerprint are mapped to that name and not stored.
        String foundName = (String)m_namedStyleFingerprints.get(styleFingerprint);

        if (foundName == null) {
            m_namedStyleFingerprints.put(styleFingerprint, style.getName());
            m_namedStyles.addElement(style);
        }
        else {
            m_namedStyleMap.put(style.getName(), foundName);
        }
    }

    /**
     * Given styleName, lookup the mapped unique style name, if present.
     * @param styleName The style name to lookup.
     * @return The found style name.
     */
    public String getMappedStyleName(String styleName) {
        // Names that were never remapped come back unchanged.
        String mappedName = (String)m_namedStyleMap.get(styleName);

        if (mappedName != null) {
            return mappedName;
        }

        return styleName;
    }

    /**
     * @return The report element factory of this document.
     */
    public IElementFactory getElementFactory() {
        return m_reportElementFactory;
    }

    /**
     * @see com.norbevia.mobile.generator.IDocument#setHtmlElementValue(IGenericElement, String)
     */
    public void setHtmlElementValue(IGenericElement currentElement, String value) {
        currentElement.setValue(value);
    }

    /**
     * @see com.norbevia.mobile.generator.IDocument#setTextFrameElementValue(IGenericElement, String)
     */
    public void setTextFrameElementValue(IGenericElement currentElement, String value) {
        currentElement.setValue(value);
    }

    /**
     * @see com.norbevia.mobile.generator.IDocument#setRowSpan(int, IGenericElement, int)
     */
    public void setRowSpan(int childIndex, IGenericElement currentElement, int nestedLevels) {
        IElement vmCornerCells[] = ((IElement)currentElement).getChildren();
        // Nothing is done when there are no children; an index past the last child throws.
        if (vmCornerCells != null) {
            if(vmCornerCells.length > 0){
                vmCornerCells[childIndex].setRowspan(nestedLevels);
            }
        }
    }

    /**
     * To update the label of the Area for the given element (elm parameter)
     * @see com.norbevia.mobile.generator.IDocument#updateAreaLabel(IGenericElement, Area, String)
     */
    public void updateAreaLabel(IGenericElement elm, Area area, String label) {
        // The area must already be in the element's list; if it is missing the lookup index is -1
        // and the get throws.
        if (elm.getAreas() != null) {
        	int idx = elm.getAreas().indexOf(area);
        	((Area) elm.getAreas().get(idx)).label = label;
        }
    }

    /**
     * @see com.norbevia.mobile.generator.IDocument#setPromptActionHintCanBack(IGenericElement, boolean)
     */
    public void setPromptActionHintCanBack(IGenericElement elm, boolean canBack) {
        ((IElement) elm).getPromptActionHints().setCanBack(canBack);
    }

    /**
     * @see com.norbevia.mobile.generator.IDocument#setPromptActionHintCanNext(IGenericElement, boolean)
     */
    public void setPromptActionHintCanNext(IGenericElement elm, boolean canNext) {
    	((IElement) elm).getPromptActionHints().setCanNext(canNext);
    }

    /**
     * @see com.norbevia.mobile.generator.IDocument#setPromptActionHintCanFinish(IGenericElement, boolean)
     */
    public void setPromptActionHintCanFinish(IGenericElement elm, boolean canFinish) {
    	((IElement) elm).getPromptActionHints().setCanFinish(canFinish);
    }

     /**
      * Parse color, which is in the format as String[] with the order of rgb or rgb a.
      * @param colour The string array that contains the colour.
      * @return The color code.
      */
    public int parseStyleColour(String[] colour) {
        return getElementFactory().getStyleParser().parseColor(colour);
    }

    /**
     * Parses style text alignment
     * @param alignText The text alignment
     * @return The parsed value based on the IStyle definition.
     */
    public int parseTextAlign(String alignText) {
        return getElementFactory().getStyleParser().parseTextAlign(alignText);
    }

}
