/*
 * Turns the mobile template folders into blobs for a report and hands them to an ISCWriter, either
 * as full bytes or as references to blobs already in the IMobileDatabase. On the reload path,
 * files and per-page wrapper pages are read or built on each call and written whole with
 * onWriterWriteBlob. On the cached path, initialize first compresses and inserts every resource,
 * and each wrapper page up to maxPages, into the database, keyed by an MD5 hex of the compressed
 * bytes. Afterwards only hash, size, format and name go out through onWriterAddStaticBlob. The
 * cache lives in static fields shared by all instances and is filled under a lock on the class
 * object. Viewer reports instead pass a fixed table of image and CSS paths to an
 * HTMLResourceHandler.
 */
package com.norbevia.mobile.server.core;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CompressionHelper;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.handler.RenderHandler;
import com.norbevia.mobile.server.html.HTMLResourceHandler;
import com.norbevia.mobile.vm.VM;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.codec.digest.DigestUtils;

public class ReportResourceHelper {
	
	/**
	 * Serves both as the log source and as the monitor that initialize locks, so every instance
	 * shares one lock over the static cache.
	 */
	private static Class CLASS = ReportResourceHelper.class;
	 
	/**
	 * Receives either full blob bytes (reload path) or hash references to blobs that
	 * addResourceBlob already put in db (cached path).
	 */
	private final ISCWriter dbWriter;
	private final IC8Configuration config;
	private final URI basePathURI;
	/**
	 * Set lazily to bin/../templates/mobile/ios/GryphonPage.template by whichever wrapper-page
	 * method runs first; kept per instance, unlike the static cache.
	 */
	private File gryphonPageTemplateFile;
	/**
	 * Used only by the per-call wrapper generation, which stages the expanded template in a temp
	 * file and reads it back.
	 */
	private final IPersistenceStore tmpStore;
	/**
	 * Cached resources and wrapper pages are inserted here, at most once per distinct hash.
	 */
	private final IMobileDatabase db;
	/**
	 * Number of wrapper pages this instance expects; the cached path ignores pages above it, and
	 * initialize grows the shared page array to reach it.
	 */
	private final int maxPages;
	
	/**
	 * Reference to a blob already stored in db: the file supplies the name, hash is the MD5 hex of
	 * the compressed bytes, blobSize is the compressed length, and format is 17 for names ending
	 * in .html and 16 otherwise.
	 */
	private static class StaticResourceInfo {
		File file;
		String hash;
		int blobSize;
		int format;
		
			
		public StaticResourceInfo(File file, String hash, int blobSize, int format) {
			this.file = file;
			this.hash = hash;
			this.blobSize = blobSize;
			this.format = format;
		}
	}
	
	/**
	 * One viewer resource: paths lists the alternative spellings a viewer page may use for it,
	 * with and without the WEBCONTENT_PLACEHOLDER prefix; downloadPath is a relative path; type is
	 * passed to processResource unchanged.
	 */
	private static class ViewerStaticResourceInfo {
		
		public String[] paths;
		public String downloadPath;
		public int type;
		
		public ViewerStaticResourceInfo(String [] paths, String downloadUrl, int type) {
			
			this.paths = paths;
			this.downloadPath = downloadUrl;
			this.type = type;
	    }
				
	}
	
