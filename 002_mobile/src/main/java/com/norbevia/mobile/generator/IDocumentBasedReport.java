/*
 * Report type that also exposes an IDocument through getDocument.
 */
package com.norbevia.mobile.generator;

public interface IDocumentBasedReport extends IReport {
    public IDocument getDocument();
}
