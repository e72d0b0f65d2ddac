/*
 * Runs a report through SOAP report service calls that return an asynchronous reply. runReport
 * builds the run options and sets the routing server group on the header. It turns stored prompt
 * answers into parameter values and issues run, polling with wait until the reply is complete. It
 * then calls getOutput if the server offers it and returns the first MIME attachment as a stream.
 * The path, prompt values, options and last AsynchReply stay in fields so that nextPage and
 * releaseReport continue the same server request, which means runReport must be called first.
 * Remote failures all go through handleRemoteException, which reads CAM error details from the
 * SOAP headers and always throws a CMException.
 */
package com.norbevia.mobile.server.runner.service;

import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportStatus;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseReport;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMException;
import com.norbevia.developer.schemas.bibus._3.CookieVar;
import com.norbevia.developer.schemas.bibus._3.EncodingEnum;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.RoutingInfo;
import com.norbevia.developer.schemas.bibus._3.RunOptionAnyURI;
import com.norbevia.developer.schemas.bibus._3.RunOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.RunOptionEncoding;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.RunOptionStringArray;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.c8.IC8ReportRunnerService;
import com.norbevia.mobile.c8.IMultiPartStreamProvider;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.c8.RunResponse;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.server.bus.PromptValue;
import com.norbevia.mobile.server.bus.RSService;
import com.norbevia.mobile.vm.VM;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.soap.SOAPException;

import org.apache.axis.attachments.AttachmentPart;
import org.dom4j.DocumentException;

public class C8RSVPReportRunnerService implements IC8ReportRunnerService
{
   private static Class CLASS = C8RSVPReportRunnerService.class;
   private RSService rsservice;
   /**
    * Request names that hasSecondaryRequest matches against the secondary requests the server
    * lists in a reply.
    */
   private static String SECONDARY_REQUEST_GET_OUTPUT = "getOutput";
   private static String SECONDARY_REQUEST_NEXT_PAGE = "nextPage";
   private IPersistenceStore tmpStore;
   private String reportOutputType;
   private C8Connection connection;
   private IMultiPartStreamProvider multipartProvider;
   private String cmPath;
   private String storeID;
   private int maxPages;
   private ParameterValue[] promptValues;
   /**
    * initRun fills four slots, or five when the output type is "HTML", and the field is reused
    * across runs. reportOutputType is fixed at construction, so each run fills the same slots
    * again.
    */
   private Option[] runOptions = new Option[5];
   private BiBusHeader bibus;
   private CookieVar[] cookies;
   /**
    * The latest reply from the server; its primary request identifies the server-side run for the
    * wait, getOutput, nextPage and release calls.
    */
   private AsynchReply asynchReply;
   /**
    * Stays 0 until a run completes, then becomes 2 when the last reply offers a nextPage request
    * and 1 when it does not.
    */
   private int hasNextPage = 0;
   private IC8ReportRunner runnerHost = null;

   public C8RSVPReportRunnerService(RSService rs, C8Connection connection, IPersistenceStore persistenceStore, String reportOutputType)
   {
      this.rsservice = rs;
      this.reportOutputType = reportOutputType;
      this.connection = connection;
      this.tmpStore = persistenceStore;
      asynchReply = null;
      runnerHost = null;
  }

   public void setRunnerHost(IC8ReportRunner runner)
   {
      runnerHost = runner;
   }
   
   /**
    * Lets the host abort a wait by throwing CMException; with no host set, nothing is checked.
    */
   private void checkCancel() throws CMException
   {
      if (runnerHost != null)
      {
         runnerHost.checkCancel();
      }
   }

   public void setActiveReportTag(boolean tag)
   {
   }


   public void setMultiPartInputStream(IMultiPartStreamProvider in)
   {
      multipartProvider = in;
   }

   public IMultiPartStreamProvider getMultiPartInputStream()
   {
      return multipartProvider;
   }

