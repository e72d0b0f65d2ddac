/*
 * Converts report output into device content. It picks a report reader for the input type, builds
 * VM or HTML generators over the resulting document, assembles VM programs, stores images as
 * blobs, and fetches paged widget output from a report runner service. setReportProcessorHost must
 * be called before createReport, because the host is handed to each report when it is built.
 * m_report holds whichever report was set last by createReport, setReport, createTestReport or a
 * generate call, since each generate call takes the report from its document. Images and widget
 * state go through an IVMWriter whose blob cache lets a repeated URL reuse one ImageInfo, while
 * widget state, page index and next-page flags live in per-instance tables keyed by widget id.
 */
package com.norbevia.mobile.compiler;

import com.norbevia.mobile.assembler.ASMAssembler;
import com.norbevia.mobile.c8.IC8ReportRunnerService;
import com.norbevia.mobile.c8.IMultiPartStreamProvider;
import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.c8.RunResponse;
import com.norbevia.mobile.common.BuxPromptHelper;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMPathHelper;
import com.norbevia.mobile.common.CMPathHelper2;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.common.ImageInfo;
import com.norbevia.mobile.common.TempStoreHelper;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElementFactory;
import com.norbevia.mobile.generator.IGenerator;
import com.norbevia.mobile.generator.IReport;
import com.norbevia.mobile.generator.MultiDocument;
import com.norbevia.mobile.generator.input.ldx.LdxReport;
import com.norbevia.mobile.generator.input.mht.MhtReport;
import com.norbevia.mobile.generator.input.rsvp_html.RsvpHtmlReport;
import com.norbevia.mobile.generator.input.viewer_html.ViewerHtmlReport;
import com.norbevia.mobile.generator.output.html.HtmlDocument;
import com.norbevia.mobile.generator.output.html.HtmlElementFactory;
import com.norbevia.mobile.generator.output.html.HtmlGenerator;
import com.norbevia.mobile.generator.output.vm.VmDocument;
import com.norbevia.mobile.generator.output.vm.VmElementFactory;
import com.norbevia.mobile.generator.output.vm.VmGenerator;
import com.norbevia.mobile.vm.IVMWriter;
import com.norbevia.mobile.vm.VM;

import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import org.codehaus.groovy.control.CompilationFailedException;

public class ReportCompiler {
    /**
     * Passed to VM.log so log lines name this class.
     */
    private static final Class<ReportCompiler>  CLASS                    = ReportCompiler.class;
    // Parameters for pages requested.
    public static final int NUM_OUTPUTS               = 3;
    public static final int NULL_RENDER_PAGECOUNT     = -1;
    
    // We recognize report input types of:
    public static final String INPUTTYPE_RAW             = "rawXML";
    public static final String INPUTTYPE_LDX             = "layoutDataXML";
    public static final String INPUTTYPE_LDX_PAGED       = "pagedLayoutDataXML";
    public static final String INPUTTYPE_MHT             = "MHT";
    public static final String INPUTTYPE_HTML            = "HTML";
    public static final String INPUTTYPE_VIEWER_HTML     = "VIEWER_HTML";
    public static final String INPUTTYPE_RSVP_HTML       = "RSVP_HTML";
    public static final String INPUTTYPE_PDF             = "PDF";
    
    // We can generate report output of:
    public static final String OUTPUTTYPE_VM             = "vm";
    public static final String OUTPUTTYPE_HTML           = "html";
    public static final String OUTPUTTYPE_VIEWER_HTML    = "viewer_html";
    public static final String OUTPUTTYPE_RSVP_HTML      = "rsvp_html";
    public static final String OUTPUTTYPE_RES            = "res";
    
    // We can ask the dispatcher for RSVP output in the following types
    public static final String RSVP_OUTPUTTYPE_HTML        = "HTML";
    public static final String RSVP_OUTPUTTYPE_SCHEDHTML   = "SCHEDHTML";
    public static final String RSVP_OUTPUTTYPE_RAWXML      = "rawXML";
    public static final String RSVP_OUTPUTTYPE_LDX         = "layoutDataXML";
    public static final String RSVP_OUTPUTTYPE_LDX_PAGED   = "pagedLayoutDataXML";
    public static final String RSVP_OUTPUTTYPE_PDF         = "PDF";
    
    // For use with temporary file suffixes
    public static final String TEMP_SUFFIX_HTML    = ".html";
    public static final String TEMP_SUFFIX_MHT     = ".mht";
    public static final String TEMP_SUFFIX_PDF     = ".pdf";
    public static final String TEMP_SUFFIX_LDX     = ".ldx";
    public static final String TEMP_SUFFIX_REPORTINFO = ".rinfo";
    public static final String TEMP_SUFFIX_VM      = ".vm";
    public static final String TEMP_SUFFIX_RAW     = ".raw.xml";
    public static final String TEMP_SUFFIX_RSVPHTML = ".rsvp.html";
    public static final String TEMP_SUFFIX_RSVPSCHEDHTML = ".rsvp.sched.html";

    // Parameters that drive the conversion process.
    public static final int TYPE_INPUT  = 0;
    public static final int TYPE_OUTPUT = 1;

    /**
     * Default limit handed to the transcoder when the writer asks for shrunk images; the full
     * constructor replaces it with its maxImageSize argument.
     */
    public static final int MAXIMAGESIZE_DEFAULT = 150000;
    
    public static final String IROT_REPORT_SPEC_PATH = "original-spec.xml";
    public static final String IROT_ASTRO_ACTION = "cogmob://com.ibm.cogmob.launchAstro";
    
