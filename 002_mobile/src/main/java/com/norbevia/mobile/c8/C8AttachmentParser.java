/*
 * Parses one attachment from a stream placed at its start, with the memo parts available.
 */
package com.norbevia.mobile.c8;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface C8AttachmentParser
{
	public C8Attachment parseAttachment(final InputStream mis, final List<MemoPartComposite> memoParts)  throws IOException; 
}
