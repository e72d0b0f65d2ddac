/*
 * Contract for fetching a page's resources for local storage. Inspecting or downloading a URL
 * yields a ResourceEntry that pairs the content stream with its store name, download URL and
 * replacement URL, and the manager also exposes the URL helper it uses and path checks.
 */
package com.norbevia.mobile.html;

import com.norbevia.mobile.common.IHTTPListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public interface IResourceDownloadManager {
	
	/**
	 * Holds one resource's stream together with where it is stored and the URL to use in its
	 * place; only newURL can change after construction.
	 */
	class ResourceEntry {
		private InputStream inputStream;
		private String storeName;
		private String[] newURL;
		private String m_downloadURL;
		private byte[] content;
		
		public ResourceEntry(InputStream input, String storeName, String[] newURL, String downloadURL) {
			this.inputStream = input;
			this.storeName = storeName;
			this.newURL = newURL;
			m_downloadURL = downloadURL;
		}

		public InputStream getInputStream() {
			return inputStream;
		}
		
		public String getStoreName() {
			return storeName;
		}
		
		public String getDownloadURL() {
			return m_downloadURL;
		}
		
		public String[] getNewURL() {
			return newURL;
		}

		public void setNewURL(String[] newURL) {
			this.newURL = newURL;
		}

		/**
		 * Reads the stream to its end in 8092-byte chunks; a null stream or any exception gives an
		 * empty array, so an empty resource and a failed read look the same. The stream is not
		 * closed here.
		 */
		public byte[] toByteArray (InputStream in) { 
	        try { 
	            if (in == null) { 
	                return new byte[0]; 
	            } 
	                
	            ByteArrayOutputStream buffer = new ByteArrayOutputStream(); 
	                
	            byte[] data = new byte[8092]; 
	            int nRead; 
	                
	            while ((nRead = in.read(data, 0, data.length)) != -1) { 
	                buffer.write(data, 0, nRead); 
	            } 
	                
	            buffer.flush(); 
	                
	            return buffer.toByteArray(); 
	        } 
	        catch (Exception e) { 
	            return new byte[0]; 
	        } 
	    } 
		
	}

	public String fixDownloadPath(String path, boolean upLevelAtStart);
	
	public ResourceEntry inspectResource(String url, String storeName, boolean needBase64Resource, Hashtable headers, IHTTPListener listener);
	
	
	
	public ResourceEntry downloadResource(String url, String storeName, boolean needBase64Resource, Hashtable headers, IHTTPListener listener, int resourceType);

	public IC8UrlHelper getUrlHelper();

	public boolean isStatic(String downloadPath);

}
