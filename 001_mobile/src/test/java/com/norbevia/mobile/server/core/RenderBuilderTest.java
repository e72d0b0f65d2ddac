package com.norbevia.mobile.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * J49: the VM Text commands of an error render's label, path and error text.
 */
class RenderBuilderTest
{
    @Test
    void quotesAndBackslashesStayInsideTheTextCommand()
    {
        RenderBuilder builder = new RenderBuilder(null);

        assertEquals("Text \"Sales \\\"Q1\\\" in C:\\\\reports\"", builder.buildTextCommands("Sales \"Q1\" in C:\\reports"));
        assertEquals("Text \"name \\\"x\\\" is unknown\"\n\tNextLine", builder.buildLinedCommands("name \"x\" is unknown"));
    }
}
