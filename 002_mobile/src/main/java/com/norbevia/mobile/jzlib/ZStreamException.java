/*
 * Checked IOException subtype offering constructors with and without a message.
 */
package com.norbevia.mobile.jzlib;

import java.io.IOException;

public class ZStreamException extends IOException {

    public ZStreamException() {
        super();
    }

    public ZStreamException(String s) {
        super(s);
    }
}