   /**
    * maxPages is stored in the field, but nextPage compares against its own argument instead.
    */
   public IRunResponse runReport(Map<String, String> reportMeta, String promptID, int maxPages, boolean runPrompt) throws CMException
   {
      cmPath = reportMeta.get("CMPath");
      storeID = reportMeta.get("StoreID");
      this.maxPages = maxPages;
      IRunResponse runResponse = new RunResponse();
      
      // Options and routing must be ready before the run call below, which passes runOptions and
      // uses the header that initRun updated.
      initRun(cmPath, runOptions);      
      
      try
      {              
         // If fetching or parsing the stored answers fails, the report runs with no parameters;
         // should the server then ask for prompts, checkAsynchDetails turns that into error 1113.
         PromptValue[] pValues = rsservice.getPrompts(rsservice.getPromptAnswers(promptID));
         promptValues = PromptValue.toPValueArray(pValues);
      }
      catch (RemoteException re)
      {
         VM.log(CLASS, 3, "RemoteException caught trying to get prompt values from server.");
         promptValues = new ParameterValue[0];
      }
      catch (DocumentException de)
      {
         VM.log(CLASS, 3, "DocumentException caught trying to parse the prompt answers from server.");
         promptValues = new ParameterValue[0];
      }
      try
      {
         // The session cookies are captured before the calls and put back on the header
         // afterwards, which keeps that cookie array on the report service header for later calls.
         bibus = connection.getBiBusHeader(connection.getReportService());
         cookies = bibus.getHdrSession().getCookieVars();
         asynchReply = connection.getReportService().run(new SearchPathSingleObject(cmPath), promptValues, runOptions);
         // The first reply may still be pending, so waitUntilComplete polls until its status is
         // complete.
         asynchReply = waitUntilComplete(asynchReply, cmPath, promptValues, runOptions);
         if (hasSecondaryRequest(asynchReply, SECONDARY_REQUEST_GET_OUTPUT))
         {
            asynchReply = connection.getReportService().getOutput(asynchReply.getPrimaryRequest(), promptValues, runOptions);
            asynchReply = waitUntilComplete(asynchReply, cmPath, promptValues, runOptions);
         }
         // This check runs before any output is read, so a report that is waiting for prompts
         // fails with 1113 instead of returning a prompt page.
         checkAsynchDetails(cmPath, asynchReply);
         runResponse.setRunOutput(processReportOutput(asynchReply));
         // Example: if the final reply lists "getOutput" and "nextPage", hasNextPage becomes 2; if
         // it lists only "getOutput", it becomes 1.
         hasNextPage = hasSecondaryRequest(asynchReply, SECONDARY_REQUEST_NEXT_PAGE) ? 2 : 1;
         bibus.getHdrSession().setCookieVars(cookies);
         C8Connection.setBiBusHeader(connection.getReportService(), bibus);
      }
      catch (RemoteException ex)
      {
         // handleRemoteException always throws, so the return below is reached only when the run
         // succeeds.
         handleRemoteException(cmPath, ex);
      }
      return runResponse;
   }

   /**
    * Continues the server request held in asynchReply, so runReport must have run first.
    * reportMeta and prompts are not read, and maxPages here is the argument, where -1 means no
    * limit.
    */
   public IRunResponse nextPage(Map<String, String> reportMeta, int pageIndex, String prompts, int maxPages) throws CMException
   {
      IRunResponse runResponse = new RunResponse();
      try
      {
         // If the last reply offers no next page, the response goes back with null output and
         // hasNextPage is set to 1.
         if (hasSecondaryRequest(asynchReply, SECONDARY_REQUEST_NEXT_PAGE))
         {
            asynchReply = connection.getReportService().nextPage(asynchReply.getPrimaryRequest(), promptValues, runOptions);
            asynchReply = waitUntilComplete(asynchReply, cmPath, promptValues, runOptions);
            if (hasSecondaryRequest(asynchReply, SECONDARY_REQUEST_GET_OUTPUT))
            {
               asynchReply = connection.getReportService().getOutput(asynchReply.getPrimaryRequest(), promptValues, runOptions);
               asynchReply = waitUntilComplete(asynchReply, cmPath, promptValues, runOptions);
            }
            checkAsynchDetails(cmPath, asynchReply);
            // The check comes after the server has already produced the page. Example: with
            // maxPages 3 and pageIndex 3, that page is dropped, null is returned, and hasNextPage
            // keeps its earlier value because the update below is skipped.
            if (maxPages != -1 && pageIndex >= maxPages)
            {
               String details = "Report Max pages hit (" + maxPages + "), stopped generating more pages";
               VM.log(CLASS, 0, details);
               return null;
            }
            runResponse.setRunOutput(processReportOutput(asynchReply));
         }
         hasNextPage = hasSecondaryRequest(asynchReply, SECONDARY_REQUEST_NEXT_PAGE) ? 2 : 1;
      }
      catch (RemoteException ex)
      {
         handleRemoteException(cmPath, ex);
      }
      return runResponse;
   }
   
   public IRunResponse runReport(String uri, String prompts) throws CMException
   {
      return null;
   }

   public InputStream runReport(String cmPath, String storeID, String prompts)
           throws CMException
   {
      return null;
   }
   
