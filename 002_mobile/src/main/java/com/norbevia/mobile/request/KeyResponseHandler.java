/*
 * Accepts a 200 response whose content type is the mobile key type and reads a raw key from its
 * body into a byte array sized by the key-type header. Callers run canHandle, then handle, then
 * read the result through getKeyType and getKey, since handle only fills these two fields.
 */
package com.norbevia.mobile.request;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.task.ITaskMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Handles key responses in response to a key request sent by the VM.
 * You can get the key with {@link #getKey()}.
 */
public class KeyResponseHandler implements IRecoverableResponseHandler {
    private String keyType;
    private byte[] key;
	
    public boolean canHandle(IServerResponse response) throws CMException {
        return response.getResponseCode() == HttpURLConnection.HTTP_OK && response.getContentType().equals(CMUrlConstants.CONTENT_TYPE_MOB_KEY);
    }

    public IServerRequest handle(IServerRequest originalRequest, IServerRequest request, IServerResponse response, ITaskMonitor taskMonitor) throws CMException {
		
        keyType = response.getHeader(CMUrlConstants.HEADER_KEY_TYPE);		
        if (keyType != null) {
            if (keyType.startsWith(CMUrlConstants.KEY_AES_128)) {
                // Worked example: a header starting with the AES-128 constant gives a 16-byte
                // buffer, so exactly 16 body bytes are read.
                key = new byte[16];
            } 
            else if (keyType.startsWith(CMUrlConstants.KEY_AES_192)) {
                key = new byte[24];
            } 
            else if (keyType.startsWith(CMUrlConstants.KEY_AES_256)) {
                key = new byte[32];
            } 
            else {
                // An unrecognised key type yields an empty array, so the body is skipped and
                // getKey returns a zero-length array rather than null.
                key = new byte[0];
            }
        }
        else {
            key = new byte[0];
        }
		
		if (key.length>0)
		{
			InputStream inputStream = response.getInputStream();
			int pos = 0;
			int bytesRead;
			
			try {
				do {
					// A single read may return fewer bytes than requested, so the offset advances
					// until the array is full; for example, 10 bytes then 6 fill a 16-byte key.
					bytesRead = inputStream.read(key, pos, key.length - pos);
					
					// A result of 0 or -1 stops the loop early, leaving the unread tail of the key
					// as zeros.
					if(bytesRead > 0)
						pos += bytesRead;
					else
						break;
					
				} while(pos < key.length);
			} 
			catch (IOException ioe) {
				throw new CMException(2003, ioe);
			}
			
		}
		
		
		// No follow-up request is returned; the key stays in the fields.
		return null;
	}
	
    /**
     * Gets the key type.
     * 
     * @return the key type
     */
    public String getKeyType() {
        return keyType;
    }
	
	/**
	 * Gets the key.
	 * 
	 * @return the key
	 */
    public byte[] getKey() {
        return key;
    }
}