    /**
     * Chooses the report class in createReport; set by the constructors that take it or by
     * setReportInputType.
     */
    private String            m_inputType;
    private IReport           m_report;
    /**
     * Created lazily by the generate methods and then reused; resetGenerators may swap or clear
     * them.
     */
    private VmGenerator       vmGenerator;
    private HtmlGenerator     htmlGenerator;
    
    /**
     * Passed to every HtmlGenerator; the single-argument constructor sets it to true.
     */
    private boolean           m_testing          = false;
    private IInputStreamFactory     m_inFact           = null;
    private IPersistenceStore       m_tmpStore         = null;
    /**
     * In the single-argument constructor this and the temp store stay null, so storeImageResource
     * returns ImageInfo(-1) there.
     */
    private ImageTranscoder   m_transcoder       = null;
    private int               m_maxImageSize     = MAXIMAGESIZE_DEFAULT;
    /**
     * Format code forwarded unchanged to transcodeImage when images are shrunk.
     */
    private int               m_preferredImageFormat = 1;
    
    /**
     * Forwarded with every image fetch and URL read, so remote requests carry these cookies.
     */
    private Hashtable<String, String> m_cookies          = null;
    
    /**
     * Receives widget state blobs in runReport and nextPage and is handed to both generators; only
     * the full constructor sets it.
     */
    private IVMWriter         m_writer           = null;  

    /**
     * When null, runReport returns null, nextPage logs and returns null, and getHasNextPage falls
     * back to the stored flag.
     */
    private IC8ReportRunnerService m_reportRunnerService = null;
    private String            c8DispatcherUrl;

	/**
	 * Handed to every report createReport builds, so it has to be set first.
	 */
	private IReportOutputProcessor reportProcessorHost;

	/**
	 * Used as the file root by the createReport overload that takes no path roots.
	 */
	private String portalItemName;

    /**
     * Leaves the stream factory, temp store, transcoder, writer and template engine null.
     */
    public ReportCompiler(String inputType) {
        m_inputType = inputType;
        m_testing = true;
    }
    
    public ImageTranscoder getImageTranscoder() {
    	return m_transcoder;
    }
    
    public void setReportRunnerService(IC8ReportRunnerService m_reportRunnerService) {
		this.m_reportRunnerService = m_reportRunnerService;
	}

	/**
	 * Next-page flag copied from the report by setHasNextPage; read by getHasNextPage when the
	 * runner service gives no answer.
	 */
	private boolean hasNextPage;
    /**
     * These three tables map a widget id to its saved runner state, page index and next-page flag;
     * each table is created on its first write.
     */
    private Hashtable widgetState;
    private Hashtable widgetPageIndex;
    private Hashtable widgetHasNextPage;
    
    /**
     * Template engine for HtmlGenerator; only the full constructor creates it.
     */
    private SimpleTemplateEngine gte;
    
	/**
	 * Wires in the factory, store, writer and cookies, and builds a transcoder that uses
	 * imageStream when one is supplied. c8TempDirectory anchors template lookup: templates are
	 * read from the webapps template folder one level above it.
	 */
	public ReportCompiler(String inputType,
                          String portalItemName,
                          int portalItemType,
                          IInputStreamFactory inFact,
                          IPersistenceStore tmpStore,
                          Hashtable<String, String> cookies,
                          IVMWriter writer,
                          IMultiPartStreamProvider imageStream,
                          int maxImageSize,
                          boolean testing,
                          String c8DispatcherUrl,
                          final String c8TempDirectory) {
        m_inputType    = inputType;
        m_inFact       = inFact;
        m_tmpStore     = tmpStore;
        if (imageStream == null)
        	m_transcoder = new ImageTranscoder(inFact, tmpStore);
        else
        	m_transcoder = new ImageTranscoder(inFact, tmpStore, imageStream);
        	
        m_maxImageSize = maxImageSize;
        m_cookies      = cookies;
        m_writer       = writer; 
        m_testing      = testing;
        
        this.c8DispatcherUrl = c8DispatcherUrl;
        this.portalItemName = portalItemName;

        // createTemplate keeps only the file name of f, so /any/dir/page.tpl resolves to page.tpl
        // in the template folder; on any load error it logs and returns null instead of throwing.
        gte = new SimpleTemplateEngine() {
			public Template createMobileTemplate(String path) throws CompilationFailedException, ClassNotFoundException, IOException {
				return super.createTemplate(new FileReader(c8TempDirectory + "/../webapps/p2pd/WEB-INF/scripts/templates/" + path));
			}
        	
        	@Override
        	public Template createTemplate(File f) {
        		try {
        			return super.createTemplate(new FileReader(c8TempDirectory + "/../webapps/p2pd/WEB-INF/scripts/templates/" + f.getName()));
        		} catch (Exception e) {
        			VM.log(CLASS, 3, "Couldn't load template: " + c8TempDirectory + "/../webapps/p2pd/WEB-INF/scripts/templates/" + f.getName());
        		}
        		return null;
        	}
        };
    }

    /**
     * Image-only constructor: input type, writer, cookies and template engine stay unset, and
     * m_testing stays false.
     */
    public ReportCompiler(IInputStreamFactory inFact, IPersistenceStore tmpStore) {
        m_inFact       = inFact;
        m_tmpStore     = tmpStore;
        m_transcoder   = new ImageTranscoder(inFact, tmpStore);
    }
    