   public IRunResponse nextPage(String stateData) throws CMException
   {
      return null;
   }
   
   public String getRedirectURI()
   {
      return null;
   }
   
   public String getSavedStateData()
   {
      return null;
   }

   /**
    * Releases the server request of the last reply. Nothing is sent before any run, and any
    * failure is rethrown as 2005.
    */
   public void releaseReport(String dispatcherUri) throws CMException
   {
      try
      {
         if (asynchReply != null)
         {
            connection.getReportService().release(asynchReply.getPrimaryRequest());
         }
      }
      catch (Exception e)
      {
         throw new CMException(2005, e);
      }
   }

   public int getHasNextPage()
   {
      return hasNextPage;
   }

   public void pageCleanup()
   {
      
   }

   /**
    * Writes the run options into options starting at slot 0. Example: "MHT" or "SCHEDHTML" request
    * output format HTML without xslURL; "PDF" requests PDF; only "HTML" adds the fifth option.
    */
   private void initRun(String cmPath, Option[] options) throws CMException
   {	   
      boolean enablePrompts = false;
      int index = 0;
      // The routing server group goes on the header only when the content store query finds one
      // for this path.
      RoutingInfo routing = getRoutingInfo(cmPath);
      if (routing != null)
      {
         BiBusHeader bibus = connection.getBiBusHeader(connection.getReportService());
         bibus.setRouting(routing);
         C8Connection.setBiBusHeader(connection.getReportService(), bibus);
      }

      //don't save output
      RunOptionBoolean optionBoolean = new RunOptionBoolean();
      optionBoolean.setName(RunOptionEnum.saveOutput);
      optionBoolean.setValue(false);
      options[index++] = optionBoolean;
      //set output format
      RunOptionStringArray optionStringArray = new RunOptionStringArray();
      optionStringArray.setName(RunOptionEnum.outputFormat);
      // The formats "MHT" and "SCHEDHTML" map to HTML. The xslURL check below compares by
      // reference, so only the literal "HTML" gets the xslURL option.
      optionStringArray.setValue(new String[] { !"MHT".equals(reportOutputType) && !"SCHEDHTML".equals(reportOutputType) ? reportOutputType : "HTML"});
      options[index++] = optionStringArray;
      //set prompt
      enablePrompts = false;
      optionBoolean = new RunOptionBoolean();
      optionBoolean.setName(RunOptionEnum.prompt);
      // With prompting off, the server is not asked to return a prompt page; a report still in the
      // prompting state is caught afterwards by checkAsynchDetails.
      optionBoolean.setValue(enablePrompts);
      options[index++] = optionBoolean;
      //set encoding
      RunOptionEncoding optionEncoding = new RunOptionEncoding();
      optionEncoding.setName(RunOptionEnum.attachmentEncoding);
      // MIME encoding makes the output arrive as SOAP attachments, which is what
      // processReportOutput reads.
      optionEncoding.setValue(EncodingEnum.MIME);
      options[index++] = optionEncoding;
      //set override style
      if (reportOutputType == "HTML")
      {
         RunOptionAnyURI optionAnyURI = new RunOptionAnyURI();
         optionAnyURI.setName(RunOptionEnum.xslURL);
         optionAnyURI.setValue("V5html.xsl");
         options[index++] = optionAnyURI;
      }
   }


   /**
    * Polls with wait until the reply is complete, checking for cancellation before each poll. A
    * reply that is already complete is returned without any call, and a RemoteException ends in
    * handleRemoteException, which throws.
    */
   private AsynchReply waitUntilComplete(AsynchReply asynchReply, String cmPath, ParameterValue[] promptValues, Option[] options) throws CMException
   {
      try
      {
         while (asynchReply.getStatus() != AsynchReplyStatusEnum.complete)
         {
            try
            {
               checkCancel();
               asynchReply = connection.getReportService().wait(asynchReply.getPrimaryRequest(), promptValues, options);
            }
            catch (CMException ex)
            {
               // Only cancel codes 1172 and 1176 cancel the server request; any CMException ends
               // the wait.
               int errCode = ex.getErrorCode();
               if (errCode == 1172 || errCode == 1176)
               {
                  connection.getReportService().cancel(asynchReply.getPrimaryRequest());
               }
               throw ex;
            }
         }
      }
      catch (RemoteException ex)
      {
         handleRemoteException(cmPath, ex);
      }
      return asynchReply;
   }

