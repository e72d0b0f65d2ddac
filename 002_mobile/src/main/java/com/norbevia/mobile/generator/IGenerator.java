/*
 * Contract for emitting a compiled program: a header for the report and its document count,
 * per-document generation optionally tied to a pass, and a footer. It also marks used styles,
 * caches values in the writer's blob cache, stores images and reports the gateway URL.
 */
package com.norbevia.mobile.generator;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.ImageInfo;

import java.io.PrintStream;

public interface IGenerator {
    /**
     * Pass numbers returned by getPass; Generator.markStyleAsUsed acts only while the pass is 0.
     */
    public static final int PASS_ZERO = 0;
    public static final int PASS_ONE = 1;

    public void generateHeader(IReport report, int documentCount, PrintStream out);
    public void generateFooter(PrintStream out);
    public void generate(Document document, PrintStream out) throws CMException;
    public void generate(Document document, PrintStream out, int pass) throws CMException;
    public int getPass();
    public void markStyleAsUsed(String styleName);
    public int getRenderID();
    public void cache(String key, Integer value);
    public void cache(String key, String value);
    public boolean isTesting();

    public ImageInfo storeImageResource(String originalBlobUrl) throws CMException;

    // return the gateway url if we're writing absolute urls, or null
    // if we want things to be relative
    public String getGatewayUrl();
}