    /**
     * Maps a type string to a temp-file extension. For outputs, res gives .mht, the three HTML
     * kinds give .html, and anything else gives .vm. For inputs, MHT gives .mht, both LDX kinds
     * give .ldx, and viewer and RSVP HTML give .html. Any other input text, such as rawXML or
     * HTML, falls through to .pdf. A null typeText is handled, since every test calls equals on a
     * constant.
     */
    public static String getTempFileSuffix(int type, String typeText) {
        if (type == TYPE_OUTPUT) {
            if (OUTPUTTYPE_RES.equals(typeText)) {
                return TEMP_SUFFIX_MHT;
            } else if (OUTPUTTYPE_HTML.equals(typeText) ||
                       OUTPUTTYPE_VIEWER_HTML.equals(typeText) ||
            		       OUTPUTTYPE_RSVP_HTML.equals(typeText)) {
                return TEMP_SUFFIX_HTML;
            }
            return TEMP_SUFFIX_VM;
        }
        
        if (INPUTTYPE_MHT.equals(typeText)) {
            return TEMP_SUFFIX_MHT;
        } else if (INPUTTYPE_LDX.equals(typeText) || INPUTTYPE_LDX_PAGED.equals(typeText)) {
            return TEMP_SUFFIX_LDX;
        } else if (INPUTTYPE_MHT.equals(typeText)) {
            return TEMP_SUFFIX_MHT;
        } else if (INPUTTYPE_VIEWER_HTML.equals(typeText) || 
            	   INPUTTYPE_RSVP_HTML.equals(typeText)) {
        	return TEMP_SUFFIX_HTML;
        }
        return TEMP_SUFFIX_PDF;
    }
    
    // Creates the element factory used for converting XML elements to neutral
    // Document objects.
    public static IElementFactory createReportElementFactory(Document document,
                                                     String outputType) {

        // res and rsvp_html get no factory, so callers must allow null. html gets an HTML factory,
        // and every other value, vm and viewer_html included, gets a VM factory.
        if (OUTPUTTYPE_RES.equals(outputType) || OUTPUTTYPE_RSVP_HTML.equals(outputType)) {
            return null;
        } else if (OUTPUTTYPE_HTML.equals(outputType)) {
            return new HtmlElementFactory(document);
        } else {
            return new VmElementFactory(document);
        }
    }

    public String getReportInputType() {
        return m_inputType;
    }
    
    public void setReportInputType(String inputType) {
    	m_inputType = inputType;
    }

    // Initializes the report. If modifications or updates to report properties are 
    // required, this call is the place to do it.
    public IReport createReport(IRenderRow renderRow,
                                String sourcePath,
                                String gatewayUrl,
                                String dispatcherUrl,
                                String storeID,
                                String cmPath,
                                int    maxPages,
                                String drillSignature, 
                                String burstValue, 
                                int sourceCode, 
                                String description,
                                String outputType) {
    	
    	// Delegates with no path root and with portalItemName as the file root.
    	return createReport( renderRow,
                 sourcePath,
                 gatewayUrl,
                 dispatcherUrl,
                 storeID,
                 cmPath,
                 maxPages,
                 drillSignature,
                 burstValue, 
                 sourceCode, 
                 description, 
                 null,
                 portalItemName,
                 outputType);
    	
     
    }
    
    
    /**
     * Builds m_report for m_inputType. MHT, viewer HTML and RSVP HTML each have their own report
     * class. Every other input type, raw XML, LDX, paged LDX, HTML and PDF alike, becomes an
     * LdxReport whose document follows outputType: vm gives a VmDocument, html an HtmlDocument,
     * and anything else, null included, a MultiDocument. renderRow must be non-null because its
     * render id is read first.
     */
    public IReport createReport(IRenderRow renderRow,
            String sourcePath,
            String gatewayUrl,
            String dispatcherUrl,
            String storeID,
            String cmPath,
            int    maxPages,
            String drillSignature, 
            String burstValue, 
            int sourceCode, 
            String description,
            String pathRoot,
            String fileRoot,
            String outputType) {

    	int renderID = renderRow.getIntField( RenderRow.RenderField.RENDERID );
    	
        if (INPUTTYPE_MHT.equals(m_inputType)) {
            m_report = new MhtReport(renderID, 
                                     sourcePath,
                                     gatewayUrl,
                                     dispatcherUrl,
                                     storeID,
                                     drillSignature, 
                                     burstValue, 
                                     sourceCode, 
                                     description, 
                                     reportProcessorHost,
                                     pathRoot, 
                                     fileRoot,
                                     m_tmpStore,
                                     m_inFact);
        } else if (INPUTTYPE_VIEWER_HTML.equals(m_inputType)) {
            // Unlike the other report kinds, this one takes the whole render row rather than its
            // id.
            m_report = new ViewerHtmlReport(renderRow,
            						m_inFact,
                                     sourcePath,
                                     gatewayUrl,
                                     dispatcherUrl,
                                     storeID,
                                     drillSignature, 
                                     burstValue, 
                                     sourceCode, 
                                     description, 
                                     reportProcessorHost,
                                     m_tmpStore);

        } else if (INPUTTYPE_RSVP_HTML.equals(m_inputType)) {

            m_report = new RsvpHtmlReport(renderID,
			                             sourcePath,
			                             gatewayUrl,
			                             dispatcherUrl,
			                             storeID,
			                             drillSignature, 
			                             burstValue, 
			                             sourceCode, 
			                             description, 
			                             reportProcessorHost,
			                             pathRoot, 
			                             fileRoot );
        } else {
            // Both the LdxReport and its document receive this compiler.
            if (OUTPUTTYPE_VM.equals(outputType)) {
                m_report = new LdxReport(renderID,
                                         sourcePath,
                                         gatewayUrl,
                                         dispatcherUrl,
                                         storeID,
                                         cmPath,
                                         maxPages,
                                         drillSignature, 
                                         burstValue, 
                                         sourceCode, 
                                         description, 
                                         this,
                                 		reportProcessorHost,
                                         new VmDocument(null,this));               
            } else if (OUTPUTTYPE_HTML.equals(outputType)){
            	m_report = new LdxReport(renderID,
                        sourcePath,
                        gatewayUrl,
                        dispatcherUrl,
                        storeID,
                        cmPath,
                        maxPages,
                        drillSignature, 
                        burstValue, 
                        sourceCode, 
                        description, 
                        this,
                		reportProcessorHost,
                        new HtmlDocument(null,this));
            } else {
            	m_report = new LdxReport(renderID,
                        sourcePath,
                        gatewayUrl,
                        dispatcherUrl,
                        storeID,
                        cmPath,
                        maxPages,
                        drillSignature, 
                        burstValue, 
                        sourceCode, 
                        description, 
                        this,
                		reportProcessorHost,
                        new MultiDocument(null,this));               
            }
        }

        return m_report;
    }
    
