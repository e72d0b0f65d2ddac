package com.norbevia.mobile.server.perflog.metric;

/**
 * Turns a header and each record, at a given nesting depth, into one output line.
 */
public interface ILineCreator
{
    public String createHeader();

    public String createLine(Object obj, int depth);
}
