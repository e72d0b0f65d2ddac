/*
 * Combines a sequence of attachment streams into one multipart stream provider, using a supplied
 * per-attachment parser.
 */
package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.CMException;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

public interface C8AttachmentsParser 
{
	public IMultiPartStreamProvider parse(final Iterator<InputStream> attachments, final List<MemoPartComposite> memoParts, final C8AttachmentParser attachmentParser) throws CMException;
}
