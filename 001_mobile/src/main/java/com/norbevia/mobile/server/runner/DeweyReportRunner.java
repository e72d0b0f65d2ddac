/*
 * Renders a report whose spec names a folder of template files: it fetches the spec from the
 * content store, reads the folder name from the text item named "dewpoint", builds an SQLite
 * database from the spec's list columns, and adds the database and the folder's files to the
 * render as resources. runReport wraps reallyRunReport so that any failure becomes an error page
 * for the target users. The two static directories are worked out once, under a class lock, and
 * shared by every instance. loadSpecFromCM must run before the spec is parsed, because it is what
 * stores reportSpecXML.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.astro.reportspec.ReportSpecHandler;
import com.norbevia.mobile.astro.server.AstroLogging;
import com.norbevia.mobile.astro.server.IAstroLogAdapter;
import com.norbevia.mobile.astro.standalone.ContentManagerHelper;
import com.norbevia.mobile.astro.standalone.DeweyDatabaseBuilder;
import com.norbevia.mobile.astro.util.Dom4jUtil;
import com.norbevia.mobile.astro.util.SimpleXMLHandler;
import com.norbevia.mobile.astro.util.exception.AstroServerParserException;
import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.c8.MemoPartManager;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.ReportResourceHelper;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.factory.ReportOutputProcessorFactory;
import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.dom4j.Node;

/**
 * Support for 'Dewpoint' package rendering.
 */
public class DeweyReportRunner extends ReportRunner
{

    /**
	 * Name of the dewpoint text item, also used as the name of the dewpoint
	 * temp and template sub-directories
	 */
	public static final String DEWEY_NAME = "dewpoint";
	
    /**
     * Set by loadSpecFromCM and read back by reallyRunReport for the column list and the database
     * build; it stays null until a spec has been fetched.
     */
    private String reportSpecXML;
    private String defaultOutput;
    
    // route Astro logging through VM
    static
    {
        // Installed once when the class loads, before any instance exists, so Astro logging from
        // the spec handler and the database builder goes to the matching VM.log overload
        // unchanged.
        AstroLogging.init(new IAstroLogAdapter()
        {

            public void log(Class<?> clazz, int level, String description, Throwable e)
            {
                VM.log(clazz, level, description, e);
            }

            public void log(Class<?> clazz, int level, Throwable e)
            {
                VM.log(clazz, level, e);
            }

            public void log(Class<?> clazz, int level, String description)
            {
                VM.log(clazz, level, description);
            }

            public boolean wouldLog(Class<?> clazz, int level)
            {
                return VM.wouldLog(clazz, level);
            }

        });
    }
    
    /**
     * Static and shared by all runners; it is null until the first determinePaths call and then
     * holds the temporary SQLite files.
     */
    static File deweyTempDir = null;
    /**
     * Root that getDeweyDir resolves each spec-named folder against; it is set in the same locked
     * block as deweyTempDir.
     */
    static File deweyBaseDir = null;
    
