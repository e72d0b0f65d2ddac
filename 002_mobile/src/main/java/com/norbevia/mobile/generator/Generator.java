package com.norbevia.mobile.generator;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.ImageInfo;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.generator.output.vm.VmStyle;
import com.norbevia.mobile.vm.IVMWriter;

import java.io.PrintStream;

public abstract class Generator implements IGenerator {
    // page state
    private int pass;

    // document state
    private Document currentDocument;

    // page state
    private IElement currentPage;

    // report state
    private int renderID;

    protected ReportCompiler reportCompiler;
    private boolean testing = false;
    protected final IVMWriter writer;

    public Generator(ReportCompiler rc, IVMWriter writer) {
        this.reportCompiler = rc;
        this.writer = writer;
    }

    public abstract void generate(Document document, PrintStream out)
            throws CMException;

    public int getPass() {
        return pass;
    }

    /**
     * Style usage is only recorded in pass 0 and only while a current document is set; other
     * passes see the usage gathered then.
     */
    public void markStyleAsUsed(String styleName) {
        // we don't need to check style usage in other passes
        if (pass != 0)
            return;

        // can only mark styles as used if we know the document that's
        // currently being processed
        if (currentDocument == null)
            return;

        // Named styles in the current document must be VmStyle instances, or this cast fails.
        VmStyle style = (VmStyle) currentDocument.findNamedStyle(styleName,
                false);
        if (style != null)
            style.markAsUsed();
    }

    public int getRenderID() {
        return renderID;
    }

    public void cache(String key, Integer value) {
        writer.getBlobCache().put(key, value);
    }

    public void cache(String key, String value) {
        writer.getBlobCache().put(key, value);
    }

    public boolean isTesting() {
        return testing;
    }

    /**
     * Stores an image referenced by the report through the report compiler.
     * 
     * @param originalBlobUrl
     *            - URL to the blob referenced in the xml report, typically this
     *            is a cid with its id
     * @return the ImageInfo object which can be a blob or png
     * @throws CMException
     */
    public ImageInfo storeImageResource(String originalBlobUrl)
            throws CMException {

        return reportCompiler.storeImageResource(
                89, originalBlobUrl, writer);
    }

    public String getGatewayUrl() {
        // specific generator knows best
        return null;
    }

    // override in subclasses to emit a file header
    public abstract void generateHeader(IReport report, int documentCount,
            PrintStream out);

    // override in subclasses to emit a file footer
    public abstract void generateFooter(PrintStream out);

    /**
     * Only styles marked as used are generated; a used style whose generated program has no effect
     * is marked deleted so later output skips it.
     */
    protected void generateStylesSubroutines(PrintStream out) {
        IStyle[] styles = currentDocument.getNamedStyles();
        for (int i = 0; i < styles.length; i++) {
            if (styles[i].isUsed()) {
                boolean styleHasEffect = styles[i].generateProgram(
                        currentDocument.getPageIndex(), out);
                if (!styleHasEffect)
                    styles[i].markAsDeleted(); // no sense generating VM code
                                                // for a style with no effect
            }
        }
    }

    protected void setCurrentPage(IElement m_currentPage) {
        this.currentPage = m_currentPage;
    }

    protected IElement getCurrentPage() {
        return currentPage;
    }

    protected void setRenderID(int m_renderID) {
        this.renderID = m_renderID;
    }

    protected void setCurrentDocument(Document currentDoc) {
        this.currentDocument = currentDoc;
    }

    protected Document getCurrentDocument() {
        return currentDocument;
    }

    protected void setPass(int m_pass) {
        this.pass = m_pass;
    }

    protected void setTesting(boolean m_testing) {
        this.testing = m_testing;
    }
}
