/*
 * Serves the parts of a multipart response as input streams, selected by content id and, for most
 * getters, also by content type. Every lookup walks the shared attachment list in order and
 * compares the requested id with "cid:" plus the attachment's content id, returning the first hit
 * or null. disposeStream removes an entry from that same list, so later lookups and counts no
 * longer see it. All methods except disposeStream cast each entry to C8ByteArrayAttachment before
 * reading it.
 */
package com.norbevia.mobile.c8;

import com.norbevia.mobile.standardedition.InputStreamFactory;
import com.norbevia.mobile.vm.VM;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

public class C8StreamProvider implements IMultiPartStreamProvider {

    private static final long serialVersionUID = 1L;
    /**
     * Log source passed to VM.log when a stream cannot be opened.
     */
    private static Class<C8StreamProvider> CLASS = C8StreamProvider.class;

    // data on which it acts on.
    private final List<C8Attachment> contents;

    /**
     * Keeps the caller's list itself, so removals made by disposeStream also change the caller's
     * list.
     */
    public C8StreamProvider(List<C8Attachment> contents){
        this.contents = contents;
    }

    /**
     * Gets the XML stream with the given content id.
     *
     * @return the stream, or null if not found
     */
    public InputStream getXMLStream(String contextID) {

        for (Iterator<C8Attachment> i = contents.iterator(); i.hasNext();) {
            // The cast needs every entry to be a C8ByteArrayAttachment, including entries whose
            // type is not wanted.
            C8ByteArrayAttachment att = (C8ByteArrayAttachment) i.next();
            // A prefix test, so a type with parameters such as "text/xml; charset=UTF-8" still
            // matches.
            if (att.getContentType().startsWith("text/xml")) {
                try {
                    // A null id never matches; an id of "cid:abc" selects the attachment whose
                    // content id is "abc".
                    if (contextID != null && contextID.equals("cid:" + att.getContentID())) {
                        return att.getInputStream();
                    }
                } catch (IOException e) {
                    // Only the matching attachment's stream is opened, so a failure there ends the
                    // search with null instead of trying later entries.
                    VM.log(CLASS, 3, "failed to get XML stream", e);
                    return null;
                }
            }
        }
        return null;
    }

    public void disposeStream(String contextId) {
        // contextId must not be null here, and the break means only the first matching entry is
        // removed.
        for (Iterator<C8Attachment> attachmentList = contents.listIterator(); attachmentList.hasNext();) {
            C8Attachment att = attachmentList.next();
            if (contextId.equals("cid:" + att.getContentID())) {
                // Removing through the iterator keeps the loop valid, but the list must support
                // removal.
                attachmentList.remove();
                break;
            }
        }
    }

    /**
     * Matches by id alone, whatever the content type, and rethrows an IOException unchecked
     * instead of returning null.
     */
    public InputStream getStream(String contextID) {
        for (Iterator<C8Attachment> i = contents.iterator(); i.hasNext();) {
            C8ByteArrayAttachment att = (C8ByteArrayAttachment) i.next();
            if (contextID != null && contextID.equals("cid:" + att.getContentID())) {
                try {
                    return att.getInputStream();
                } catch (IOException io) {
                    throw new RuntimeException(io.getMessage(), io);
                }
            }
        }
        return null;
    }

    /**
     * Gets the HTML stream with the given content id.
     *
     * @return the stream, or null if not found
     */
    public InputStream getHTMLStream(String contextID) {

        for (Iterator<C8Attachment> i = contents.iterator(); i.hasNext();) {
            C8ByteArrayAttachment att = (C8ByteArrayAttachment) i.next();
            if (att.getContentType().startsWith("text/html")) {
                try {
                    if (contextID != null && contextID.equals("cid:" + att.getContentID())) {
                        return att.getInputStream();
                    }
                } catch (IOException e) {
                    VM.log(CLASS, 3, "failed to get XML stream", e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Gets the active report mht stream from c8.
     *
     * @return the stream, or null if not found
     */
    public InputStream getMHTStream(String contextID) {

        for (Iterator<C8Attachment> i = contents.iterator(); i.hasNext();) {
            C8ByteArrayAttachment att = (C8ByteArrayAttachment) i.next();
            // The active report MHT content is picked out by the generic binary type.
            if (att.getContentType().startsWith("application/octet-stream")) {
                try {
                    if (contextID != null && contextID.equals("cid:" + att.getContentID())) {
                        return att.getInputStream();
                    }
                } catch (IOException e) {
                    VM.log(CLASS, 3, "failed to get MHT stream for active report.", e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Gets the image stream from c8.
     *
     * @return InputStream - the image
     */
    public InputStream getImageStream(String contentID) {
        for (Iterator<C8Attachment> it = contents.iterator(); it.hasNext();) {
            C8ByteArrayAttachment att = (C8ByteArrayAttachment) it.next();
            // An exact type comparison, so "image/png" with parameters is skipped, unlike the
            // prefix tests above.
            if (att.getContentType().equals("image/png") && contentID != null && contentID.equals("cid:" + att.getContentID())) {
                try {
                    return att.getInputStream();
                } catch (IOException e) {
                    VM.log(CLASS, 3, "failed to get image stream", e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Counts entries typed exactly "image/png", ignoring content ids; an empty list gives 0.
     */
    public int getImageCount() {
        int count = 0;
        for (Iterator<C8Attachment> it = contents.iterator(); it.hasNext();) {
            C8ByteArrayAttachment att = (C8ByteArrayAttachment) it.next();
            if (att.getContentType().equals("image/png")) {
                count++;
            }
        }
        return count;
    }

    /**
     * dump attachment information to system.out
     */
    public void dumpAttachments() {
        for (Iterator<C8Attachment> it = contents.iterator(); it.hasNext();) {
            C8ByteArrayAttachment att = (C8ByteArrayAttachment) it.next();
            System.out.println("Attachment; " + att.getContentID() + " " + att.getContentType());
            try {
                // Any type containing "text", such as text/xml or text/html, has its whole stream
                // read and printed as UTF-8.
                if (att.getContentType().indexOf("text") != -1) {
                    System.out.println(new String(InputStreamFactory.slurpStream(att.getInputStream()), "UTF8"));
                }
            } catch (UnsupportedEncodingException e) {
                // Either failure stops the dump at that attachment by rethrowing unchecked.
                throw new RuntimeException(e.getMessage(), e);
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }
}