	/**
	 * Shared by all instances and only ever grown, never shrunk; slot i holds page i+1, or null if
	 * caching that page failed.
	 */
	private static StaticResourceInfo[] pageTemplates; // one cached wrapper page per report page
	/**
	 * Filled once by loadFiles with one entry per file under the base template folder; the cached
	 * LDX path replays these as references.
	 */
	private static ArrayList<StaticResourceInfo> ldxHtmlResources;
	// Resources such as CSS files or images that dynamic viewer pages may reference in addition to the viewer js and html
	// files.
	private static ViewerStaticResourceInfo[] dynamicViewerResources = new ViewerStaticResourceInfo[]{
		
		new ViewerStaticResourceInfo(new String []{"skins/corporate/prompting/images/icon_tree_I.gif", "prompting/reportskin/prompting/images/icon_tree_I.gif", "images/icon_tree_I.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/skins/corporate/prompting/images/icon_tree_I.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/icon_tree_I.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/images/icon_tree_I.gif"}, "../skins/corporate/prompting/images/icon_tree_I.gif", 3),
		new ViewerStaticResourceInfo(new String []{"skins/corporate/prompting/images/icon_tree_L.gif", "prompting/reportskin/prompting/images/icon_tree_L.gif", "images/icon_tree_L.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/skins/corporate/prompting/images/icon_tree_L.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/icon_tree_L.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/images/icon_tree_L.gif"}, "../skins/corporate/prompting/images/icon_tree_L.gif", 3),
		new ViewerStaticResourceInfo(new String []{"skins/corporate/prompting/images/icon_tree_L_rtl.gif", "prompting/reportskin/prompting/images/icon_tree_L_rtl.gif", "images/icon_tree_L_rtl.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/skins/corporate/prompting/images/icon_tree_L_rtl.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/icon_tree_L_rtl.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/images/icon_tree_L_rtl.gif"}, "../skins/corporate/prompting/images/icon_tree_L_rtl.gif", 3),
		new ViewerStaticResourceInfo(new String []{"shared/banner.css", "skins/corporate/shared/banner.css", RenderHandler.WEBCONTENT_PLACEHOLDER + "/shared/banner.css", RenderHandler.WEBCONTENT_PLACEHOLDER + "/skins/corporate/shared/banner.css"}, "../skins/corporate/shared/banner.css", 1),
		new ViewerStaticResourceInfo(new String []{"prompting/reportskin/prompting/images/icon_year_down.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/icon_year_down.gif"}, "../prompting/reportskin/prompting/images/icon_year_down.gif", 3),
		new ViewerStaticResourceInfo(new String []{"prompting/reportskin/prompting/images/icon_year_up.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/icon_year_up.gif"}, "../prompting/reportskin/prompting/images/icon_year_up.gif", 3),
		new ViewerStaticResourceInfo(new String []{"prompting/reportskin/prompting/images/icon_time_up.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/icon_time_up.gif"}, "../prompting/reportskin/prompting/images/icon_time_up.gif", 3),
		new ViewerStaticResourceInfo(new String []{"prompting/reportskin/prompting/images/icon_time_down.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/icon_time_down.gif"}, "../prompting/reportskin/prompting/images/icon_time_down.gif", 3),
		new ViewerStaticResourceInfo(new String []{"prompting/reportskin/prompting/images/spacer.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/spacer.gif"}, "../prompting/reportskin/prompting/images/spacer.gif", 3),
		new ViewerStaticResourceInfo(new String []{"skins/corporate/viewer/images/top_dis.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/skins/corporate/viewer/images/top_dis.gif"}, "../skins/corporate/viewer/images/top_dis.gif", 3),
		new ViewerStaticResourceInfo(new String []{"skins/corporate/viewer/images/pageup_dis.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/skins/corporate/viewer/images/pageup_dis.gif"}, "../skins/corporate/viewer/images/pageup_dis.gif", 3),
		new ViewerStaticResourceInfo(new String []{"skins/corporate/viewer/images/pagedown.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/skins/corporate/viewer/images/pagedown.gif"}, "../skins/corporate/viewer/images/pagedown.gif", 3),
		new ViewerStaticResourceInfo(new String []{"skins/corporate/viewer/images/top.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/skins/corporate/viewer/images/top.gif"}, "../skins/corporate/viewer/images/top.gif", 3),
		new ViewerStaticResourceInfo(new String []{"skins/corporate/viewer/images/pageup.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/skins/corporate/viewer/images/pageup.gif"}, "../skins/corporate/viewer/images/pageup.gif", 3),
		new ViewerStaticResourceInfo(new String []{"skins/corporate/viewer/images/pagedown_dis.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/skins/corporate/viewer/images/pagedown_dis.gif"}, "../skins/corporate/viewer/images/pagedown_dis.gif", 3),
		new ViewerStaticResourceInfo(new String []{"reportstyles/images/calendar_selection.png", RenderHandler.WEBCONTENT_PLACEHOLDER + "/reportstyles/images/calendar_selection.png"}, "../reportstyles/images/calendar_selection.png", 3),
		new ViewerStaticResourceInfo(new String []{"reportstyles/images/silver_grad.png", RenderHandler.WEBCONTENT_PLACEHOLDER + "/reportstyles/images/silver_grad.png"}, "../reportstyles/images/silver_grad.png", 3),
		new ViewerStaticResourceInfo(new String []{"reportstyles/images/button_disabled_bg.png", RenderHandler.WEBCONTENT_PLACEHOLDER + "/reportstyles/images/button_disabled_bg.png"}, "../reportstyles/images/button_disabled_bg.png", 3),
		new ViewerStaticResourceInfo(new String []{"reportstyles/images/button_bg.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/reportstyles/images/button_bg.gif"}, "../reportstyles/images/button_bg.png", 3),
		new ViewerStaticResourceInfo(new String []{"prompting/reportskin/prompting/images/icon_required.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/icon_required.gif"}, "../prompting/reportskin/prompting/images/icon_required.gif", 3),
		new ViewerStaticResourceInfo(new String []{"prompting/reportskin/prompting/images/error_timed_small.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/error_timed_small.gif"}, "../prompting/reportskin/prompting/images/error_timed_small.gif", 3),
		new ViewerStaticResourceInfo(new String []{"prompting/reportskin/prompting/images/error_timed_small_off.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/error_timed_small_off.gif"}, "../prompting/reportskin/prompting/images/error_timed_small_off.gif", 3),
		new ViewerStaticResourceInfo(new String []{"prompting/reportskin/prompting/images/error_timed_small_rtl.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/error_timed_small_rtl.gif"}, "../prompting/reportskin/prompting/images/error_timed_small_rtl.gif", 3),
		new ViewerStaticResourceInfo(new String []{"skins/corporate/prompting/images/blank.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/skins/corporate/prompting/images/blank.gif"}, "../skins/corporate/prompting/images/blank.gif", 3),
		new ViewerStaticResourceInfo(new String []{"prompting/reportskin/prompting/images/blank.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/blank.gif"}, "../prompting/reportskin/prompting/images/blank.gif", 3),
		new ViewerStaticResourceInfo(new String []{"skins/business/branding/vw_footer_norbevia.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/skins/business/branding/vw_footer_norbevia.gif"}, "../skins/business/branding/vw_footer_norbevia.gif", 3),
		new ViewerStaticResourceInfo(new String []{"images/icon_tree_Lplus.gif", "prompting/reportskin/prompting/images/icon_tree_Lplus.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/images/icon_tree_Lplus.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/icon_tree_Lplus.gif"}, "../prompting/reportskin/prompting/images/icon_tree_Lplus.gif", 3),
		new ViewerStaticResourceInfo(new String []{"images/icon_tree_Lminus.gif", "prompting/reportskin/prompting/images/icon_tree_Lminus.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/images/icon_tree_Lminus.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/icon_tree_Lminus.gif"}, "../prompting/reportskin/prompting/images/icon_tree_Lminus.gif", 3),
		new ViewerStaticResourceInfo(new String []{"images/icon_tree_Lplus_rtl.gif", "prompting/reportskin/prompting/images/icon_tree_Lplus_rtl.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/images/icon_tree_Lplus_rtl.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/icon_tree_Lplus_rtl.gif"}, "../prompting/reportskin/prompting/images/icon_tree_Lplus_rtl.gif", 3),
		new ViewerStaticResourceInfo(new String []{"images/icon_tree_Lminus_rtl.gif", "prompting/reportskin/prompting/images/icon_tree_Lminus_rtl.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/images/icon_tree_Lminus_rtl.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/icon_tree_Lminus_rtl.gif"}, "../prompting/reportskin/prompting/images/icon_tree_Lminus_rtl.gif", 3),
		new ViewerStaticResourceInfo(new String []{"images/checkbox_checked.gif", "prompting/reportskin/prompting/images/checkbox_checked.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/images/checkbox_checked.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/checkbox_checked.gif"}, "../prompting/reportskin/prompting/images/checkbox_checked.gif", 3),
		new ViewerStaticResourceInfo(new String []{"images/checkbox_unchecked.gif", "prompting/reportskin/prompting/images/checkbox_unchecked.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/images/checkbox_unchecked.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/checkbox_unchecked.gif"}, "../prompting/reportskin/prompting/images/checkbox_unchecked.gif", 3),
		new ViewerStaticResourceInfo(new String []{"images/checkbox_mixed.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/images/checkbox_mixed.gif"}, "../prompting/reportskin/prompting/images/checkbox_mixed.gif", 3),
		new ViewerStaticResourceInfo(new String []{"images/genericTreeNode.gif", "prompting/reportskin/prompting/images/genericTreeNode.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/images/genericTreeNode.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/genericTreeNode.gif"}, "../prompting/reportskin/prompting/images/genericTreeNode.gif", 3),
		new ViewerStaticResourceInfo(new String []{"images/insert.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/images/insert.gif"}, "../prompting/reportskin/prompting/images/insert.gif", 3),
		new ViewerStaticResourceInfo(new String []{"images/remove.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/images/remove.gif"}, "../prompting/reportskin/prompting/images/remove.gif", 3),
		new ViewerStaticResourceInfo(new String []{"prompting/reportskin/prompting/images/prompt_search.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/prompt_search.gif"}, "../prompting/reportskin/prompting/images/prompt_search.gif", 3),
		new ViewerStaticResourceInfo(new String []{"prompting/reportskin/prompting/images/prompt_search_ani.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/prompt_search_ani.gif"}, "../prompting/reportskin/prompting/images/prompt_search_ani.gif", 3),
		new ViewerStaticResourceInfo(new String []{"prompting/reportskin/prompting/images/prompt_option_expand.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/prompt_option_expand.gif"}, "../prompting/reportskin/prompting/images/prompt_option_expand.gif", 3),
		new ViewerStaticResourceInfo(new String []{"prompting/reportskin/prompting/images/prompt_option_collapse.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/prompting/reportskin/prompting/images/prompt_option_collapse.gif"}, "../prompting/reportskin/prompting/images/prompt_option_collapse.gif", 3),
		new ViewerStaticResourceInfo(new String []{"QSRVCommon.css", RenderHandler.WEBCONTENT_PLACEHOLDER + "/QSRVCommon.css"}, "../skins/corporate/viewer/QSRVCommon.css", 1),
		new ViewerStaticResourceInfo(new String []{"skins/corporate/prompting/images/icon_more.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/skins/corporate/prompting/images/icon_more.gif"}, "../skins/corporate/prompting/images/icon_more.gif", 3),
		new ViewerStaticResourceInfo(new String []{"skins/corporate/prompting/images/loading_timed.gif", RenderHandler.WEBCONTENT_PLACEHOLDER + "/skins/corporate/prompting/images/loading_timed.gif"}, "../skins/corporate/prompting/images/loading_timed.gif", 3),
		new ViewerStaticResourceInfo(new String []{"common/images/selection_primary.png", RenderHandler.WEBCONTENT_PLACEHOLDER + "/common/images/selection_primary.png"}, "../common/images/selection_primary.png", 3),
		new ViewerStaticResourceInfo(new String []{"common/images/selection_secondary.png", RenderHandler.WEBCONTENT_PLACEHOLDER + "/common/images/selection_secondary.png"}, "../common/images/selection_secondary.png", 3)
	};

