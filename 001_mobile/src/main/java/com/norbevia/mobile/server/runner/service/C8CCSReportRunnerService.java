/*
 * Adapts a CCS service to the report runner interface by delegating each call to the CCSService,
 * which holds the session state: saved state data, redirect URI and paging. Both runReport
 * variants peek one byte to reject empty output, then put it back. When the raw stream came over
 * HTTP, saveStateData follows its URI to fetch the session state and stores it in the service.
 * nextPage and the state and redirect accessors then work against that stored state, so a run must
 * come first.
 */
package com.norbevia.mobile.server.runner.service;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.c8.IC8ReportRunnerService;
import com.norbevia.mobile.c8.IMultiPartStreamProvider;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.c8.RunResponse;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.server.bus.CCSService;
import com.norbevia.mobile.standardedition.HttpClientInputStream;
import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.httpclient.URIException;

public class C8CCSReportRunnerService implements IC8ReportRunnerService
{
   /**
    * Passed to VM.log as the source class of each log entry.
    */
   private static Class CLASS = C8CCSReportRunnerService.class;
   private final CCSService ccsService;
   private final String promptAnswers;
   private final C8Connection connection;
   private final String dispatcherUrl;
   private IMultiPartStreamProvider multipartProvider;
   private IC8ReportRunner runnerHost = null;

   public void setActiveReportTag(boolean tag)
   {
   }
   
   /*
    * The promptAnswers are URL-encoded before running the report unless they
    * already start with an encoded '<'.
    */
   public C8CCSReportRunnerService(CCSService ccsService, String reportType, String dispatcherUrl, String promptAnswers, C8Connection connection, IPersistenceStore persistenceStore, IDrillthroughContext drillContext)
   {
      this.ccsService = ccsService;
      this.promptAnswers = promptAnswers;
      this.connection = connection;
      this.dispatcherUrl = dispatcherUrl;
      runnerHost = null;
   }

   public void setMultiPartInputStream(IMultiPartStreamProvider in)
   {
      multipartProvider = in;
   }
   public IMultiPartStreamProvider getMultiPartInputStream()
   {
      return multipartProvider;
   }

   public void setRunnerHost(IC8ReportRunner runner)
   {
      runnerHost = runner;
   }

   /**
    * The report is chosen by the "StoreID" entry of reportMeta, and the prompt answers come from
    * the field set at construction rather than from the prompts argument.
    */
   public IRunResponse runReport(Map<String, String> reportMeta, String prompts, int rowLimit, boolean runPrompt) throws CMException
   {
      try
      {
         IRunResponse runResponse = new RunResponse();
         // A pending drill up or down takes precedence, and the store ID and prompt answers are
         // not used at all in that case.
         if (ccsService.isDrillUpDown())
         {
            runResponse = ccsService.runDrillUpDownReport();
         }
         else if (promptAnswers != null && !promptAnswers.startsWith("%3C"))
         {
            // Example: the answers "<p>" do not start with "%3C", so they are sent as "%3Cp%3E";
            // answers already sent in that form, or null answers, take the branch below unchanged.
            runResponse = ccsService.runReport(reportMeta.get("StoreID"), URLEncoder.encode(promptAnswers,"UTF-8"));
         }
         else
         {
            runResponse = ccsService.runReport(reportMeta.get("StoreID"), promptAnswers);
         }
         
         // make sure the response has content, then push the byte read back
         // into the stream of the IRunResponse
         InputStream rawOut = runResponse.getRunOutput();
         // PushbackInputStream keeps a one-byte buffer by default, which is enough to peek at the
         // first byte and restore it.
         PushbackInputStream pin = new PushbackInputStream(rawOut);
         int testInt = pin.read();
         // read returns -1 only at end of stream, so a response with no bytes at all becomes error
         // 2005 here.
         if (testInt < 0)
         {
            throw new CMException(2005, "No content returned from RDS server.");            
         }
         pin.unread(testInt);
         // Consumers must read from pin, because the peeked byte now lives only in its pushback
         // buffer; reading rawOut directly would lose the first byte.
         runResponse.setRunOutput(pin);
         // The test runs on the stream the service returned, before it was wrapped in the
         // pushback stream.
         if (rawOut instanceof HttpClientInputStream)
         {
             // An IOException raised while fetching state reaches the catch below, and the run
             // then fails with 2005 even though output was already read.
             saveStateData(rawOut);
         }
         return runResponse;
      }
      catch (IOException e)
      {
         String msg = e.getMessage();
         // Messages containing RDS-ERR-1020 become error 1112 with no text; any other IOException
         // becomes 2005 and keeps the message and cause.
         if (msg != null && msg.indexOf("RDS-ERR-1020") != -1)
            throw new CMException(1112);
         else
            throw new CMException(2005, msg, e);
      }
   }

