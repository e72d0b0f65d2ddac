/*
 * Runs a report specification asynchronously through the report service and hands the first page
 * of its XML output to a receiver as a UTF-8 byte stream. runReportSpec starts the run with XML
 * output and prompting off, then calls wait until the reply is complete. If the finished reply
 * offers a getOutput secondary request, it fetches the output on the same primary request and
 * waits again. The finally block releases the conversation unless the last reply is
 * conversationComplete. Every service call of one run gets the same empty parameter array and
 * options.
 */
package com.norbevia.mobile.astro.reportrunner;

import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportOutput;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ReportService_PortType;
import com.norbevia.developer.schemas.bibus._3.RunOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.RunOptionStringArray;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.mobile.c8.factory.NorbeviaServiceFactory;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs a report specification through the report service and hands the data-set XML output
 * (metadata items, then data rows) to an IXMLReportOutputReceiver.
 */
public class SDKReportRunner {
	private static final Class<SDKReportRunner> CLASS = SDKReportRunner.class;

	/**
	 * Report service output format of the data-set XML.
	 */
	public static final String OUTPUT_FORMAT_XML = "XML";
	/**
	 * Name looked for among the secondary requests of the finished reply.
	 */
	private static final String SECONDARY_REQUEST_GET_OUTPUT = "getOutput";

	/**
	 * Set once by a constructor and shared by every run on this instance.
	 */
	private final ReportService_PortType reportService;

	/**
	 * Connects to the report service of the dispatcher at the URL, without logging on.
	 */
	public SDKReportRunner(String dispatcherUrl) throws Exception {
		// new URL throws MalformedURLException for a malformed dispatcher URL before any service
		// is created.
		this(NorbeviaServiceFactory.getInstance().createReportService(new URL(dispatcherUrl)));
	}

	/**
	 * Uses a report service that is already connected and logged on.
	 */
	public SDKReportRunner(ReportService_PortType reportService) {
		this.reportService = reportService;
	}

	/**
	 * Runs the specification without prompting, waits for it, passes the first output page to the
	 * receiver once and releases the conversation.
	 */
	public void runReportSpec(String reportSpecXml, IXMLReportOutputReceiver receiver) throws Exception {
		AsynchSpecification specification = new AsynchSpecification();
		specification.setValue(new Specification(reportSpecXml));
		ParameterValue[] parameters = new ParameterValue[0];
		Option[] options = createRunOptions();

		AsynchReply reply = reportService.runSpecification(specification, parameters, options);
		// The try opens only after runSpecification returns, so a failed start leaves nothing to
		// release; from here on, reply holds the latest reply received, which is what the finally
		// block checks.
		try {
			reply = waitUntilComplete(reply, parameters, options);
			// The output may be offered as a separate getOutput request, and that reply can itself
			// still be running, hence the second wait.
			if (hasSecondaryRequest(reply, SECONDARY_REQUEST_GET_OUTPUT)) {
				reply = reportService.getOutput(reply.getPrimaryRequest(), parameters, options);
				reply = waitUntilComplete(reply, parameters, options);
			}
			// Throws CMException when no page exists; the finally block still releases the
			// conversation.
			String outputPage = getFirstOutputPage(reply);
			VM.log(CLASS, 0, "report specification ran, output size=" + outputPage.length());
			// The page is encoded as UTF-8, so the receiver must read these bytes as UTF-8.
			receiver.process(new ByteArrayInputStream(outputPage.getBytes(StandardCharsets.UTF_8)));
		} finally {
			// A complete conversation has nothing left to release.
			if (reply.getStatus() != AsynchReplyStatusEnum.conversationComplete) {
				reportService.release(reply.getPrimaryRequest());
			}
		}
	}

	/**
	 * Two options: outputFormat set to the single value XML, and prompt set to false.
	 */
	private static Option[] createRunOptions() {
		RunOptionStringArray outputFormat = new RunOptionStringArray();
		outputFormat.setName(RunOptionEnum.outputFormat);
		outputFormat.setValue(new String[] { OUTPUT_FORMAT_XML });
		RunOptionBoolean prompt = new RunOptionBoolean();
		prompt.setName(RunOptionEnum.prompt);
		prompt.setValue(false);
		return new Option[] { outputFormat, prompt };
	}

	/**
	 * The loop ends only on complete or conversationComplete, or when a wait call throws; it
	 * counts neither calls nor time.
	 */
	private AsynchReply waitUntilComplete(AsynchReply reply, ParameterValue[] parameters, Option[] options) throws Exception {
		while (reply.getStatus() != AsynchReplyStatusEnum.complete
				&& reply.getStatus() != AsynchReplyStatusEnum.conversationComplete) {
			reply = reportService.wait(reply.getPrimaryRequest(), parameters, options);
		}
		return reply;
	}

	/**
	 * A null secondary request array gives false; names are matched exactly and case-sensitively.
	 */
	private static boolean hasSecondaryRequest(AsynchReply reply, String requestName) {
		if (reply.getSecondaryRequests() != null) {
			for (int i = 0; i < reply.getSecondaryRequests().length; i++) {
				if (requestName.equals(reply.getSecondaryRequests()[i].getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Details are scanned in order, and the first AsynchDetailReportOutput with at least one page
	 * wins; any later pages are ignored.
	 */
	private static String getFirstOutputPage(AsynchReply reply) throws CMException {
		AsynchDetail[] details = reply.getDetails();
		for (int i = 0; details != null && i < details.length; i++) {
			if (details[i] instanceof AsynchDetailReportOutput) {
				String[] pages = ((AsynchDetailReportOutput) details[i]).getOutputPages();
				if (pages != null && pages.length > 0) {
					return pages[0];
				}
			}
		}
		throw new CMException(1000, "the report specification produced no output");
	}
}
