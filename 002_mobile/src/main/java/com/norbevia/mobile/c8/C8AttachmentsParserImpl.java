/*
 * Turns an iterator of attachment streams into a stream provider. Each MIME parse stream is handed
 * to the given attachment parser, and the results are collected in the order they arrive.
 */
package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.CMException;
import com.norbevia.pogo.http.mime.MimeParseInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class C8AttachmentsParserImpl implements C8AttachmentsParser 
{
	
	
	protected boolean isMimeParseInputStream(final InputStream is)
	{
		return (is instanceof MimeParseInputStream)?true:false;
	}
	
	public IMultiPartStreamProvider parse(final Iterator<InputStream> attachments, final List<MemoPartComposite> memoParts, final C8AttachmentParser attachmentParser) throws CMException
	{
		final List<C8Attachment> streams = new LinkedList<C8Attachment>();
		
		// A null or empty iterator yields an empty provider.
		while ((attachments != null) && attachments.hasNext())
		{
			final InputStream stream = attachments.next();

			// Streams that are not MIME parse streams are skipped silently.
			if (isMimeParseInputStream(stream))
			{
				try 
				{
					final C8Attachment attachment = attachmentParser.parseAttachment(stream, memoParts);
					streams.add(attachment);
				} 
				catch (IOException ex)
				{
					// The first read failure aborts with code 1111, and the attachments already
					// parsed are discarded.
					throw new CMException(1111, ex);
				}
			}
		}
		C8StreamProvider reportStreams = new C8StreamProvider(streams);
		return reportStreams;
	}
}