	/**
	 * Placeholder in the wrapper template that is replaced with the literal "true".
	 */
	private static final String GRYPHON_MODE_REPL = "%gryphon_mode%";
	/**
	 * Placeholder in the wrapper template that is replaced with the wrapper page name from
	 * ReportCompiler.generateWrapperPageName.
	 */
	private static final String GRYPHON_PAGE_REPL = "%gryphon_page%";
	
	/**
	 * Set only after loadFiles returns normally, so a failed load is attempted again on the next
	 * initialize call.
	 */
	private static boolean initialized = false;
	
	public ReportResourceHelper(ISCWriter writer, IC8Configuration conf, IPersistenceStore store, IMobileDatabase db, int maxPages) {
		dbWriter = writer; 
		config = conf;
		tmpStore = store;
		// File.toURI makes an absolute URI and keeps the "..", and adds a trailing slash when the
		// directory exists; that slash lets relativize strip the base as a prefix, e.g. base
		// ".../m/" and file ".../m/css/a.css" give "css/a.css".
		basePathURI = new File(config.getBinDirectory() + "/../templates/mobile/webcontent/m").toURI();
		gryphonPageTemplateFile = null;
		this.db = db;
		this.maxPages = maxPages;
	}
	
	// Either regenerates the wrapper page for the given report page or references the pre-generated one.
	public void generateWrapperHtmlPageForReport(int pageIndex, boolean reloadResources) throws CMException {
		// true rebuilds the page from the template and writes its full bytes; false sends only a
		// reference to the copy cached by initialize.
		if(reloadResources){
			generateWrapperHtmlPageForReport(pageIndex);
		} else {
			getPreGeneratedHtmlPageForReport(pageIndex);
		}
	}
	
