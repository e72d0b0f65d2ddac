/*
 * Supplies a reader that serves only binary resources for one render and page from the mobile
 * database. Code and string loads return false and null, opening returns 0, and closing and
 * serializing do nothing.
 */
package com.norbevia.mobile.server.core;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.vm.IVMReader;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class SCReader implements IVMReader {
	
	private IMobileDatabase m_database;
	
	private int m_renderID;
	private int m_pageIndex;
	
	private Vector m_codeRecords;
	
	public SCReader(IMobileDatabase database, int reportID, int pageIndex)
				throws CMException {
		m_database = database;
		// The reportID argument is kept as the render ID used in every resource lookup below.
		m_renderID = reportID;
		m_pageIndex = pageIndex;
	}

	public int onReaderOpen() throws CMException { return 0; }

	public void onReaderClose() throws CMException {}

	public boolean onReaderLoadCode(int address, CodeRecord code) {
		return false;
	}

	public String onReaderLoadString(int stringID) throws CMException {
		return null;
	}

	public byte[] onReaderLoadBlob(int blobID) throws CMException {
		if(blobID == 0) {
			// Only blob 0 is served: the resource of the current page
			return m_database.getResourceBytes(m_renderID, -1, 3, -1, m_pageIndex);
		}

		return null;
	}
	
	/**
	 * Lets the caller choose format, object index and page, unlike the single-argument overload,
	 * which is fixed to the page given at construction.
	 */
	public byte[] onReaderLoadBlob(int format, int objectIndex, int page) throws CMException {
		return m_database.getResourceBytes(m_renderID, -1, format, objectIndex, page);
	}

	public void dispose() {
		if (m_codeRecords != null) {
			m_codeRecords.removeAllElements();
		}
		m_codeRecords = null;
	}

	public void serialize(OutputStream out) throws IOException {}
}