   /**
    * Unlike the map-based runReport, this variant sends storeID and prompts exactly as given, with
    * no drill check and no encoding.
    */
   public IRunResponse runReport(String storeID, String prompts) throws CMException
   {
      IRunResponse runResponse = new RunResponse();
      try
      {
         Hashtable<String, Object> outputStreams = new Hashtable<String, Object>();
         runResponse = ccsService.runReport(storeID, prompts);
         
         // make sure the response has content, then push the byte read back
         // into the stream of the IRunResponse
         InputStream rawOut = runResponse.getRunOutput();
         PushbackInputStream pin = new PushbackInputStream(rawOut);
         int testInt = pin.read();
         if (testInt < 0)
         {
            throw new CMException(2005, "No content returned from RDS server.");
         }
         pin.unread(testInt);
         runResponse.setRunOutput(pin);
         if (rawOut instanceof HttpClientInputStream)
         {
            saveStateData(rawOut);
         }
      }
      catch (IOException e)
      {
         String msg = e.getMessage();
         // Same error mapping as the other runReport, but the 2005 case keeps only the message and
         // drops the cause.
         if(msg != null && msg.indexOf("RDS-ERR-1020") != -1)
            throw new CMException(1112);
         else
            throw new CMException(2005, msg);
      }
      // getRedirectURI reads from the service, so this writes the service's current redirect URI
      // back to it, and only when output exists.
      if (runResponse.getRunOutput() != null)
      {
         ccsService.setRedirectURI(getRedirectURI());
      }
      return runResponse;
   }

   public IRunResponse nextPage(Map<String, String> reportMeta, int pageIndex, String prompts, int maxPages) throws CMException
   {
      try
      {
         // Passing null state data lets the service continue from the state it already holds.
         return ccsService.nextPage(dispatcherUrl, null);
      }
      catch (IOException e)
      {
         throw new CMException(2005, e);
      }
   }

   public IRunResponse nextPage(String stateData) throws CMException
   {
      try
      {
         return ccsService.nextPage(dispatcherUrl, stateData);
      }
      catch(IOException e)
      {
         throw new CMException(2005, e);
      }
   }
   
   /**
    * Saves the session state of a CCS response using the ccs service.
    * The input stream is from the response of the first CCS call; its URI
    * is used to fetch the state, which is then stored as saved state data.
    */
   private void saveStateData(InputStream ccsInputStream) throws URIException, CMException, IOException, UnsupportedEncodingException
   {
      // The cast relies on callers checking instanceof HttpClientInputStream before they call this
      // method.
      HttpClientInputStream hc = (HttpClientInputStream)ccsInputStream;
      String uri = hc.getHttpMethod().getURI().getURI();
      // Any URI without the conversationID segment is logged and skipped, which leaves the
      // previous redirect URI and saved state unchanged.
      if(uri.indexOf("/rds/sessionOutput/conversationID/") == -1)
      {
         VM.log(CLASS, 1, "SaveStateData encounters an invalid uri: " + uri);
         return;
      }
      // The redirect URI is recorded before the state request, so it stays updated even if
      // saveState then throws.
      setRedirectURI(uri);
      InputStream in = ccsService.saveState(uri);
      //Output
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int read;
      // Copies the state response in chunks of 8192 bytes until read returns -1, then decodes the
      // whole body as UTF-8.
      while ((read = in.read(buf)) != -1)
      {
         out.write(buf, 0, read);
      }
      out.flush();
      setSavedStateData(new String(out.toByteArray(),"UTF-8"));
      out.close();      
   }
   
   //get the saveStateData from the CCS Service.
   public String getSavedStateData()
   {
      return ccsService.getSavedStateData();
      
   }
   
   public void setSavedStateData(String state)
   {
      ccsService.setSavedStateData(state);
   }
   
   public String getRedirectURI()
   {
      return ccsService.getRedirectURI();
   }
   
   public void setRedirectURI(String uri)
   {
      ccsService.setRedirectURI(uri);
   }
   
   public void releaseReport(String dispatcherUri) throws CMException
   {
      try
      {
         ccsService.releaseReport(dispatcherUri);
      }
      catch(Exception e)
      {
         // Failures are logged at level 3 and swallowed, so no CMException ever escapes from this
         // method.
         VM.log(CLASS, 3, "failed to release report");
      }
   }

   public int getHasNextPage()
   {
      return ccsService.hasNextPage();
   }

   public void pageCleanup()
   {
      ccsService.pageCleanup();
   }
}