    public void setReport( IReport report ) {
    	m_report = report;
    }

    public IReport getReport() {
        return m_report;
    }

    // Creates the generator used for transforming the document model
    // into VM instructions. The instructions can then be assembled into a VM
    // program.
    public IGenerator createVmGenerator(  ) {        	
            // Each call builds a fresh generator over m_writer and replaces any earlier one.
            vmGenerator = new VmGenerator(m_writer);                    	
        return vmGenerator;	
    }
    
    public IGenerator createHtmlGenerator(  ) {
		// Uses gte, m_testing and m_writer as they stand at this call; the trailing true is fixed
		// for every HTML generator built here.
		htmlGenerator = new HtmlGenerator(gte,m_testing,this,m_writer, true);
    	return htmlGenerator;
    }

    /**
     * Replaces both cached generators; passing null makes the next generate call build a new one.
     */
    public void resetGenerators(VmGenerator vmGenerator, HtmlGenerator htmlGenerator) {
    	this.vmGenerator = vmGenerator;
    	this.htmlGenerator = htmlGenerator;
    }

    /**
     * Points m_report at the document's report before generating, so anything that reads getReport
     * during generation sees that report. The generator is created on first use only.
     */
    public void generateVM(Document doc, PrintStream vmOut) throws CMException {
        m_report = doc.getReport();
        if (vmGenerator == null)
        	createVmGenerator();
        vmGenerator.generate(doc, vmOut);
    }
    
    /**
     * Page variant: pageIndex is passed straight to the generator.
     */
    public void generateVM(Document doc, PrintStream vmOut, int pageIndex) throws CMException {
        m_report = doc.getReport();
        if (vmGenerator == null)
        	createVmGenerator();
        vmGenerator.generate(doc, vmOut, pageIndex);
    }
    
    /**
     * Same order as generateVM: report first, then the lazily created HTML generator.
     */
    public void generateHTML(Document doc, PrintStream htmlOut, int pageIndex) throws CMException {
        m_report = doc.getReport();
        if (htmlGenerator == null)
        	createHtmlGenerator();
        htmlGenerator.generate(doc, htmlOut, pageIndex);
    }
    
    public void generateHTML(Document doc, PrintStream htmlOut ) throws CMException {
        m_report = doc.getReport();
        if (htmlGenerator == null)
        	createHtmlGenerator();
        htmlGenerator.generate(doc, htmlOut);
    }

    // Assembles the finished VM program into binary format.
    public int assembleProgram(String programPath,
                               IVMWriter writer) throws CMException {
        // Reads the program text from the temp store; a failure to open it becomes CMException
        // 1203, and nothing is assembled.
        InputStream in = null;
        try {        	
            in = m_tmpStore.get(programPath);
        }
        catch (IOException ex) {
            String details = "failed to open program " + programPath;
            VM.log(CLASS, 3, details, ex);
            throw new CMException(1203, details, ex);
        }

        // The assembler receives this compiler. The result is writer.getSize() as read once
        // assembly returns.
        ASMAssembler assembler = new ASMAssembler(false,this);
        assembler.assemble(in, writer);
        return writer.getSize();
    }
    
