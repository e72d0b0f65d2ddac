package com.norbevia.mobile.generator;

import com.norbevia.mobile.compiler.ReportCompiler;

import java.util.Stack;

/**
 * This is the base class for Document object and container Document object.
 */
public abstract class DocumentBase implements IDocument {

    /**
     * The widget id used when no widget is on the stack (the root page).
     */
    private static int ROOT_PAGE_WIDGET_ID = -1;

    /**
     * Client need this information so that we print jsp code.
     * All the way up to container document.
     */
    private boolean buxReport = false;

    /**
     * The reportCompiler object.
     */
    ReportCompiler reportCompiler;

   /**
    * The last widget number assigned
    */    private int widgetNumberToAssign = -1;

    /**
     * The widgetStack object.
    */
    private Stack<Integer> widgetStack = new Stack<Integer>(); //use a stack to handle nested layouts

    /**
     * The pageIndex. Whenever a page element is created, the page index gets incremented.
     */
    private int pageIndex;

    /**
     * bux report will call add next-page in each widget. The container document
     * do have pre-fetch. We just need to know if there are more pages for the whole
     * document. We will then send the has-next button back to client.
    */
    private boolean hasNextPage = false;

    /**
     * Constructs a DocumentBase object.
     */
    public DocumentBase(final ReportCompiler compiler) {
        reportCompiler = compiler;
    }

    /**
     * @see IDocument#pushWidget()
     */
    public void pushWidget() {
        // Any widget push marks the whole document as a bux report.
        buxReport = true;
        // Numbers go up from 0 per page; createPageElement resets the counter to -1.
        widgetNumberToAssign++;
        int startPage = getPageIndex();
        widgetStack.push(new Integer(widgetNumberToAssign));
        // Records the page the new widget starts on, read before the push would change
        // getPageIndex.
        setWidgetPageIndex(widgetNumberToAssign, startPage);
    }

    /**
     * @see IDocument#popWidget()
     */
    public void popWidget() {
        // An unmatched pop is ignored rather than throwing.
        if (!widgetStack.empty()) {
            widgetStack.pop();
        }

    }

    /**
     * @see IDocument#getCurrentWidget()
     */
    public int getCurrentWidget() {
        if (widgetStack.empty()) {
            return ROOT_PAGE_WIDGET_ID;
        }
        return widgetStack.peek().intValue();
    }

    /**
     * Sets the page index of the given widget.
     * @param widget The widget number.
     * @param page The page index.
     */
    public void setWidgetPageIndex(int widget, int page) {
        reportCompiler.setWidgetPageIndex(widget, page);
    }

    /**
     * @see IDocument#getCurrentWidgetPage()
     */
    public int getCurrentWidgetPage() {
        return reportCompiler.getWidgetPageIndex(getCurrentWidget());
    }

    /**
     * @see IDocument#incrementWidgetPage()
     */
    public void incrementWidgetPage() {
        setWidgetPageIndex(getCurrentWidget(), getCurrentWidgetPage() + 1);
    }

    /**
     * @see IDocument#getReport()
     */
    public IReport getReport() {
        return reportCompiler.getReport();
    }

    /**
     * @see IDocument#getPageIndex()
     */
    public int getPageIndex() {
        // The root page keeps its own index; a widget's index is held by the report compiler.
        if (getCurrentWidget() == ROOT_PAGE_WIDGET_ID) {
            return pageIndex;
        }
        return reportCompiler.getWidgetPageIndex(getCurrentWidget());
    }

    /**
     * @see IDocument#getRootPageIndex()
     */
    public int getRootPageIndex() {
        return pageIndex;
    }

    /**
     * @see IDocument#ensureDocuments(int)
     */
    public void ensureDocuments(final int pageIndex) {
        setPageIndex(pageIndex);
    }

    /**
     * Sets the page index.
     * @param pageIndex The specified pageIndex.
     */
    protected void setPageIndex(final int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * Set each widget has more pages.
    */
    public void setHasNextPage() {
        boolean doesHaveNextPage = reportCompiler.getHasNextPage();
        if (getCurrentWidget() == ROOT_PAGE_WIDGET_ID) {
            //through container document, no widget number.
            hasNextPage = doesHaveNextPage;
        }
        else {
            reportCompiler.setWidgetHasNextPage(getCurrentWidget(), doesHaveNextPage);
            // any widget with a next page makes the whole document have one
            if (doesHaveNextPage) {
                hasNextPage = true;
            }
        }
    }

    /**
     * Determines if the current widget, or the root page, has more pages.
     * @return true if there is a next page.
    */
    public boolean getHasNextPage() {
        if (getCurrentWidget() == ROOT_PAGE_WIDGET_ID) {
            return hasNextPage;
        }
        else {
            return reportCompiler.getWidgetHasNextPage(getCurrentWidget());
        }
    }

    /**
     * @see IDocument#isBuxReport()
     */
    public boolean isBuxReport() {
        return buxReport;
    }

    /**
     * Sets the last widget number assigned.
     * @param widgetNumber The widget number.
     */
    public void setWidgetNumberToAssign(final int widgetNumber) {
        widgetNumberToAssign = widgetNumber;
    }
    
   /**
    * @see IDocument#createPageElement()
    */
    public IGenericElement createPageElement() {
        // -1 means no page yet, so the first page gets index 0.
        if (pageIndex == -1) {
            setPageIndex(pageIndex + 1); //a pageIndex of -1 means no page yet, thus initialize it
        }
        //ensure only one root page.
        else if (getPageCount() > 0) {
            setPageIndex(pageIndex + 1);
        }
        IGenericElement pageElement = createPageElementImpl();
        // Widget numbers start over on each new page.
        widgetNumberToAssign = -1;
        return pageElement;
    }

    /**
     * Child class creates the page element based upon element creator.
     * Set current element and return it.
     * @return the page element.
     */
    protected abstract IGenericElement createPageElementImpl();
}
