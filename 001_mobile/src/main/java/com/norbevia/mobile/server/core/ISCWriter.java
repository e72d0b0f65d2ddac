package com.norbevia.mobile.server.core;

import com.norbevia.mobile.vm.IVMWriter;

/**
 * Writer that can also register named static blobs.
 */
public interface ISCWriter extends IVMWriter {
    /**
     * Adds a static blob to the writer.
     *
     */
    public int onWriterAddStaticBlob(String name, int format, int size, String mimeType);
}