	/**
	 * Relies on initialize to size and fill the shared array for this instance's maxPages; a
	 * pageIndex above maxPages sends nothing. For example, pageIndex 3 reads slot 2.
	 */
	private void getPreGeneratedHtmlPageForReport(int pageIndex) throws CMException{
		initialize();
		
		if(pageIndex <= maxPages) {
			StaticResourceInfo info = pageTemplates[pageIndex-1]; // page indexes start at one, array is zero based.
			if(info != null) {	// skip pages whose wrapper could not be cached
				// The name sent is the bare file name that cachePageTemplates used for this page.
				dbWriter.onWriterAddStaticBlob(info.hash, info.blobSize, info.format, info.file.getName());
			}
		} 
	}
	/**
	 * Keeps pages cached so far and only grows the array; e.g. length 5 with maxPages 8 gives
	 * length 8 with slots 0-4 copied and 5-7 null. An array already longer than maxPages is left
	 * as is.
	 */
	private void createOrGrowPageTemplateArray() {
		if (pageTemplates == null) {
			pageTemplates = new StaticResourceInfo[maxPages];
		} else if (pageTemplates.length < maxPages) {
			StaticResourceInfo[] newArray = new StaticResourceInfo[maxPages];
			System.arraycopy(pageTemplates, 0, newArray, 0, pageTemplates.length);
			pageTemplates = newArray;
		}
	}
	/**
	 * Builds only the pages the array did not cover before growing, so with old length 5 and
	 * maxPages 8 it caches pages 6, 7 and 8 into slots 5-7. Failures are logged and not thrown;
	 * the array has already grown by then, so initialize does not try those slots again.
	 */
	private void cachePageTemplates() {
		// Must be read before growing, because createOrGrowPageTemplateArray changes the length
		// that marks where new pages begin.
		int oldPageArrayLength = (pageTemplates == null) ? 0 : pageTemplates.length;
		
		createOrGrowPageTemplateArray();
		
		try{
			// Slurp the contents of the Gryphon template file.
			if (gryphonPageTemplateFile == null) {
				gryphonPageTemplateFile = new File(config.getBinDirectory() + "/../templates/mobile/ios/GryphonPage.template");
			}
			InputStream is =  new BufferedInputStream(new FileInputStream(gryphonPageTemplateFile));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			copyContent(is, baos);
			is.close();
			// The whole template is read as bytes and decoded as UTF-8 in one go, so the later
			// offsets are character offsets in that text.
			String gryphonPageTemplate = new String(baos.toByteArray(), "utf-8");
			
			// Put "Gryphon mode" into the StringBuilder
			StringBuilder sbTemplate = new StringBuilder(gryphonPageTemplate);
			// Only the first occurrence of the mode placeholder is replaced, and only once, since
			// it is the same for every page.
			int gryphonModeOffset = sbTemplate.indexOf(GRYPHON_MODE_REPL);
			sbTemplate.replace(gryphonModeOffset, gryphonModeOffset + GRYPHON_MODE_REPL.length(), "true");
			gryphonPageTemplate = sbTemplate.toString();
			
			// Found once in the mode-substituted text; each iteration restarts from that same
			// text, so the offset fits every copy. Only the first page placeholder is replaced.
			int gryphonPageOffset = sbTemplate.indexOf(GRYPHON_PAGE_REPL);
			// Gryphon pages start at indexes of 1.
			for (int pageIndex = oldPageArrayLength+1; pageIndex <= maxPages; pageIndex++) {
				// This name is also the File name passed to addResourceBlob, so its extension
				// decides the stored format.
				String newPageName = ReportCompiler.generateWrapperPageName(pageIndex);
	
				// Reset the StringBuilder back to the template contents
				sbTemplate.setLength(0);
				sbTemplate.append(gryphonPageTemplate);
				// Next, staple in the current wrapper page name where the "%gryphon_page%" string was
				sbTemplate.replace(gryphonPageOffset, gryphonPageOffset + GRYPHON_PAGE_REPL.length(), ReportCompiler.generateWrapperPageName(pageIndex));
				
				// Persist the Gryphon page.
				StaticResourceInfo info = addResourceBlob(sbTemplate.toString().getBytes("utf-8"), new File(newPageName));
				pageTemplates[pageIndex-1] = info; // page indexes start at one, array is zero based.					
				
			}
		} catch (Exception e) {
			// Catches every exception, including database and encoding errors from
			// addResourceBlob, so callers never see a failure here.
			String details = "failed to generate a wrapper page for a report page.";
			VM.log(CLASS, 3, details, e);
		}
	}
	
