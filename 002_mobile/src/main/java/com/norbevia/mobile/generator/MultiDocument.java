/*
 * Fans one document-building stream out to two output documents, a vm one and an html one, so a
 * single pass over a report builds both. The elements and styles it creates are MultiElement and
 * MultiStyle wrappers holding one child per output under the keys "vm" and "html". Most methods
 * unwrap the argument and call the same method on each document. Page count, member-unique-name
 * use and drill-target paths are read from the vm document, and prompt lookup from the html one.
 * Callers must pass MultiElement and MultiStyle instances, since the methods cast to them.
 */
package com.norbevia.mobile.generator;

import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.drill.DrillTargetInfo;
import com.norbevia.mobile.generator.output.html.HtmlDocument;
import com.norbevia.mobile.generator.output.vm.VmDocument;
import com.norbevia.mobile.prompts.Prompt;

import java.util.Hashtable;
import java.util.Map;

public class MultiDocument extends DocumentBase {

    /**
     * Both documents are built once in the constructor, and each is given this object as its
     * owner.
     */
    private VmDocument vmDocument;
    private HtmlDocument htmlDocument;

    public MultiDocument(IReport report, ReportCompiler compiler) {
        super(compiler);
        vmDocument = new VmDocument(this, compiler);
        htmlDocument = new HtmlDocument(this, compiler);
    }

    @Override
    public void ensureDocuments(int currentPage) {
        super.ensureDocuments(currentPage);
    }

    /**
     * Any value other than "vm", null included, selects the html document.
     */
    public com.norbevia.mobile.generator.Document getDocument(String outputType) {
        if ("vm".equals(outputType)) {
            return vmDocument;
        }

        return htmlDocument;
    }

    @Override
    public IGenericElement createElement(int elementType, IGenericElement parentElement) {
        MultiElement newElement = new MultiElement();
        IElement implementationElement = null;

        implementationElement = vmDocument.createElement(elementType, parentElement != null ? ((MultiElement) parentElement).getElement("vm") : null);
        newElement.addElement("vm", implementationElement);

        implementationElement = htmlDocument.createElement(elementType, parentElement != null ? ((MultiElement) parentElement).getElement("html") : null);
        newElement.addElement("html", implementationElement);

        return newElement;
    }

    public IElement getPageElement(String outputType) {
        if ("vm".equals(outputType)) {
            return vmDocument.getPageElement(getRootPageIndex());
        }

        return htmlDocument.getPageElement(getRootPageIndex());
    }

    /**
     * Builds a new wrapper on each call around the root page of both documents, so two calls never
     * return the same object.
     */
    public IGenericElement getPageElement() {
        MultiElement e = new MultiElement();

        e.addElement("vm", vmDocument.getPageElement(getRootPageIndex()));
        e.addElement("html", htmlDocument.getPageElement(getRootPageIndex()));

        return e;
    }

    @Override
    public IGenericElement getPageElement(int pageNumber) {
        MultiElement e = new MultiElement();

        e.addElement("vm", vmDocument.getPageElement(pageNumber));
        e.addElement("html", htmlDocument.getPageElement(pageNumber));

        return e;
    }

    @Override
    public int getPageCount() {
        // Counted from the vm document only; both documents receive each page made by
        // createPageElementImpl.
        return vmDocument.getPageCount();
    }

    @Override
    protected IGenericElement createPageElementImpl() {
        // 14 is the page element type
        MultiElement page = (MultiElement) createElement(14, new MultiElement(null, null));
        // Registers each child page with its own document, so both documents gain the same page
        // together.
        vmDocument.addPageElement(page.getElement("vm"));
        htmlDocument.addPageElement(page.getElement("html"));
        return page;
    }

    @Override
    public void addDrillElement(IGenericElement drillElement) {

        vmDocument.addDrillElement(((MultiElement) drillElement).getElement("vm"));
        htmlDocument.addDrillElement(((MultiElement) drillElement).getElement("html"));
    }

    @Override
    public void addDrillTarget(DrillTargetInfo drillTarget) {

        vmDocument.addDrillTarget(drillTarget);
        htmlDocument.addDrillTarget(drillTarget);
    }

    @Override
    public void setIsMUNUsed(boolean b) {

        vmDocument.setIsMUNUsed(b);
        htmlDocument.setIsMUNUsed(b);
    }

    @Override
    public boolean compareDrillthroughModelPath(String sModelPath, Hashtable drillthroughModels) {

        // Both documents are asked, but only the html document's answer is returned.
        vmDocument.compareDrillthroughModelPath(sModelPath, drillthroughModels);
        return htmlDocument.compareDrillthroughModelPath(sModelPath, drillthroughModels);

    }

    @Override
    public void getDrillTargetCMPaths(Hashtable h) {

        // Only the vm document adds its paths to the given table.
        vmDocument.getDrillTargetCMPaths(h);

    }