    /**
     * Copies each field of RunProperties, in order, into the full constructor.
     */
    public DeweyReportRunner(RunProperties runProperties) throws CMException
    {
        this(runProperties.request, runProperties.renderRow, runProperties.portalItem, runProperties.session,
            runProperties.c8Connection, runProperties.passport, runProperties.inFact,
            runProperties.database, runProperties.drillContext, runProperties.c8Configuration,
            runProperties.tmpStore, runProperties.configuration, runProperties.cookies, runProperties.reportManager, runProperties.prompts,
            runProperties.renderWatcher);
    }

    
	public DeweyReportRunner(ISCRequest request,
						IRenderRow renderRow, C8.PortalItem portalItem,
						SCUserSession session, C8Connection c8Connection,
						String sessionPassport, IInputStreamFactory in_Fact,
						IMobileDatabase database,
						IDrillthroughContext drillContext,
						IC8Configuration c8Config, IPersistenceStore tmpStore, IConfiguration m_configuration,
						Hashtable m_cookies, SCReportManager m_reportManager,
						String m_prompts, RenderWatcher m_renderWatcher)
			throws CMException {
		
		// ReportRunner keeps the shared run state; fields read later here, such as dbWriter,
		// maxPages, cookies, configuration and c8Configuration, are inherited from it.
		super(DeweyReportRunner.class, request, renderRow, portalItem, session, c8Connection, sessionPassport, in_Fact, database, drillContext, c8Config, tmpStore, m_configuration, m_reportManager, m_prompts, false, m_renderWatcher);
		
        // Must be set before the ReportCompiler below is built, since the compiler takes
        // defaultInput as its input type.
        this.defaultInput = "rawXML";
        this.defaultOutput = "res";

        // the database and the template files are stored as resources of the render, and a failed
        // run gets the error pages, through the default output processor and its compiler
        ReportResourceHelper rrHelper = new ReportResourceHelper(dbWriter, c8Config, tmpStore, database, maxPages);
        // The processor must be installed before any run, because reallyRunReport and
        // runReportPage reach it only through getReportOutputProcessor.
        IReportOutputProcessor reportOutputProcessor = ReportOutputProcessorFactory.getInstance().createReportOutputProcessor(null, request, renderRow, portalItem, rrHelper,
            isSeparatePages(), reloadExtraResources, in_Fact, m_configuration, c8Config, tmpStore, database, dbWriter, cookies, false);
        reportOutputProcessor.setReportCompiler(new ReportCompiler(defaultInput, portalItem.defaultName, portalItem.itemType, in_Fact, tmpStore, cookies, dbWriter, null,
            maxImageSize, false, c8Config.getC8DispatcherUrl(), c8Config.getTempDirectory()));
        setReportOutputProcessor(reportOutputProcessor);
    }

    @Override
    public boolean isSeparatePages()
    {
        // A render here is one unit, and the output processor is built with this same value.
        return false;
    }

    @Override
    protected boolean isActiveReport()
    {
        return false;
    }

    /**
     * Builds both directories once. For example, temp directory "/tmp" gives "/tmp/dewpoint", and
     * bin "/opt/x/bin" gives "/opt/x/bin/../templates/mobile/dewpoint".
     */
    private void determinePaths()
    {
        // The class lock makes the null test and both assignments one step for concurrent runs;
        // only deweyTempDir is tested, so deweyBaseDir must be set inside this same block.
        synchronized (getClass())
        {
            if (deweyTempDir == null)
            {
                StringBuilder sb = new StringBuilder(this.c8Configuration.getTempDirectory());

                sb.append(File.separatorChar);
                sb.append(DEWEY_NAME);

                String tempDirPath = sb.toString();

                deweyTempDir = new File(tempDirPath);

                // create temporary dir if necessary
                if (!deweyTempDir.exists())
                {
                    // If the directory cannot be made, File.createTempFile in reallyRunReport
                    // throws an IOException, which reaches the error page as a CMException.
                    deweyTempDir.mkdirs();
                }

                // create dewpoint dir if necessary
                sb.setLength(0);
                sb.append(this.c8Configuration.getBinDirectory()).append(File.separatorChar);
                sb.append("..");
                sb.append(File.separatorChar);
                sb.append("templates");
                sb.append(File.separatorChar);
                sb.append("mobile");
                sb.append(File.separatorChar);
                sb.append(DEWEY_NAME);

                String deweyDirPath = sb.toString();

                deweyBaseDir = new File(deweyDirPath);

                // With no templates installed, this leaves an empty folder, and getDeweyDir then
                // reports the named folder as missing.
                if (!deweyBaseDir.exists())
                {
                    deweyBaseDir.mkdirs();
                }
            }
        }
    }

