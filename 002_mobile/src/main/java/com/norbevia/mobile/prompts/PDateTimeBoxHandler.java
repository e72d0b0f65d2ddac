/*
 * Builds a PDateTimeBox from SAX events. The opening PDateTimeBox element creates the box and
 * registers it with setPrompt. Each property child element calls captureText(true) at its start,
 * and at its end passes getText() to the matching setter. The closing element commits the prompt,
 * and other elements go to the base handler.
 */
package com.norbevia.mobile.prompts;

import com.norbevia.mobile.common.CMStringHelper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The SAX XML to {@link PDateTimeBox PDateTimeBox} handler.
 * @see PromptsContentHandler
 */
class PDateTimeBoxHandler extends BasePromptHandler{
public static final String ELEMENT = "PDateTimeBox";
    /**
     * Set only by the PDateTimeBox start event, so property elements must come inside that
     * element.
     */
    private PDateTimeBox box;
    PDateTimeBoxHandler(PromptsContentHandler conversationHandler){
        super(conversationHandler);
    }


public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException{

        if (localName.equals(ELEMENT)){
            box = new PDateTimeBox();
            setPrompt(box);
        }else if (
            localName.equals("valueType")||
            localName.equals("calendarType")||
            localName.equals("displaySeconds")||
            localName.equals("displayMilliSeconds")||
			localName.equals("firstDate")||
            localName.equals("lastDate")
        ){
            captureText(true);
        }else{
            super.startElement(uri, localName, name, attributes);
        }
    }
public void endElement(String uri, String localName, String qname) throws SAXException{
        if (localName.equals(ELEMENT)){
            commitPrompt();
        }else if (	
        		localName.equals("valueType")) {
            // setValueType interns the text, so getTag's == checks against the constants can
            // match.
            box.setValueType(getText());
        }else if (localName.equals("calendarType")){
            box.setCalendarType(getText());
        }else if (localName.equals("displaySeconds")){
            // Only text starting with lowercase "t" (such as "true") sets the flag; "True" or "1"
            // leaves it false.
            box.setDisplaySeconds(getText().startsWith("t"));
        }else if (localName.equals("displayMilliSeconds")){
            box.setDisplayMilliSeconds(getText().startsWith("t"));
        }else if (localName.equals("firstDate")){
            // The appended time sets firstDate to the start of its day, and lastDate below to the
            // last millisecond of its day, so isAcceptable's before/after checks accept the whole
            // of both end days.
            box.setFirstDate(CMStringHelper.parseDateTime(getText() + " 00:00:0.000"));
        }else if (localName.equals("lastDate")){
            box.setLastDate(CMStringHelper.parseDateTime(getText() + " 23:59:59.999"));
        }else{
            super.endElement(uri, localName, qname);
        }
    }



}
