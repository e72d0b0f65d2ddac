/*
 * Contract for making page images from a report program. generateThumbs works from an in-memory
 * VMMemDatabase for one page, given the render row, cookies, writer, database, streams,
 * configuration and temporary store. createThumbDash returns the bytes of one image of a given
 * blob format and size, drawn through an SCReportPreviewer.
 */
package com.norbevia.mobile.server.runner.processor;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.server.core.SCReportPreviewer;
import com.norbevia.mobile.vm.IVMWriter;
import com.norbevia.mobile.vm.VMMemDatabase;

import java.util.Hashtable;

public interface ThumbnailGenerator {

	/**
	 * Unlike createThumbDash, this declares no CMException and returns nothing.
	 */
	public void generateThumbs(int pageIndex, VMMemDatabase memWriter,
			final IRenderRow renderRow, Hashtable<String, String> cookies,
			IVMWriter dbWriter, final IMobileDatabase database,
			final IInputStreamFactory inFact, final IConfiguration configuration,
			final IC8Configuration c8Configuration, final IPersistenceStore tmpStore);

	/**
	 * Builds a thumbnail or dashboard image of the given blob format and size for one page and
	 * returns it as bytes.
	 */
	public byte[] createThumbDash(int pageIndex, SCReportPreviewer prv,
			int blobFormat, int imageHeight, int imageWidth, final IRenderRow renderRow,
			Hashtable<String, String> cookies, IVMWriter dbWriter,
			final IMobileDatabase database, final IInputStreamFactory inFact,
			final IConfiguration configuration, final IC8Configuration c8Configuration,
			final IPersistenceStore tmpStore) throws CMException;
}
