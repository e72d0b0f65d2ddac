/*
 * Writes a string into an IPersistenceStore path as UTF-8 and reads it back, logging each
 * transfer.
 */
package com.norbevia.mobile.common;

import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

public class TempStoreHelper {	
		private static final Class CLASS = TempStoreHelper.class; 
		
		public static void saveString(IPersistenceStore tmpStore, String tempPath, String content) {
			try {
				// Null or empty content writes nothing, so any existing entry is left as it was.
				if (content == null || content.length() == 0)
					return;
				
				// write the content to the store as UTF-8
				OutputStreamWriter writer = new OutputStreamWriter(tmpStore.create(tempPath, true), "UTF-8");
				writer.write(content);
				writer.close();
			
				VM.log(CLASS, 0, "saved string:" + content + " to: " + tempPath); 
	
			} catch (Exception e) {
				// Failures are logged, not thrown.
				VM.log(CLASS, 3, "failed to saveString for "+tempPath, e);
			}
		}
		
		public static String readString(IPersistenceStore tmpStore, String tempPath, boolean delete) throws IOException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int count;

			InputStream inStream = tmpStore.get(tempPath);
			// A path with no entry gives null.
			if (inStream == null)
				return null;
			
			while ((count = inStream.read(buffer)) > 0){
				baos.write(buffer, 0, count);
			}
			
			String content = baos.toString("UTF-8");
			inStream.close();
			
			// The entry is removed only after its content has been read and the stream closed.
			if (delete)
				tmpStore.remove(tempPath);
			
			VM.log(CLASS, 0, "read string:" + content + " from: " + tempPath);
			
			return content;
		}
}