    // Stores an image reference as a VM resource. The image is downloaded
    // and converted to a format suitable for the device.
    public ImageInfo storeImageResource(int instruction,
                                        String m_originalBlobUrl,
                                        IVMWriter writer) throws CMException {

        // Returns the blob id and size for an image URL. A blob-cache hit returns at once. For
        // instruction 89 the image is fetched, either shrunk by the transcoder or copied raw into
        // a temp .png, then measured, written as a blob and cached with its temp path. Any other
        // instruction, or a fetch that yields no stream, falls through to readBlob, which prefers
        // a cached temp path over the URL. ImageInfo(-1) means the image was not stored.
        VM.log(CLASS, 0, "inserting blob from " + m_originalBlobUrl);

        // This check comes before the cache lookup, so without a temp store even cached URLs give
        // ImageInfo(-1).
        if (m_tmpStore == null) {
            // can't transcode without a temp store
            VM.log(CLASS, 2, "temp store null for " + m_originalBlobUrl);
            return new ImageInfo(-1);
        }
        
        String blobUrl = m_originalBlobUrl;
        
        InputStream in = null;
        
        // Width then height; -1 stays until the bytes are measured.
        int[] dimensions = new int[] { -1, -1 };
        
        ImageInfo imageInfo = null;
        
        try {
            
            // The cache key is the original URL, so repeated references to one image are written
            // once per writer.
            imageInfo = (ImageInfo) writer.getBlobCache().get(m_originalBlobUrl);
        
            if (imageInfo != null) {
            	return imageInfo;
            }
            
            if (m_inFact == null || m_transcoder == null) {
                VM.log(CLASS, 2, "input stream factory or transcoder null for " + m_originalBlobUrl);
                return new ImageInfo(-1);
            }
            
            // 89: resource image instruction
            if (instruction == 89) {
            	
            	String tempImagePath = null;
            	
            	// Shrinking goes through the transcoder with the size limit and preferred format;
            	// a null path leaves in null and drops to the fallback below.
            	if (writer.isShinkImages()) {
            		
	                tempImagePath = m_transcoder.transcodeImage(m_originalBlobUrl,
	                                                             null,
	                                                             m_cookies,
	                                                             m_maxImageSize,
	                                                             m_preferredImageFormat);
	            	
	                if (tempImagePath != null)
	                	in = m_tmpStore.get(tempImagePath);
	                else
	                	VM.log(CLASS, 0, "tempImagePath is null for " + m_originalBlobUrl);
            	}
            	else {
            		
            		in = m_transcoder.getImageStream(m_originalBlobUrl, null, m_cookies, null);
            		
                    // write the input stream content to a file
                    tempImagePath = m_tmpStore.createTempPath("mob", ".png", "mobile", true);
                    
                    // The raw stream is copied into a fresh temp .png and reopened from the store,
                    // so the bytes read below and the path cached later refer to the same file.
                    OutputStream out = m_tmpStore.create(tempImagePath, false);
                    
                    if ((in != null) && (out != null)) {
                    	
                        copyContent(in, out);
                        
                        in.close();
                        out.close();
                        
                        in = m_tmpStore.get(tempImagePath);
                        
                    }
                    
            	}
            		
                if (in != null) {
                	
                	// The bytes are read in full so their dimensions can be taken before writing.
                	// The writer takes height before width: an image measured as {320, 240} is
                	// written with height 240 and width 320.
                	byte [] blobBytes = m_inFact.slurp(in);
                	
                	dimensions = ImageInfo.getDimensions( blobBytes );
                	
                	int rc = writer.onWriterWriteBlob(blobBytes,
                    							 null,
                    							 5, // image blob
                    							 dimensions[1], // height
                    							 dimensions[0], // width
                    							 -1,-1);
                	
                	VM.log(CLASS, 0, "wrote " + blobBytes.length + " bytes to writer for path " + (( tempImagePath != null ) ? tempImagePath : m_originalBlobUrl));
                	
                	imageInfo = new ImageInfo( rc, dimensions[0],dimensions[1] );
                	

                	// Both caches are filled: the blob cache serves later hits here, and the temp
                	// cache lets a later fallback reread the local file instead of the URL.
                	writer.getBlobCache().put(m_originalBlobUrl, imageInfo );
                	writer.getTempCache().put(m_originalBlobUrl, tempImagePath);
                	
                } else {
                	VM.log(CLASS, 0, "tempImagePath is null for " + m_originalBlobUrl);                	
                }
            }
            
            // Reached for instructions other than 89, or when no stream was produced. The temp
            // cache is checked first, and only the blob cache is filled here. Any failure in this
            // branch becomes CMException 1005 carrying the URL.
            if ( imageInfo == null ) {
	            try {
	            		String tempPath = (String) writer.getTempCache().get(m_originalBlobUrl);
	            		
	            		byte [] blobBytes;
	            		if ( tempPath != null ) {
	            			blobBytes = readBlob(tempPath,m_inFact,m_tmpStore,m_cookies);
	            		} else { // get from url
	            			blobBytes = readBlob(m_originalBlobUrl,m_inFact,m_tmpStore,m_cookies);
	            		}
	
	            		dimensions = ImageInfo.getDimensions( blobBytes );
	            		
					int rc = writer.onWriterWriteBlob(blobBytes,
	    							 null,
	    							 5, // image blob
	    							 dimensions[1], // height
	    							 dimensions[0], // width
	    							 -1,-1);
								
					imageInfo = new ImageInfo( rc, dimensions[0],dimensions[1] );
					
		            writer.getBlobCache().put(m_originalBlobUrl, imageInfo);
	            	
	            }
	            catch (Exception e) {
	                VM.log(CLASS, 0, e);
	                throw new CMException(1005,
	                                                new String[] { blobUrl },
	                                                "Couldn't read url",
	                                                e);
	            	
					}
            }
        } catch (java.io.IOException e) {
            // IOExceptions from the instruction-89 path end as ImageInfo(-1) rather than as an
            // exception.
            VM.log(CLASS, 2, "temp store null for " + m_originalBlobUrl);
            return new ImageInfo(-1);
        }
        finally {
            // Closes whichever stream in holds last, including the reopened temp file.
            try {
                if (in != null)
                    in.close();
            }
            catch (IOException ioe) {
            	VM.log(CLASS, 0, ioe);
            }
        }
        return imageInfo;
    }
    
