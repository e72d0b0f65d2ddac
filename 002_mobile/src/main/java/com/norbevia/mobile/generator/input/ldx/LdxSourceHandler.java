package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.generator.IDocument;

import java.io.OutputStream;

/**
 * SAX handler for one layout-data document. The root state watches for the document element and
 * for an error element; every other state is pushed by the element states below them.
 */
public class LdxSourceHandler extends LdxHandler {

	/**
	 * The root observer has no end token and is installed, not pushed, so the FSM stack is empty
	 * again once the document or error element has ended.
	 */
	public LdxSourceHandler(IDocument document, boolean processPage, boolean testing) {
		super(document, processPage, testing);

		ObserverFSM root = new ObserverFSM(this);
		// Both error tokens share this one instance, so it must accept either start token.
		LdxErrorElement errorElement = new LdxErrorElement(this);
		// The document state is created once here, which matches one handler per layout-data
		// document.
		root.addObserver(TOKEN_DOCUMENT_O, new LdxDocumentElement(this));
		root.addObserver(TOKEN_RDSERROR_O, errorElement);
		root.addObserver(TOKEN_ERROR_O, errorElement);
		// Installed with SetFsm, so it sits under every state pushed later.
		SetFsm(root);
	}

	/**
	 * The raw stream under the echo writer; call flushOutput before writing to it directly.
	 */
	public OutputStream getOutputStream() {
		return out;
	}
}
