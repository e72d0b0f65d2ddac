package com.norbevia.mobile.c8;

import java.io.InputStream;

/**
 * Source of the parts of one MHTML run output. XML, HTML and MHT lookups take a store ID, while
 * image and generic lookups take a part name or content ID.
 */
public interface IMultiPartStreamProvider {

    /**
     * Returns an InputStream to the XML part in the MHTML wrapper. It can be gzipped.
     * @param StoreID to identify the invocation
     * @return stream InputStream of the XML part. May be <code>null</code>.
     */
    public InputStream getXMLStream(String StoreID);
    /**
     * Returns an InputStream to the HTML part in the MHTML wrapper. It can be <code>null</code> for some tr format.
     * @param StoreID to identify the invocation
     * @return stream InputStream of the HTML part. May be <code>null</code>.
     */
    public InputStream getHTMLStream(String StoreID);
    /**
     * Returns an InputStream to the image part named <code>id</code> of the MHTML wrapper.
     * @param id the identifier of the attachment (image).
     * @return stream InputStream to the image part named <code>id</code>.
     */
    public InputStream getImageStream(String id);
    /**
     * Return the total number of images in the wrapper.
     * @return the total number of images in the wrapper.
     */
    public int getImageCount();

    /**
     * Returns an InputStream to the part of the MHTML wrapper specified by the Name parameter
     * @param Name can either be the contentId or the Content-Location (Part Name) of the part
     * @return a stream to the part, may be null
     */
    public InputStream getStream(String Name);

    /**
     * Returns an InputStream to the MHTML wrapper
     * @param StoreID to identify the invocation
     * @return the part or null if the part doesn't exist
     */
    public InputStream getMHTStream(String StoreID);

    /**
     * Helper method to delete an individual data part immediately after it is consumed.
     */
    public void disposeStream(String Name);
    
    /**
     * Helper method to dump any leftover attachments from the output.
     */
    public void dumpAttachments();

}