    @Override
    public void setUnsupportedDrillFlag(boolean unsupported) {

        vmDocument.setUnsupportedDrillFlag(unsupported);
        htmlDocument.setUnsupportedDrillFlag(unsupported);

    }

    @Override
    public boolean isMemberUniqueNameUsed() {
        // The vm document answers alone; setIsMUNUsed passes the same flag to both documents.
        return vmDocument.isMemberUniqueNameUsed();
    }

    @Override
    public void setHtmlElementValue(IGenericElement currentElement, String cdata) {
        vmDocument.setHtmlElementValue(((MultiElement) currentElement).getElement("vm"), cdata);
        htmlDocument.setHtmlElementValue(((MultiElement) currentElement).getElement("html"), cdata);
    }

    @Override
    public void setTextFrameElementValue(IGenericElement currentElement, String cdata) {
        vmDocument.setTextFrameElementValue(((MultiElement) currentElement).getElement("vm"), cdata);
        htmlDocument.setTextFrameElementValue(((MultiElement) currentElement).getElement("html"), cdata);
    }

    @Override
    public void setRowSpan(int columnsBucketCount, IGenericElement parentXRow, int rowspanCount) {
        vmDocument.setRowSpan(columnsBucketCount, ((MultiElement) parentXRow).getElement("vm"), rowspanCount);
        htmlDocument.setRowSpan(columnsBucketCount, ((MultiElement) parentXRow).getElement("html"), rowspanCount);
    }

    @Override
    public IGenericStyle createStyle() {
        MultiStyle multiStyle = new MultiStyle();
        IStyle implementationStyle = null;

        implementationStyle = vmDocument.getElementFactory().createStyle();
        multiStyle.addElement("vm", implementationStyle);

        implementationStyle = htmlDocument.getElementFactory().createStyle();
        multiStyle.addElement("html", implementationStyle);

        return multiStyle;
    }

    /**
     * Parses with the chosen document because each output can map the same colour text to a
     * different value; MultiStyle calls this once per output.
     */
    public int parseStyleColour(String outputType, String[] val) {
        return getDocument(outputType).parseStyleColour(val);
    }

    public int parseTextAlign(String outputType, String val) {
        return getDocument(outputType).parseTextAlign(val);
    }

    @Override
    public void addNamedStyle(IGenericStyle newStyle) {
        vmDocument.addNamedStyle(((MultiStyle) newStyle).getElement("vm"));
        htmlDocument.addNamedStyle(((MultiStyle) newStyle).getElement("html"));
    }

	@Override
	public void updateAreaLabel(IGenericElement elm, Area area, String label) {
		MultiElement multiElm = (MultiElement)elm;
		IElement vmElement = multiElm.getElement("vm");
		// The area's position is found in the vm child's list and reused for every child, so all
		// children must list their areas in the same order. If the area is not in the vm list,
		// indexOf gives -1 and Vector.get throws; a child whose list is shorter than the index
		// throws as well. The null check only skips null lists and null slots.
		int areaIndex = vmElement.getAreas().indexOf(area);
		Map<String, IElement> elements = multiElm.getElements();

		for (String elementType : elements.keySet()) {
			IElement element = multiElm.getElement(elementType);
			if (element.getAreas() != null && element.getAreas().get(areaIndex) != null) {
				((Area)element.getAreas().get(areaIndex)).label = label;
			}
		}
	}
    
	@Override
	public void setPromptActionHintCanBack(IGenericElement elm, boolean canBack) {
		MultiElement multiElm = (MultiElement)elm;
		for (String elementType : multiElm.getElements().keySet()) {
			multiElm.getElement(elementType).getPromptActionHints().setCanBack(canBack);
		}
	}
	
	@Override
	public void setPromptActionHintCanNext(IGenericElement elm, boolean canNext) {
		MultiElement multiElm = (MultiElement)elm;
		for (String elementType : multiElm.getElements().keySet()) {
			multiElm.getElement(elementType).getPromptActionHints().setCanNext(canNext);
		}
	}
	
	@Override
	public void setPromptActionHintCanFinish(IGenericElement elm, boolean canFinish) {
		MultiElement multiElm = (MultiElement)elm;
		for (String elementType : multiElm.getElements().keySet()) {
			multiElm.getElement(elementType).getPromptActionHints().setCanFinish(canFinish);
		}
	}
	
	
	@Override
	public Prompt findPromptBox(IGenericElement elm) {
		// Looks only in the html tree and ignores the vm child.
		return htmlDocument.findPromptBox(((MultiElement)elm).getElement("html"));
	}
	
	@Override
	public GenericElementStack createGenericElementStack() {
		// Returns a stack that moves a vm stack and an html stack together, to match the wrapper
		// elements this document hands out.
		return new MultiElementStack();
	}
	
    @Override
    protected void setPageIndex(int value) {
        super.setPageIndex(value);
        htmlDocument.setPageIndex(value);
        vmDocument.setPageIndex(value);
    }

}
