package com.norbevia.mobile.server.core;

import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.database.IMobileDatabase;

import java.util.Hashtable;

/**
 * A report writer.
 *
 */
public class SCWriter implements ISCWriter 
{

    /** the report runner host */
    private IC8ReportRunner reportRunnerHost;
    
    /** the database */
	private IMobileDatabase m_database;
	/** the current rendering ID */
	private int renderID;
	
	/** the size of the report */
	private int m_reportSize;
	/** the next code offset to allocate */
	private int m_nextCodeAddress;
	/** the next string ID to allocate */
	private int m_nextStringID;
	/** the next blob ID to allocate */
	private int m_nextBlobID;

    /** the C8 gateway url */
	private String c8GatewayUrl;
    
    // blob and temp caches
	private Hashtable m_blobCache = null;
	private Hashtable m_tmpCache = null;
	
	/**
	 * Create a report writer.
	 *
	 * @param database the database
	 * @param reportRunnerHost the report runner host
	 * @param reportID the rendering identifier
	 * @param c8GatewayUrl the C8 gateway url
	 * @throws CMException 
	 */
	public SCWriter(IMobileDatabase database, IC8ReportRunner reportRunnerHost, int reportID, String c8GatewayUrl) throws CMException
	{
		// Remember the database and rendering ID
		m_database = database;
		
        // Remember the report runner host
        this.reportRunnerHost = reportRunnerHost;
        
		this.renderID = reportID;
		this.c8GatewayUrl = c8GatewayUrl;
		
		// Remember the next available blob ID
		int maxID = database.getMaxBlobID(this.renderID);
		// Blob IDs continue after the highest ID stored for this rendering, for example max 7
		// gives 8. A max of 0 is also given for a rendering without blobs, so it continues at 1
		// only when a blob 0 is stored; otherwise the IDs start at 0.
		if (maxID > 0 || (maxID == 0 && database.getResource(this.renderID, 0, -1, -1, -1) != null))
		{                  
			m_nextBlobID = ++maxID;
		}			
		else
		{
			m_nextBlobID = 0;
		}
	}

	/**
	 * Get the size of the report.
	 *
	 * @return the size
	 */
	public int getReportSize()
	{
		return m_reportSize;
	}
	
	public int onWriterOpen() throws CMException
	{
		// Reset the size and the next code address
		m_reportSize = 0;
		// Opening resets code and string counters but not the blob counter, so blob IDs stay
		// unique across reopenings of the same rendering.
		m_nextCodeAddress = 0;
		m_nextStringID = 0;
		
		// Return the current point
		return m_nextCodeAddress;
	}
	public void onWriterClose() throws CMException
	{
	}
	/**
	 * Each instruction counts as 3 size units whatever its opcode or operands. The returned
	 * address is the one after the increment, so the first call returns 1.
	 */
	public int onWriterWriteCode(int opcode, int p1, int p2) throws CMException
	{		
		// Move the next point
		m_nextCodeAddress++;
		
		// Increase the size of the report
		m_reportSize += 3;
		
		// Return the new point
		return m_nextCodeAddress;
	}
	/**
	 * String IDs start at 0 and are returned before the increment. Size grows by 1 plus the string
	 * length; a null literal throws.
	 */
	public int onWriterWriteString(String literal) throws CMException
	{
		// Allocate the string ID
		int ret = m_nextStringID;
		m_nextStringID++;

		// Increase the report size
		m_reportSize += 1;
		m_reportSize += literal.length();
		
		// return the string offset id
		return ret;
	}
	
	public int onWriterWriteBlob(byte[] blob, int format) throws CMException
    {
        return onWriterWriteBlob( blob,null,format,-1,-1,-1,-1);
    }
	
	public int onWriterWriteBlob(byte[] blob, String location, int format, int height, int width, int objectIndex, int page) throws CMException
	{
	    // Remember the blob ID and increment the next available ID
		int thisBlobID = m_nextBlobID;
		
        // Without an explicit location, a resource path is generated from the gateway, rendering,
        // blob ID, format and page.
        if( location==null )
            location = ReportCompiler.generateResourcePath( c8GatewayUrl, renderID, thisBlobID, format, page );
        
		// Hand the blob to the report output processor
		reportRunnerHost.getReportOutputProcessor().processResource( blob, location, null, null, null, format, height, width, thisBlobID, objectIndex,page);
		
		// Move onto the next blob id
		m_nextBlobID++;

		// Increase the size of the report
		m_reportSize += 1;
		// Size counts 1 unit plus the blob's byte length; a null blob throws here, after it has
		// already been handed to the output processor.
		m_reportSize += blob.length;
		
		// Return the blob id
		return thisBlobID;
	}
	
	/**
	 * Static blobs take an ID from the same counter as regular blobs, so IDs never collide. The
	 * size uses the declared blobSize, not real bytes.
	 */
	public int onWriterAddStaticBlob(String hash, int blobSize, int format, String location) {
	    // Remember the blob ID and increment the next available ID
        int thisBlobID = m_nextBlobID;
        
        reportRunnerHost.getReportOutputProcessor().processStaticResource(hash, location, format, thisBlobID);
        
        // Move onto the next blob id
        m_nextBlobID++;
        
     	// Increase the size of the report
        m_reportSize += 1;
        m_reportSize += blobSize;

        // Return the blob id
        return thisBlobID;
	}

    /**
     * Get the number of bytes written.
     */
	public int getSize() {
		return this.getReportSize();
	}

    /**
     * Set the blob ID.
     */
    public void setNextBlobID(int blobID)
    {
        // Overrides the counter seeded from the database; a lower value can produce IDs that are
        // already in use.
        m_nextBlobID = blobID;
    }
	
	public Hashtable getBlobCache() {
        // Created lazily on first use and kept for the life of the writer.
        if(m_blobCache == null) {
            m_blobCache = new Hashtable();
        }
        return m_blobCache;
    }

    public Hashtable getTempCache() {
        if(m_tmpCache == null) {
            m_tmpCache = new Hashtable();
        }
        return m_tmpCache;
    }

    public boolean isShinkImages() {
        //SCWriter's implementation of this function always returns false.
        //Subclasses who wish to shrink images should override this.
        return false;
    }

}
