/*
 * A Document registered under the name vm whose elements and styles come from its element factory,
 * so the concrete class for each type code is chosen there. New pages are created as type 14
 * elements under the NullElement instance and added to the document's page list before being
 * returned. It uses a simple element stack and returns no prompt box for any element.
 */
package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.GenericElementStack;
import com.norbevia.mobile.generator.IDocument;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenericElement;
import com.norbevia.mobile.generator.IGenericStyle;
import com.norbevia.mobile.generator.NullElement;
import com.norbevia.mobile.generator.SimpleElementStack;
import com.norbevia.mobile.prompts.Prompt;

public class VmDocument extends Document
{
    public VmDocument(IDocument containerDoc, ReportCompiler reportCompiler)
    {
        super("vm", containerDoc, reportCompiler);
    }

    public IElement createElement(int type, IGenericElement parent)
    {
        // The cast requires the parent to be an IElement; any other IGenericElement throws
        // ClassCastException.
        IElement element = getElementFactory().create(type, (IElement) parent);
        return element;
    }

    public GenericElementStack createGenericElementStack()
    {
        return new SimpleElementStack();
    }

    protected IElement createPageElementImpl()
    {
        IElement pageElement = createElement(14, NullElement
            .instance());
        // Registering the page before returning it means the caller receives a page the document
        // already tracks.
        addPageElement(pageElement);
        return pageElement;
    }

    public Prompt findPromptBox(IGenericElement elm)
    {
        return null;
    }

    public IGenericStyle createStyle()
    {
        return getElementFactory().createStyle();
    }
}