    /**
     * Maps a resource format to a path. Format 5 asks CMPathHelper2 for a png image source and, if
     * that throws, falls back to the bare name: blob 12 gives 12.png. Formats 6 and 8 give
     * _meta/thumb_s_<page>.png, 7 and 9 give _meta/thumb_l_<page>.png, and 14 gives
     * _meta/home.png. Any other format returns null. The gateway and renderID matter only for
     * format 5.
     */
    public static String generateResourcePath(String c8GatewayUrl, int renderID, int blobID, int resourceFormat, int page) {

    
    	switch (resourceFormat) {
    	case 5 :
			try {
				return CMPathHelper2.generateImageSrc(c8GatewayUrl, renderID, blobID, "png");
			} catch (CMException e) {
				return Integer.toString(blobID)+".png";
			}
    	case 6:
    	case 8:
    		return "_meta/thumb_s_"+page+".png";
    	case 7:
    	case 9:
    		return "_meta/thumb_l_"+page+".png";
    	case 14:
    		return "_meta/home.png";
    	}
    	
    	return null;
    	
    	
    }
    
    /**
     * Page 3 gives p3.html.
     */
    public static String generatePageName(int pageIndex) {
    	return "p"+Integer.toString(pageIndex)+".html";
    }
    
    /**
     * Page 3 gives p3i.html.
     */
    public static String generateWrapperPageName(int pageIndex) {
    	return "p"+Integer.toString(pageIndex)+"i.html";
    }
    
    /**
     * Render 42 gives promptPage_42.
     */
    public static String generatePromptPageTempID(int renderID) {
    	return "promptPage_"+Integer.toString(renderID);
    }
    
    /**
     * The parameters shadow the fields of the same names. A path present in the temp store is read
     * locally; anything else is fetched as a URL with the cookies.
     */
    private byte[] readBlob(String url,IInputStreamFactory m_inFact,IPersistenceStore m_tmpStore,Hashtable<String,String> m_cookies) throws IOException {
		if (m_tmpStore.exists(url)) {
			VM.log(CLASS,0,"reading blob url from tmpStore: " + url);
			return m_inFact.slurp( m_tmpStore.get(url) );
		} 

		VM.log(CLASS,0,"reading blob url: " + url);
		// get from URL
		return m_inFact.slurp(url,null,m_cookies,null);
	}

	/**
	 * Runs a widget's report through the runner service with the prompt answers stored for that
	 * render, widget and store. The output is copied to a new temp .ldx file, the returned state
	 * is saved, and a fresh stream over that file is returned. The temp writer is made before
	 * anything else, so its path is fixed even when no output arrives; in that case nothing is
	 * copied into it. IOExceptions become CMException 1152.
	 */
	public InputStream runReport(String storeID, int renderID, int currentWidget, int currentWidgetPage) throws CMException {
    	StringBuffer reportOutputTempPath = new StringBuffer();
        OutputStream reportOutputWriter = null;
        InputStream pageOutput = null;
        
    	try {
			reportOutputWriter = m_tmpStore.createFileTempWriter(reportOutputTempPath, TEMP_SUFFIX_LDX);

	    	String promptAnswers = null;
        	InputStream inStream = null;
        	String stateData = null;
        	
        	if (m_reportRunnerService == null) return null;
        	
        	// get the stored prompt answers.
        	String tmpPath = BuxPromptHelper.getPromptAnswersStoreName(renderID, currentWidget, storeID);
        	
        	// Prompt answers are read from the temp store under a name built from the render,
        	// widget and store ids.
        	promptAnswers = TempStoreHelper.readString(m_tmpStore, tmpPath, true);
        	
        	VM.log(CLASS, 0, "BuxWidget storeID:"+storeID+" promptAnswers:"+promptAnswers);
        	
        	// run the mob report.
        	IRunResponse runResponse = m_reportRunnerService.runReport(storeID, promptAnswers);
        	
        	inStream = runResponse.getRunOutput();
        	
        	if (inStream != null) {
        		
	            if (reportOutputWriter != null) {
	                copyContent(inStream, reportOutputWriter);
	                // Closed and nulled before the file is reopened, so what was written is in the
	                // file when it is read back.
	                reportOutputWriter.close();
	                reportOutputWriter = null;
	            }
	            inStream.close();
	            inStream = null;	
	            // pageCleanup runs only when output was returned.
	            m_reportRunnerService.pageCleanup();
        	}
            
        	// save the state data to the record in the table
           	stateData = m_reportRunnerService.getSavedStateData();
        	
        	// State is read only after the page is copied and cleaned up, in the same order as
        	// nextPage. It is kept in widgetState for nextPage and also written UTF-8 encoded as a
        	// blob tagged with the widget and page. A missing state is logged but does not stop
        	// the page from being returned.
        	if (stateData != null) {
        		
        		setWidgetState(currentWidget, stateData);

        		// 15: state information blob
        		m_writer.onWriterWriteBlob(stateData.getBytes("UTF-8"), null, 15, -1,-1, currentWidget, currentWidgetPage);
        		
            	VM.log(CLASS, 0, "Saved Bux state to database, storeID:"+storeID+" widgetID:"+currentWidget);
        	} else {
        		VM.log(CLASS, 3, "Error retrieving state info for storeID:"+storeID+" widgetID:"+currentWidget);
        	}
            // Reopened from the path that the temp writer filled in.
            pageOutput = m_tmpStore.get(reportOutputTempPath.toString());
        	
            return pageOutput;
        } catch (IOException e) {
        	throw new CMException(1152, e.toString() );
        }
 
    }
    