	// Generates the wrapper page for a given report page number and writes it as a blob.
	public void generateWrapperHtmlPageForReport(int pageIndex) throws CMException {
		
		// Uncached path: expands the template into a temp file one line at a time, reads the file
		// back, and writes the full bytes under the page name with format 17. An IOException is
		// logged and swallowed, and then no blob is written.
		String newPageName = ReportCompiler.generateWrapperPageName(pageIndex);
		try {
			String tempFilePath = tmpStore.createTempPath("mob", ".html", "",  true); 			
			PrintWriter pw = new PrintWriter(tmpStore.create(tempFilePath, true));
			if (gryphonPageTemplateFile == null) {
				gryphonPageTemplateFile = new File(config.getBinDirectory() + "/../templates/mobile/ios/GryphonPage.template");
			}
			// Read as UTF-8 text line by line, unlike cachePageTemplates, which reads raw bytes
			// and decodes them all at once.
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(gryphonPageTemplateFile), "utf-8"));
			// readLine drops the line terminators, so a line break is written after each
			// template line.
			String line = reader.readLine();
			while(line != null){
				// String.replace swaps every occurrence on the line, whereas the cached path
				// replaces only the first occurrence in the whole template.
				String tmp = line.replace(GRYPHON_PAGE_REPL, ReportCompiler.generateWrapperPageName(pageIndex));
				tmp = tmp.replace(GRYPHON_MODE_REPL, "true");
				pw.write(tmp);
				pw.write("\n");
				line = reader.readLine();
			}
			reader.close();
			// Closing the writer flushes its buffer to the temp file; tmpStore.get must come after
			// this, or the blob could be cut short.
			pw.close();
			
