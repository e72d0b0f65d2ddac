/*
 * Handles prompt buttons. It creates an element of kind 17 at the start event and records the
 * btype text. When a prompt is present, it sets that text on the handler's prompt as a PButton. At
 * the end it pops the element and itself. Other events go to LdxPromptElement.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.prompts.PButton;

class LdxPromptButtonElement extends LdxPromptElement {
    public LdxPromptButtonElement(LdxSourceHandler handler) {
        super(handler);
    }

    public void processEvent(int type) {
        switch (type) {
        case 141001: // PROMPT_BUTTON_START
            handler.createAndAddElement(17, null);
            break;
        case 141002: // PROMPT_BUTTON_END
            handler.popCurrentElement();
            handler.popFsm();
            break;
        case 141003: // !btype
            recordText(true);
            break;
        case 141004: // btype
            // getText returns the recorded text and also turns recording off.
            if (getPrompt() != null) {
                ((PButton)handler.getPrompt()).setBType(getText());
            }
            break;
        default:
            super.processEvent(type);
            break;
        }
    }
}