    /**
     * Continues a widget's report from the state stored by runReport or an earlier nextPage.
     * Without that state or a runner service, it logs and returns null. Otherwise it follows
     * runReport's path: copy the output to a new temp .ldx file, clean up, store the new state in
     * memory and as a blob, and return a stream over the file.
     */
    public InputStream nextPage(int currentWidget, int currentWidgetPage) throws CMException {
    	StringBuffer reportOutputTempPath = new StringBuffer();
        OutputStream reportOutputWriter = null;
        InputStream pageOutput = null;
    	
    	try {
			reportOutputWriter = m_tmpStore.createFileTempWriter(reportOutputTempPath, TEMP_SUFFIX_LDX);

        	String stateData = null;        		
            	
	       	stateData = getWidgetState(currentWidget);
	
        	if (stateData == null || m_reportRunnerService == null) {
        		VM.log(CLASS, 3, "Error retrieving state info for widgetID:" + currentWidget);
	        	
	        	return null;
	        } 
        	
        	VM.log(CLASS, 0, "BuxWidget currentWidget:" + currentWidget);
	
            // The service receives the last saved state, and each call replaces the state the next
            // call will send, so pages must be requested in order.
            IRunResponse runResponse = m_reportRunnerService.nextPage(stateData);
            
        	pageOutput = runResponse.getRunOutput();
        	
        	if (pageOutput != null) {
        		
        		if (reportOutputWriter != null) {
	                copyContent(pageOutput, reportOutputWriter);
	                reportOutputWriter.close();
	                reportOutputWriter = null;
	            }
	
            	pageOutput.close();
            	pageOutput = null;
            	m_reportRunnerService.pageCleanup();
            }
	            
        	// save the state data in the database.  Do this after the page is retrieved.
        	stateData = m_reportRunnerService.getSavedStateData();

        	if (stateData != null) {
        		
        		setWidgetState(currentWidget, stateData);

        		// 15: state information blob
        		m_writer.onWriterWriteBlob(stateData.getBytes("UTF-8"), null, 15, -1,-1, currentWidget, currentWidgetPage);

            	VM.log(CLASS, 0, "Saved Bux state to database, widgetID:"+currentWidget);
        	}  else {
        		VM.log(CLASS, 3, "Error retrieving state info for widgetID:"+currentWidget);
        	}              		
            	
            pageOutput = m_tmpStore.get(reportOutputTempPath.toString());
            
            return pageOutput;
        } catch (IOException e) {
        	throw new CMException(1152, e.toString() );
        }         	
        
        
    }
    
    // Helper method for copying the contents of one stream into another.
    public static void copyContent(InputStream is, OutputStream os) throws IOException {
        // Copies in 8 KB chunks until end of stream. Neither stream is closed or flushed here, so
        // callers close both.
        if (is == null || os == null) {
            throw new IOException("null input/output stream");
        }
        
        int count = 0;
        byte[] buffer = new byte[8192];
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
    }

    // Automates the exercise of creating a test report.
    // Hard coded assumptions in here.
    public void createTestReport(String xmlPath) throws CMException {
        // Builds a report for a local XML file with fixed values: render id 0, store test, 50
        // pages, and a null output type, so LDX-style inputs get a MultiDocument. A missing file
        // is logged, not thrown.
        String testFName = CMPathHelper.getPathFname(xmlPath);
        m_report = createReport( new RenderRow().setField(RenderRow.RenderField.RENDERID, 0),
                                 testFName,
                                 "http://localhost:9300/p2pd/servlet/dispatch",
                                 "http://localhost:9300/p2pd/servlet/dispatch",
                                 "test",
                                 "/test[@file='"+testFName+"'",
                                 50,
                                 "",
                                 null,
                                 0,
                                 "Test Report", null);
        try {
	        InputStream reader = new FileInputStream(xmlPath);
	        IRunResponse runResponse = new RunResponse(reader);
	        // The file is fed to the report as if it were a runner response.
	        m_report.processReportOutput(0, runResponse, true);
		} catch (FileNotFoundException e) {
			VM.log(CLASS, 2, "Note: Report source file was missing: "+xmlPath);			
		}
    }
    
    // Same, with path and file roots for the report
    public void createTestReport(String xmlPath, String reportInfoPath, OutputStream finalLdxOut, String pathRoot, String fileRoot) throws CMException {
        // Uses the same fixed values, plus path and file roots and an empty burst value. The
        // reader is closed after processing, and a close failure is only logged.
        String testFName = CMPathHelper.getPathFname(xmlPath);
        m_report = createReport( new RenderRow().setField(RenderRow.RenderField.RENDERID, 0),
                                 testFName,
                                 "http://localhost:9300/p2pd/servlet/dispatch",
                                 "http://localhost:9300/p2pd/servlet/dispatch",
                                 "test",
                                 "/test[@file='"+testFName+"'",
                                 50,
                                 "",
                                 "",
                                 0,
                                 "Test Report",
                                 pathRoot,
                                 fileRoot, null);
        
        try {        	
	        InputStream reader = new FileInputStream(xmlPath);
	        IRunResponse runResponse = new RunResponse(reader);
	                
	        m_report.processReportOutput(0, runResponse, true);
	        
	        reader.close();
		} catch (FileNotFoundException e) {
			VM.log(CLASS, 2, "Note: Report source file was missing: "+xmlPath);
		} catch (IOException e) {
			VM.log(CLASS, 2, "Note: Error closing file file was missing: "+xmlPath);
		}
    }

