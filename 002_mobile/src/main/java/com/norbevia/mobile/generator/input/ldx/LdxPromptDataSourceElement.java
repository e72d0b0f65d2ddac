/*
 * Reads data-source settings from a stream of integer tokens into the handler's current prompt,
 * treated as a PDataSource. Most settings arrive as a pair of tokens: the first calls
 * recordText(true) and the second reads getText() and stores it. The signon field decides where
 * name, search path and selected values go. While it is null they set the connection-level fields.
 * Between tokens 148011 and 148012 they fill a working signon instead, which is copied into the
 * prompt's list when closed. Tokens not handled here go to the base prompt element.
 */
package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.prompts.PDataSource;

public class LdxPromptDataSourceElement extends LdxPromptElement {

    private boolean inConnection;
    private PDataSource.Signon  signon;

    public LdxPromptDataSourceElement(LdxSourceHandler handler) {
        super(handler);
    }

    /**
     * With no prompt on the handler this returns a fresh PDataSource that nothing keeps, so any
     * value set through it is dropped.
     */
    private PDataSource getPDataSource() {
        return getPrompt() == null ? new PDataSource() : (PDataSource) getPrompt();
    }

    @Override
    public void processEvent(int token) {
        switch (token) {
        case 148001: {
            handler.createAndAddElement(26, null);
            break;
        }
        case 148002: {
            handler.popCurrentElement();
            handler.popFsm();
            break;
        }
        case 148003: {
            recordText(true);
            break;
        }
        case 148004: {
            getPDataSource().setDataSourceName(getText());
            break;
        }
        case 148005: {
            inConnection = true;
            break;
        }
        case 148006: {
            inConnection = false;
            break;
        }
        case 148007: {
            recordText(true);
            break;
        }
        case 148008: {
            if ( signon == null ) {
                getPDataSource().setConnectionSearchPath(getText());
            } else {
                signon.setSearchPath(getText());
            }
            break;
        }
        case 148009: {
            recordText(true);
            break;
        }
        case 148010: {
            // Only text starting with a lower-case "t" counts as true, so "true" gives true while
            // "TRUE" or "yes" give false.
            if ( signon == null ) {
                getPDataSource().setConnectionSelected(getText().startsWith("t"));
            } else {
                signon.setSelected(getText().startsWith("t"));
            }
            break;
        }
        case 148011: {
            signon = PDataSource.createSignon();
            break;
        }
        case 148012: {
            // A new signon gets copies of the working one's name, search path and selected flag.
            // Clearing signon afterwards sends later values back to the connection fields.
            PDataSource.Signon s = PDataSource.createSignon();
            s.setName(signon.getName());
            s.setSearchPath(signon.getSearchPath());
            s.setSelected(signon.isSelected());
            getPDataSource().addSignon(s);
            signon = null;
            break;
        }
        case 1100: {
            recordText(true);
            break;
        }
        case 1101: {
            if ( signon == null ) {
                getPDataSource().setConnectionName(getText());
            } else {
                signon.setName(getText());
            }
            break;
        }
        case 148013: {
            recordText(true);
            break;
        }
        case 148014: {
            getPDataSource().setFaultcode(getText());
            break;
        }
        case 148015: {
            recordText(true);
            break;
        }
        case 148016: {
            getPDataSource().setFaultstring(getText());
            break;
        }
        default:
            super.processEvent(token);
        }
    }
}