   /**
    * Scans the secondary requests of the reply for an exact, case-sensitive name match; compareTo
    * returns 0 only when the two strings are equal.
    */
   private boolean hasSecondaryRequest(AsynchReply asynchReply, String requestName)
   {
      for (int i = 0; i < asynchReply.getSecondaryRequests().length; i++)
      {
         if (asynchReply.getSecondaryRequests()[i].getName().compareTo(requestName) == 0)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Reads the attachments of the last SOAP response on the report service. It returns null when
    * there are none, when the first is not an AttachmentPart, or when its data handler or stream
    * fails, which is logged at level 2.
    */
   private InputStream processReportOutput(AsynchReply asynchReply) throws CMException
   {
      InputStream pageInputStream = null;
      VM.log(CLASS, 1, "processing page...");
      //only the first attachment is used
      Object[] attachments;
      attachments = connection.getAttachments(connection.getReportService()); 

      if (attachments == null)
      {
         return null;
      }
      else if ((attachments.length != 0) && (attachments[0] instanceof AttachmentPart))
      {
         AttachmentPart attachmentPart = (AttachmentPart)attachments[0];
         try
         {
            DataHandler dataHandler = attachmentPart.getDataHandler();
            String tempFile = null;
            pageInputStream = dataHandler.getInputStream();
            return pageInputStream;
         }
         catch (SOAPException ex)
         {
            VM.log(CLASS, 2, "failed to get attachment's data handler", ex);
            return null;
         }
         catch (IOException ex)
         {
            VM.log(CLASS, 2, "failed to read attachment's input stream", ex);
            return null;
         }
      }
      else
      {
         return null;
      }
   }

   /**
    * Only report status details are examined, and any other kind of detail is ignored; a prompting
    * status throws 1113 with the path in the message.
    */
   private void checkAsynchDetails(String cmPath, AsynchReply asynchReply) throws CMException
   {
      AsynchDetail[] details = asynchReply.getDetails();
      for (int i = 0; i < details.length; i++)
      {
         if (details[i] instanceof AsynchDetailReportStatus)
         {
            AsynchDetailReportStatus status = (AsynchDetailReportStatus)details[i];
            if (status.getStatus() == AsynchDetailReportStatusEnum.prompting)
            {
               String message = "prompts not supported for this report: " + cmPath;
               throw new CMException(1113, message);
            }
         }
      }
   }

   /**
    * The report service header is searched first and the content manager header second. A CAM
    * exception found in either becomes 1112 with its error code string; otherwise the result is
    * 1111 with the path and the exception text.
    */
   private void handleRemoteException(String cmPath, RemoteException ex) throws CMException
   {
      CAMException camEx = null;
      String message = "the report '" + cmPath + "' failed to run: " + ex.toString();
      VM.log(CLASS, 3, message);
      //try getting error details from soap header:
      BiBusHeader h = connection.getBiBusHeader(connection.getReportService());
      if (h != null)
      {
         CAM c = h.getCAM();
         if (c != null)
         {
            camEx = c.getException();
         }
      }
      if (camEx == null)
      {
         h = connection.getBiBusHeader(connection.getCMService());
         if (h != null)
         {
            CAM c = h.getCAM();
            if (c != null)
            {
               camEx = c.getException();
            }
         }
      }
      if (camEx != null)
      {
         message = "CAM exception: " + camEx.getErrorCodeString();
         VM.log(CLASS, 3, message);
         throw new CMException(1112, message);
      }
      else
      {
         throw new CMException(1111, message);
      }
   }

   /**
    * Queries the content store for the routingServerGroup property and examines only the first
    * result. It returns null when there is no result, when that result is not a BaseReport, or
    * when the group value is null.
    */
   private RoutingInfo getRoutingInfo(String cmPath) throws CMException
   {
      RoutingInfo routingInfo = null;
      try
      {
         BaseClass[] results = connection.getCMService().query(new SearchPathMultipleObject(cmPath), 
                                                               new PropEnum[] { PropEnum.routingServerGroup },
                                                               new Sort[0],
                                                               new QueryOptions());

         if (results != null && results.length > 0)
         {  
            if (results[0] instanceof BaseReport)
            {
               String srvGrpName =((BaseReport)results[0]).getRoutingServerGroup().getValue();
               if (srvGrpName != null)
               {
                  routingInfo = new RoutingInfo();
                  routingInfo.setRoutingServerGroup(srvGrpName);
               }
            }
         }
         else
         {
            // Only an empty or null query result is logged; a first result that is not a report
            // returns null without logging.
            String details = "RoutingServerGroup attribute not found";
            VM.log(CLASS, 3, details);
         }
      }  
      catch (RemoteException e) 
      {
         handleRemoteException(cmPath, e);
      }
      return routingInfo;       
   }
}
