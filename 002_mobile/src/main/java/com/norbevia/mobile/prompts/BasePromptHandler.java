/*
 * Fills in the Prompt given by setPrompt from its child elements as the SAX parse walks them, and
 * ignores every element while no prompt is set. Text capture and the collected text live in the
 * shared PromptsContentHandler: startElement turns capture on for the leaf elements it reads, and
 * endElement copies that text into the prompt. Options are built from useValue and displayValue,
 * and range options from a start and an end option. commitPrompt hands the finished prompt to the
 * content handler.
 */
package com.norbevia.mobile.prompts;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class BasePromptHandler extends DefaultHandler {
    private final PromptsContentHandler conversationHandler;
    private Prompt prompt;
    
    private boolean selections;
    private String optionKey;
    private String optionValue;
    
    private boolean rangeSelections;
    private String startOptionKey;
    private String startOptionValue;
    private String endOptionKey;
    private String endOptionValue;
    
    public BasePromptHandler(PromptsContentHandler cv) {
        conversationHandler = cv;
    }
    
    /**
     * Turning capture off also clears any text left over from earlier elements.
     */
    public final void setPrompt(Prompt p) {
        prompt = p;
        captureText(false);
    }
    
    public final PromptsContentHandler getConversationHandler() {
        return conversationHandler;
    }
    
    public final void captureText(boolean b) {
        conversationHandler.captureText(b);
    }
    
    /**
     * Clearing the prompt makes both element callbacks ignore everything until the next setPrompt.
     */
    public final void commitPrompt() {
        conversationHandler.addPromptItem(prompt);
        prompt = null;
    }
    
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {
        if (prompt == null) return;
        if (localName.equals("selections")) {
            captureText(false);
            selections = true;
        } else if (localName.equals("rangeOptions")) {
            // A range option also sets the plain selections flag, so its useValue and displayValue
            // texts are captured and stored as they are for plain options.
            rangeSelections = true;
            selections = true;
        } else if (localName.equals("autoSubmit")
            || localName.equals("name")
            || localName.equals("columnName")
            || localName.equals("range")
            || localName.equals("multiSelect")
            || localName.equals("required")
            || (selections &&
                (localName.equals("useValue") ||
                 localName.equals("displayValue")))) {
            captureText(true);
        } else {
            captureText(false);
        }
    }
    
    public void endElement(String uri, String localName, String qname)
    throws SAXException {  
        if (prompt == null)
            return;
        
        // A boolean flag counts as true when its text starts with a lowercase t, so "true" gives
        // true while "True" or "1" give false.
        if (localName.equals("autoSubmit")) {
            prompt.setAuto(conversationHandler.getText().startsWith("t"));
        }
        else if (localName.equals("columnName")) {
            prompt.setColumnName(conversationHandler.getText());
        }
        else if (localName.equals("name")) {
            prompt.setName(conversationHandler.getText());
        }
        else if (localName.equals("range")) {
            prompt.setRange(conversationHandler.getText().startsWith("t"));
        }
        else if (localName.equals("multiSelect")) {
            prompt.setMultiSelect(conversationHandler.getText().
                                  startsWith("t"));
        }
        else if (localName.equals("required")) {
            prompt.setRequired(conversationHandler.getText().startsWith("t"));
        }
        
        else if (rangeSelections && localName.equals("start")) {
            // These start and end branches are tested before the useValue and displayValue ones;
            // when start or end closes, the key and value read last are copied into that end of
            // the range.
            startOptionKey = optionKey;
            startOptionValue = optionValue;
        }
        else if (rangeSelections && localName.equals("end")) {
            endOptionKey = optionKey;
            endOptionValue = optionValue;
        }
        else if (localName.equals("rangeOptions")) {
            // The four slots are reset after each range, so a start or end missing from the next
            // range is passed as null instead of reusing old text.
            prompt.addRangeSelection(startOptionKey, startOptionValue,
                                     endOptionKey, endOptionValue);
            startOptionKey = null;
            startOptionValue = null;
            endOptionKey = null;
            endOptionValue = null;
        }
        else if (localName.equals("rangeSelections")) {
            rangeSelections = false;
        }
        
        else if (selections && localName.equals("useValue")) {
            optionKey = conversationHandler.getText();
        }
        
        else if (selections && localName.equals("displayValue")) {
            // An empty displayValue falls back to the key: useValue "CA" with an empty
            // displayValue yields the option ("CA", "CA").
            optionValue = conversationHandler.getText();
            if (optionValue.length() == 0)
                optionValue = optionKey;
        }
        
        else if (localName.equals("selections")) {
            selections = false;
        }
        
        else if (isCapturingOptions() && localName.equals("options")) {
            prompt.addSelection(optionKey, optionValue);
            optionKey = null;
            optionValue = null;
        }
    }
    
    public String getText() {
        return conversationHandler.getText();
    }
    
    public boolean isCapturingOptions() {
        return selections;
    }
    
}
