package com.norbevia.mobile.request;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VM;

import java.io.IOException;
import java.io.InputStream;

/**
 * Handles responses of the mobile DB content type and reads the whole response
 * body into a buffer, checking it against the length and offset headers.
 * <p>
 * A buffer may be provided by the caller, together with the offset at which the
 * received data is stored. If none is provided, one is allocated.
 */
public class DBResponseHandler implements IRecoverableResponseHandler {

	private static final Class CLASS = DBResponseHandler.class;
	
	private int totalLength = -1;
	private byte[] bytes = null;
	private int offset = 0;
	private int bytesReceived = 0;

	/**
	 * Creates a handler.
	 */
	public DBResponseHandler() {
		
	}
	
	/**
	 * Creates a handler.
	 * 
	 * @param buffer
	 * @param destOffset
	 */
	public DBResponseHandler(byte[] buffer, int destOffset) {
		this.bytes = buffer;
		this.offset = destOffset;
	}
	
	@Override
	public boolean canHandle(final IServerResponse response) throws CMException {
		return (response.getResponseCode() == 200
				&& response.getContentType().equals(CMUrlConstants.CONTENT_TYPE_MOB_DB));
	}

	@Override
	public IServerRequest handle(final IServerRequest originalRequest, final IServerRequest request, final IServerResponse response, final ITaskMonitor mon) throws CMException {
		
		String headerValue = response.getHeader(CMUrlConstants.HEADER_DB_LENGTH);
		if (headerValue != null) {
			try {
				this.totalLength = Integer.parseInt(headerValue);	
				// A caller-supplied buffer must hold exactly the whole announced length, not just
				// this part.
				if (bytes!=null && bytes.length!=this.totalLength)
					throw new CMException(2019, "internal error while downloading render; total length is " + this.totalLength + " bytes but provided buffer is " + bytes.length + " bytes");
			} catch (final NumberFormatException nfe) {
				VM.log(CLASS, 2, "invalid length header '" + headerValue + "'");
			}
		}
		
		headerValue = response.getHeader(CMUrlConstants.HEADER_OFFSET);
		if (headerValue != null) {
			try {
				int receivedOffset = Integer.parseInt(headerValue);	
				// The server's offset must match where this part is to be written; a mismatch
				// aborts the download.
				if (receivedOffset!=this.offset)
					throw new CMException(2019, "couldn't download render; requested offset " + this.offset + " but received offset " + receivedOffset);
			} catch (final NumberFormatException nfe) {
				VM.log(CLASS, 2, "invalid offset header '" + headerValue + "'");
			}
		}

		final int length = response.getContentLength();
		
		if (length < 0)
			throw new CMException(2019, "couldn't download render; invalid length " + length);

		// If no length header arrived, totalLength stays -1 and this check rejects any response,
		// even an empty one.
		if ((long) offset + length > totalLength)
				throw new CMException(2019, "couldn't download render; too many bytes returned (offset " + offset + ", length " + length + ", total length " + totalLength);

		// Without a caller buffer, one just large enough for this response is allocated.
		if (bytes==null)
			bytes = new byte[length];

		// Done in long arithmetic so a large offset plus length cannot overflow past the check.
		if (offset < 0 || (long) offset + length > bytes.length)
			throw new CMException(2019, "internal error while downloading render; offset " + offset + " and length " + length + " do not fit into buffer of " + bytes.length + " bytes");

		final InputStream inputStream = response.getInputStream();
		try {
			for (int i = 0; i < length;) {
				// Reads into the buffer at the moving offset and asks only for what is left; for
				// example length 100 with 60 already read asks for 40.
				final int read = inputStream.read(bytes, offset, length - i);
				// A short stream ends the loop quietly; callers compare getBytesReceived with the
				// expected length.
				if (read <= 0) 
					break; // end of stream
				// The offset advances so that a later call on the same handler continues where
				// this one stopped.
				offset += read;
				i += read;
				bytesReceived += read;
			}
		} catch (IOException ex) {
			throw new CMException(2003, ex);
		}

		return null;
	}

	/**
	 * Retrieve the total length announced by the server.
	 * 
	 * @return total length, or -1 if unknown.
	 */
	public int getTotalLength() {
		return totalLength;
	}

	/**
	 * Retrieve the downloaded data.
	 * 
	 * @return the data buffer.
	 */
	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * Returns the number of bytes downloaded.
	 * 
	 * @return number of bytes
	 */
	public int getBytesReceived() {
		return bytesReceived;
	}
}