    @Override
    public void runReport(C8Connection c8Connection, int[] targetUserIDs, String outputFormat) throws CMException
    {
        // A CMException keeps its content locale for the error page; any other exception is logged
        // with the source path and uses a null locale. Both cases use page index 0 and no separate
        // pages.
        try
        {
            reallyRunReport(c8Connection, targetUserIDs, outputFormat);
        }
        catch (CMException ex)
        {
            generateErrorPage(targetUserIDs, 0, ex, false, ex.getContentLocale());
        }
        catch (Exception ex)
        {
            VM.log(CLASS, 3, "failed to compile report - " + this.renderRow.getStringField(RenderRow.RenderField.SOURCEPATH), ex);
            generateErrorPage(targetUserIDs, 0, ex, false, null);
        }
    }

	protected void reallyRunReport(C8Connection c8Connection,
			int[] targetUserIDs, String outputFormat) throws CMException
	{
        // steps:
        // 1. load report-spec
        // 2. use dewpoint connector to load data
        // 3. write data to temp file
        // 4. add the database and the dewpoint files to the render

		determinePaths();

        try
        {
            // Returns the folder name and, as a side effect, stores the spec XML that the next
            // line parses, so this call must come first.
            String deweyPath = loadSpecFromCM(getPortalItem().cmPath);

            ReportSpecHandler reportSpecHandler = new ReportSpecHandler(new CharArrayReader(this.reportSpecXML.toCharArray()));

            // Only these list columns are handed to the database builder.
            List<String> allColumns = reportSpecHandler.getListColumns();

            // Uses the services of the connection passed to this run, not the field that
            // loadSpecFromCM uses.
            DeweyDatabaseBuilder dbBuilder = new DeweyDatabaseBuilder(c8Connection.getCMService(), c8Connection.getReportService());

            // Gets a unique name with prefix "dwy" and suffix ".sqlite" inside the shared temp
            // directory, so concurrent runs do not collide.
            File outputFile = File.createTempFile("dwy", ".sqlite", deweyTempDir);

            dbBuilder.buildDatabase(this.reportSpecXML, outputFile, allColumns);

            // Defaults to true; setting it to false keeps the SQLite file on disk after it has
            // been read.
            boolean deleteSQLiteDBTempFile = this.configuration.getBoolean("Dewpoint.Debug.DeleteSQLiteDBTempFile", true);
            byte[] dbBytes = loadFile(outputFile, deleteSQLiteDBTempFile);

            VM.log(CLASS, 0, "added dewpoint database resource, size=" + dbBytes.length);
            int format = 16;
            int height = 1;
            int width = 1;
            int blobID = 1;
            int objectIndex = 1;
            int pageIndex = -1;
            // The whole database becomes one resource at "dewpoint/database.dpk"; the literal
            // numbers above are passed unchanged as its format, height, width, blob ID, object
            // index and page index.
            this.getReportOutputProcessor().processResource(dbBytes, "dewpoint/database.dpk", null, null, null, format, height, width, blobID, objectIndex, pageIndex);

            // add dewpoint files to render
            File deweyDir = getDeweyDir(deweyPath);
            // Given to addFilesToRender with the key "dew-api.js" and the value "real-dew-api.js".
            HashMap<String,String> fileSubMap = new HashMap<String,String>();
            fileSubMap.put("dew-api.js", "real-dew-api.js");
            // getDeweyDir runs only after the database resource has been processed, so a bad
            // folder name fails the run after that step.
            this.getReportOutputProcessor().addFilesToRender(deweyDir, fileSubMap);

            // Reached only when both resource steps succeed.
            updateDBRenderAfterLastPage(targetUserIDs);
        }
        catch (CMException cmx)
        {
            // Rethrown as is, so runReport still sees its original content locale.
            throw cmx;
        }
        catch (Exception x)
        {
            // Every other failure is wrapped, so runReport's CMException branch handles it, with
            // the locale taken from this wrapper.
            throw new CMException(666, "dewpoint exception", x);
        }
    }