    /**
     * Returns the text of each mob:page element in a UTF-8 file. It skips to the mob:output start
     * tag and reads past its end; pages are gathered only when some text sits between the tag name
     * and its '>'. Each pass of the loop skips to a page start tag, reads past its '>', and keeps
     * everything up to the closing tag. End of file before another page start ends the loop. End
     * of file anywhere else is also swallowed, so a truncated page is dropped while earlier pages
     * are still returned.
     */
    public String[] parsePages(String path) throws CMException {
        Vector<String> pages = new Vector<String>();

        try {
            InputStreamReader reader = new InputStreamReader(new FileInputStream(path), "UTF-8");

            String temp = skipUntilMatch(reader, "<mob:output");
            temp = skipUntilMatch(reader, ">");
            if (temp.length() != 0) {
                while (true) {
                    try {
                        skipUntilMatch(reader, "<mob:page");
                        skipUntilMatch(reader, ">");
                    } catch (EOFException ex) {
                        break;
                    }

                    String page = skipUntilMatch(reader, "</mob:page>");
                    pages.addElement(page);
                }
            }
        }
        catch (EOFException e) {
        }
        catch (IOException ex) {
            String details = "i/o error: " + ex.toString();
            VM.log(CLASS, 3, details);
            // Other I/O errors become CMException 1004 naming the path.
            throw new CMException(1004, new String[] { path }, details);
        }
        return pages.toArray(new String[0]);
    }
    
	/**
	 * Needs a current report; copies its next-page flag for use when the service gives no answer.
	 */
	public void setHasNextPage() {
		this.hasNextPage = getReport().getHasNextPage();		
	}
	
	/**
	 * With a runner service, its code decides first: 2 means another page, any other non-zero code
	 * means none, and 0 defers to the stored flag. The stored flag counts only while a report is
	 * set, so code 0 with no report gives false.
	 */
	public boolean getHasNextPage() {
		if (m_reportRunnerService == null) {
			return hasNextPage;
		}
		
		int serviceHasNextPage = m_reportRunnerService.getHasNextPage();
		if (serviceHasNextPage != 0) {
			return (serviceHasNextPage == 2) ? true : false;
		}
		return (getReport() == null) ? false : hasNextPage;
	}    
	
    /**
     * Returns null for a widget with no saved state, or before any state was saved.
     */
    public String getWidgetState(int widget) {
    	
    	String state;
    	
    	state = (widgetState == null)?null:(String)widgetState.get(new Integer(widget));
        return (state == null)?null:state;
    }
    
    /**
     * Keys are boxed widget ids, so lookups must use Integer keys too; a later call for the same
     * widget replaces its state.
     */
    public void setWidgetState(int widget, String state) {
    	
    	if (widgetState == null) 
    		widgetState = new Hashtable(3);
    	
        widgetState.put(new Integer(widget),new String(state));
    }

    
    /**
     * Defaults to page 0 when nothing was stored for the widget.
     */
    public int getWidgetPageIndex(int widget) {
    	
    	Integer pageIndex;
    	
    	pageIndex = (widgetPageIndex == null)?new Integer(0):(Integer)widgetPageIndex.get(new Integer(widget));
        return (pageIndex == null)?0:pageIndex.intValue();
    }
    
    public void setWidgetPageIndex(int widget,int page) {
    	if (widgetPageIndex == null) 
    		widgetPageIndex = new Hashtable(3);
        widgetPageIndex.put(new Integer(widget),new Integer(page));
    }
    
    public void setWidgetHasNextPage(int widget,boolean doesHaveNextPage) {
    	if (widgetHasNextPage == null)
    		widgetHasNextPage = new Hashtable(3);
    	widgetHasNextPage.put(new Integer(widget), new Boolean(doesHaveNextPage));
    }
    
    /**
     * The int key is autoboxed to an Integer, matching the keys setWidgetHasNextPage stores;
     * unknown widgets give false.
     */
    public boolean getWidgetHasNextPage(int widget) {
    	
    	if ( widgetHasNextPage == null ) return false;
    	
    	Boolean nextPage = (Boolean)widgetHasNextPage.get(widget);
        
    	return (nextPage == null)?false:nextPage.booleanValue();
    }

    
    /**
     * Reads one character at a time and returns what came before the first place match was seen,
     * with match consumed and left out. For example, reading abc</mob:page>rest with match
     * </mob:page> returns abc and leaves rest unread. A mismatch resets progress to zero. End of
     * input before a match throws EOFException, which parsePages uses to stop.
     */
    private static String skipUntilMatch(Reader reader, String match) throws IOException, EOFException {
        int matchLength = 0;
        StringBuffer buf = new StringBuffer();
        while (true) {
            int rc = reader.read();
            if (rc == -1) {
                throw new EOFException();
            }

            char ch = (char)rc;
            buf.append(ch);
            if (ch == match.charAt(matchLength)) {
                ++matchLength;
                if (matchLength == match.length()) {
                    String result = buf.toString();
                    result = result.substring(0, result.length() - match.length());
                    return result;
                }
            }
            else {
                matchLength = 0;
            }
        }
    }

	/**
	 * Must be called before createReport, since each report takes the host when it is built.
	 */
	public void setReportProcessorHost(IReportOutputProcessor reportProcessorHost) {
		this.reportProcessorHost = reportProcessorHost;
	}
}