			// Save as a blob
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream is = tmpStore.get(tempFilePath);
			
			copyContent(is, baos);
			// The name is the bare page name, not the temp path, so the blob matches the name the
			// cached path uses; the -1 arguments are passed through as given.
			dbWriter.onWriterWriteBlob(baos.toByteArray(), newPageName, 17, -1, -1, -1, -1);
			
			is.close();
		} catch (IOException e) {
			String details = "failed to generate a wrapper page for a give report page";
			VM.log(CLASS, 3, details, e);
		}
	}
	
	/**
	 * Depth-first walk that adds only regular files, not directories; listFiles returns null for a
	 * non-directory or an unreadable one, and that entry then adds nothing. The order follows
	 * listFiles.
	 */
	private void listAllFilesUnderDir(File dir, ArrayList<File> files){
		File[] fl = dir.listFiles();
		if(fl != null) {
			for(int i=0; i<fl.length; i++){
				if(fl[i].isDirectory()){
					listAllFilesUnderDir(fl[i].getAbsoluteFile(), files);
				} else {
					files.add(fl[i]);
				}
			}
		}
	}
	
	private String getRelativePath(File aFile) {
		// If the file is not under basePathURI, relativize returns its URI unchanged and this
		// yields the absolute path.
		String relative = basePathURI.relativize(aFile.toURI()).getPath();
		return relative;
	}
	
	private void getResourceListing(ArrayList<File> fl){
		VM.log(CLASS, 0, "getting resource list from templates folder, using 'bin directory' = " + config.getBinDirectory());
		// The walk starts from the same URI that getRelativePath strips, so every listed file gets
		// a name relative to the m folder.
		File baseFile = new File(basePathURI);
		listAllFilesUnderDir(baseFile, fl);
	}
	
	/**
	 * Copies in 8 KB chunks until read returns -1 and closes neither stream; each caller closes
	 * its own input.
	 */
	public static void copyContent(InputStream is, OutputStream os) throws IOException {
		if (is == null || os == null)
			throw new IOException("null input/output stream");

		int count = 0;
		byte[] buffer = new byte[8192];
		while((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
		}
	}
	
	public void storeExtraResourceForLdxHtmlReport(boolean reloadResources) throws CMException {
		// true writes every template file in full; false sends references to the copies that
		// initialize stored once in db.
		if(reloadResources){
			loadAndStoreResourcesForLdxHtmlReport();
		} else {
			loadResourcesForLdxHtmlReport();
		}
	}

	public void storeExtraResourceForViewerReport(HTMLResourceHandler resourceHandler) throws CMException {
		
		// Every table entry goes to the handler with the final flag true, in table order, and
		// addExternalResources runs only after all of them.
		for (int i = 0; i < dynamicViewerResources.length; i++) {
			resourceHandler.processResource(dynamicViewerResources[i].paths, dynamicViewerResources[i].downloadPath, dynamicViewerResources[i].type, true);
		}
		resourceHandler.addExternalResources();
	}

	// only necessary for LDX resources
	private void loadResourcesForLdxHtmlReport() throws CMException {
		// Load Norbevia mobile specific static resource
		
		initialize();
		
		for (StaticResourceInfo info : ldxHtmlResources) {
			// Names are made relative to the base folder here, so a reference carries the same
			// name as a full blob from the reload path.
			dbWriter.onWriterAddStaticBlob(info.hash, info.blobSize, info.format, getRelativePath(info.file));
		}

	}
	
	public void loadAndStoreExtraResources(File rootDir, HashMap<String, String> fileSubMap) throws CMException{
		ArrayList<File> fl = new ArrayList<File>();
		// Unlike the template folder, names here are relative to the given rootDir, and the
		// substitution map may swap file contents.
		listAllFilesUnderDir(rootDir, fl);
	
		addFilesToRender(fl, rootDir.toURI(), fileSubMap);

	}
	
	// only necessary for LDX resources
	private void loadAndStoreResourcesForLdxHtmlReport() throws CMException {
		// Load all resources from templates/mobile dir and tell writer to store them
		ArrayList<File> fl = new ArrayList<File>();
		// Lists the same folder that loadFiles caches, but with no substitution map, so each file
		// is written under its own relative name.
		getResourceListing(fl);

		addFilesToRender(fl);
	}

	/**
	 * fileSubMap maps a file name to a replacement in the same folder: the replacement's bytes are
	 * stored under the original's name, and a file whose name is a replacement value is skipped.
	 * Map {a.html to a_alt.html} with a.html, a_alt.html and b.css gives blob "a.html" holding the
	 * a_alt content, no blob for a_alt.html, and b.css as is.
	 */
	public void addFilesToRender(ArrayList<File> files, URI relativeTo, HashMap<String, String> fileSubMap) throws CMException {
		
		HashSet<String> substituteFileSet = null;
		if(fileSubMap != null) {
			// The set of values makes the skip test constant time per file; it stays null when no
			// map is given, and the branch that uses it also requires a map.
			substituteFileSet = new HashSet<String>(fileSubMap.values());
		}
		for (int i = 0; i < files.size(); i++) {
			try {
				File contentFile = files.get(i);
				File nameFile = contentFile;
				
				if(fileSubMap != null) {
					String substituteFile = fileSubMap.get(contentFile.getName());
					if(substituteFile != null) {
						contentFile = new File(contentFile.getParentFile(), substituteFile);
					} else if (substituteFileSet.contains(contentFile.getName())) {
						// Skipped so a replacement file is not written a second time under its own
						// name.
						continue;
					}
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				InputStream is = new FileInputStream(contentFile);				

				// TODO need to be able to find content type at any time
				int format;
				// Format follows the name the blob is stored under, not the replacement file whose
				// bytes are read.
				if (nameFile.getName().endsWith(".html")) {
					format = 17;
				} else {
					format = 16;
				}
				copyContent(is, baos);
				
				// nameFile, not contentFile, sets the stored name, so a replacement never shows
				// under its own name.
				String relative = relativeTo.relativize(nameFile.toURI()).getPath();				
				dbWriter.onWriterWriteBlob(baos.toByteArray(), relative, format, -1, -1, -1, -1);
				is.close();
			} catch (IOException ex){
				String details = "failed to read resource file " + files.get(i).getAbsolutePath();
				VM.log(CLASS, 3, details, ex);
				// The first unreadable file stops the loop with CMException 1128; blobs written
				// for earlier files are not taken back.
				throw new CMException(1128, details, ex);
			}
		}
	}

	private void addFilesToRender(ArrayList<File> files) throws CMException {
		
		// Uses the m template folder as the base and no substitution.
		addFilesToRender(files, basePathURI, null);
	}
	
	/**
	 * Under the class lock, loads the resource cache once per class and grows the page cache
	 * whenever this instance's maxPages is larger than the shared array. For example, after an
	 * instance with maxPages 10, one with 20 caches only pages 11-20.
	 */
	public void initialize() throws CMException {
		
		synchronized(CLASS) {
			if(!initialized) {
				loadFiles();
				initialized = true;
			}
			
			if (pageTemplates == null || pageTemplates.length < maxPages) {
				cachePageTemplates();
			}
			
		}
	}

	private void loadFiles() throws CMException {
		
		// Replaced before the walk, so a retry after a failed load starts from an empty list and
		// not a partial one.
		ldxHtmlResources = new ArrayList<StaticResourceInfo>();
		
		ArrayList<File> files = new ArrayList<File>();
		getResourceListing(files);
		
		for (File file : files) {
			try {
				ByteArrayOutputStream fileContentBaos = new ByteArrayOutputStream();
				InputStream is = new FileInputStream(file);
				copyContent(is, fileContentBaos);
				is.close();
				
				StaticResourceInfo resourceInfo = addResourceBlob(fileContentBaos.toByteArray(), file);
				if(resourceInfo != null) {
					ldxHtmlResources.add(resourceInfo);
				}
			} catch (Exception ex){
				String details = "failed to read resource file " + file.getAbsolutePath();
				// Any failure, including a database error from addResourceBlob, aborts the whole
				// load with CMException 1128, and initialized stays false.
				VM.log(CLASS, 3, details, ex);
				throw new CMException(1128, details, ex);
			}
		}
	}

	/**
	 * Compresses the bytes and hashes the compressed form with MD5 hex, then picks format 17 for
	 * names ending in .html and 16 otherwise. Resource and blob rows are inserted only when the
	 * hash is new, and the returned info records the compressed length, which is the size later
	 * sent with the reference.
	 */
	private StaticResourceInfo addResourceBlob(byte[] resourceBytes, File file)
			throws Exception {
		
		String hash = null;
		byte[] compressedBytes = CompressionHelper.compress(resourceBytes);
		hash = DigestUtils.md5Hex(compressedBytes);  
		
		int format;
		if (file.getName().endsWith(".html")) {
			format = 17;
		} else {
			format = 16;
		}
		
		// Blobs are keyed by the hash of their compressed content, so each is stored only once.
		if(!db.blobExists(hash)) {
			db.insertResource(hash, format);
			db.insertBlob(hash, compressedBytes, -1, null, null);
		}
		
		// Returned even when the blob already existed, so callers can reference content stored by
		// another file or an earlier run.
		return new StaticResourceInfo(file, hash, compressedBytes.length, format);
	}
}
