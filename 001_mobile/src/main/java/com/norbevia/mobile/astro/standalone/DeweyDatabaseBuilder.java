/*
 * Runs a report specification and streams its XML output into a DeweyReportProcessor that writes
 * outputFile. buildDatabase wires the processor, an XMLReportOutputParser and an inner receiver,
 * then hands the receiver to an SDKReportRunner. That runner is created once, from the injected
 * report service if there is one, else from the dispatcher URL. fetchReportSpec gets the
 * specification from a local file or from the content manager, whose helper is likewise created
 * and connected on first use unless injected.
 */
package com.norbevia.mobile.astro.standalone;

import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.ReportService_PortType;
import com.norbevia.mobile.astro.datapack.DeweyReportProcessor;
import com.norbevia.mobile.astro.datapack.XMLReportOutputParser;
import com.norbevia.mobile.astro.reportrunner.IXMLReportOutputReceiver;
import com.norbevia.mobile.astro.reportrunner.SDKReportRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.List;

/**
 * This class can be instantiated to provide functionality to build a database from the output of a report run
 *
 */
public class DeweyDatabaseBuilder {
	
    private ContentManagerHelper cmHelper;
    /**
     * Only kept by the service constructor; the URL constructor replaces it.
     */
    private static final String DEFAULT_c10url = "http://localhost:9300/p2pd/servlet/dispatch";
    private String c10url = DEFAULT_c10url;
    ReportService_PortType reportService;
    
    SDKReportRunner reportRunner = null;

    /**
     * Uses the supplied dispatcher URL to connect
     */
	public DeweyDatabaseBuilder(String c10URL) {
		super();
		this.c10url = c10URL;
	}
	
	/**
	 * 
	 * @param cmService
	 * @param reportService
	 */
	public DeweyDatabaseBuilder(ContentManagerService_PortType cmService, ReportService_PortType reportService) {
		super();
		this.cmHelper = new ContentManagerHelper(cmService);
		this.reportService = reportService;
	}

	/**
	 * Caches the runner, so the first call decides whether the report service or the URL is used
	 * for the rest of the object's lifetime.
	 */
	private SDKReportRunner getReportRunner() throws Exception {
		if(reportRunner != null) {
			return reportRunner;
		}
		
		if(reportService != null) {
			reportRunner = createSDKReportRunnerByReportService(reportService);
		} else {
			reportRunner = createSDKReportRunnerByURL(c10url);
		}
		
		return reportRunner;
	}

    /**
     * Create the SDKReportRunner.
     * @param url
     * @return
	 * @throws Exception 
     */
    protected SDKReportRunner createSDKReportRunnerByURL(String url) throws Exception {
		return new SDKReportRunner(url);
	}
    
    /**
     * Create the SDKReportRunner with the reportService instance.
     * 
     * @param reportService
     * @return
     */
    protected SDKReportRunner createSDKReportRunnerByReportService(ReportService_PortType reportService) {
    	return new SDKReportRunner(reportService);
    }

	/**
	 * Adapts the runner callback to the parser: each XML output stream is imported under
	 * reportName, which must be set before process is called.
	 */
	class ReportOutputReceiver implements IXMLReportOutputReceiver {
		private String reportName;
		private XMLReportOutputParser reportOutputParser;

		ReportOutputReceiver(XMLReportOutputParser reportOutputParser) {
			this.reportOutputParser = reportOutputParser;
		}

		public void setReportName(String reportName) {
			this.reportName = reportName;
		}

		@Override
		public void process(InputStream isXMLReportOutput) throws Exception {
			this.reportOutputParser.importReport(
					isXMLReportOutput, this.reportName);
		}

	}

	/**
	 * The processor is closed in the finally block whether or not the run throws; the report name
	 * handed to the parser is fixed as dewpoint.
	 */
	public void buildDatabase(String sReportSpec, File outputFile, List<String> columnNames) throws Exception {
 		final DeweyReportProcessor processor = new DeweyReportProcessor();
		processor.init(outputFile, columnNames);
		final XMLReportOutputParser reportOutputParser = new XMLReportOutputParser(processor);

		// create an output receiver to receive the XML report output
		final ReportOutputReceiver outputReceiver = new ReportOutputReceiver(
				reportOutputParser);
		outputReceiver.setReportName("dewpoint");

		try {
			final SDKReportRunner reportRunner = getReportRunner();
			reportRunner.runReportSpec(sReportSpec, outputReceiver);
		} finally {
			if (processor != null) {
				processor.close();
			}
		}
	}


	private ContentManagerHelper getContentManagerHelper() throws Exception {
		if (cmHelper == null)
		{
			cmHelper = new ContentManagerHelper(new URL(c10url));
			cmHelper.connect();
		}
		return cmHelper; 
	}

	/**
	 * 
	 * @param rootSearchPath
	 * @param reportSpecPath
	 * @return
	 * @throws Exception 
	 */
	protected String fetchReportSpec(String rootSearchPath, String reportSpecPath) throws Exception {
		if (reportSpecPath.startsWith("file:"))
		{
			StringBuilder spec = new StringBuilder();
			// Example: file:/tmp/spec.xml is read from /tmp/spec.xml with the platform default
			// charset; read returns -1 at end of stream, which ends the loop.
			reportSpecPath = reportSpecPath.substring("file:".length());
			Reader rdr = new BufferedReader(new FileReader(reportSpecPath));
			try
			{
				char[] buffer = new char[4096];
				int i;
				while ((i = rdr.read(buffer)) > 0)
				{
					spec.append(buffer, 0, i);
				}
			}
			finally
			{
				rdr.close();
			}
			return spec.toString();
		}
		// A slash is added only when neither side supplies one, so root /content/folder and report
		// path r become /content/folder/r; a null root leaves the path unchanged.
		if (rootSearchPath != null)
		{
			StringBuilder sb = new StringBuilder(rootSearchPath);
			if (!rootSearchPath.endsWith("/") && !reportSpecPath.startsWith("/"))
			{
				sb.append("/");
			}
			sb.append(reportSpecPath);
			reportSpecPath = sb.toString();
		}
		// Non-file paths go to the content manager, which yields null unless exactly one Report
		// matches.
		return getContentManagerHelper().fetchReportSpec(reportSpecPath);
	}

}