    /**
     * Compares canonical paths, so ".." or links that lead out of the base are rejected. With base
     * "/t/dewpoint", "../x" resolves to "/t/x" and throws, while "sales" gives "/t/dewpoint/sales"
     * and passes if it exists. The separator is appended so that "/t/dewpoint2" is not taken as
     * inside.
     */
    private File getDeweyDir(String deweyPath) throws Exception
    {
        File deweyDir = new File(deweyBaseDir, deweyPath);
        String basePath = deweyBaseDir.getCanonicalPath();
        String dirPath = deweyDir.getCanonicalPath();
        if (!dirPath.equals(basePath) && !dirPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator))
        {
            throw new Exception("dewpoint dir named " + deweyPath + " is not inside the dewpoint template folder.");
        }
        if (!deweyDir.exists())
        {
            throw new Exception("dewpoint dir named " + deweyPath + " does not exist.");
        }

        return deweyDir;
    }

	/**
	 * performReportRun runs the page, then the processor stores its output, limited by maxPages.
	 */
	@Override
	public IRunResponse runReportPage(int pageIndex,
			C8Connection c8Connection, int[] targetUserIDs, String prompts,
			String outputFormat, String buxRootTempFilename, boolean isBuxDashboard) throws CMException {
		
        // run the page and hand its output to the output processor
        IRunResponse runResponse = performReportRun(pageIndex, prompts, buxRootTempFilename, outputFormat);

        getReportOutputProcessor().processReportOutput(pageIndex, runResponse, targetUserIDs, c8Connection, prompts, maxPages, buxRootTempFilename, false);
        
        // clear the bux temp file
        runResponse.setBuxTempFile("");
		// Returned with its temp file name already cleared.
		return runResponse;
	}
	
    /**
     * Fetches the spec through the inherited connection's content service. It stores the spec in
     * reportSpecXML even when it throws later, and returns the static value text of the dewpoint
     * text item as the folder name.
     */
    protected String loadSpecFromCM(String searchPath) throws Exception
    {
        // turns a cmPath > report-spec
        ContentManagerHelper cmhelper = new ContentManagerHelper(c8Connection.getCMService());

        this.reportSpecXML = cmhelper.fetchReportSpec(searchPath);
        
        if (this.reportSpecXML == null)
        {
            throw new Exception("No spec loaded for searchPath: " + searchPath);
        }
        
        SimpleXMLHandler handler = new SimpleXMLHandler(this.reportSpecXML);
        Dom4jUtil util = Dom4jUtil.getInstance();
        // The literal 'dewpoint' here is written out separately, so changing DEWEY_NAME does not
        // change this query.
        Node deweyTextNode = util.getNode("//astro:textItem[@name='dewpoint']", handler.getDocument());

        if (deweyTextNode == null)
        {
            throw new Exception("dewpoint text item not found. in spec for " + searchPath);
        }

        // get static value node
        Node staticValue = null;

        try
        {
            // The path is relative to the text item; a parser error becomes a generic exception,
            // and a null result falls through to the empty-name check.
            staticValue = util.getNode("./astro:dataSource/astro:staticValue", deweyTextNode);
        }
        catch (AstroServerParserException x)
        {

            throw new Exception("no static text node found");
        }

        String deweyFolderName;
        deweyFolderName = staticValue != null ? staticValue.getText() : null;
        // A missing node or empty text both end the run here, before any database is built.
        if (deweyFolderName == null || deweyFolderName.length() == 0)
        {
            throw new Exception("dewpoint folder name not specified or empty");
        }

        return deweyFolderName;
    }

    /**
     * Reads the file through a 32 KB buffer until read returns -1, then closes the stream and
     * ignores close errors. The delete runs only after the stream is closed; if a read throws, the
     * file stays and the exception propagates.
     */
    private byte[] loadFile(File datapackFile, boolean deleteIt) throws IOException
    {
        byte[] buffer = new byte[32 * 1024];

        FileInputStream fis = new FileInputStream(datapackFile);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) > 0)
            {
                baos.write(buffer, 0, bytesRead);
            }
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch (Exception ex)
            {
            }
        }

        // delete the temporary file
        if (deleteIt)
        {
            datapackFile.delete();
        }

        return baos.toByteArray();
    }

	/**
	 * The memo part manager passed in is ignored.
	 */
	@Override
	public void setMemoPartManager(MemoPartManager memoPartManager) {
		// Do nothing
	}
}
