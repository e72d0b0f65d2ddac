/*
 * Runs a report specification through SDKReportRunner against a port type built with
 * java.lang.reflect.Proxy, which logs each method name it is called with and answers with canned
 * replies. The replies lead the runner from runSpecification (working) through wait (complete) and
 * getOutput (complete, with one page) to release. The receiver logs "process" when the output
 * reaches it. The final checks show that the page arrives byte for byte in UTF-8, and that it is
 * handled once, after getOutput and before release.
 */
package com.norbevia.mobile.astro.reportrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportOutput;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSecondaryRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.ReportService_PortType;
import com.norbevia.developer.schemas.bibus._3.RunOptionStringArray;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class SDKReportRunnerTest {

	/**
	 * Builds a reply with the given status, one secondary request with the given name and one
	 * report output detail. That detail holds the page, or no pages when page is null.
	 */
	private static AsynchReply reply(AsynchReplyStatusEnum status, String secondaryRequest, String page) {
		AsynchReply reply = new AsynchReply();
		reply.setStatus(status);
		reply.setPrimaryRequest(new AsynchRequest());
		AsynchSecondaryRequest secondary = new AsynchSecondaryRequest();
		secondary.setName(secondaryRequest);
		reply.setSecondaryRequests(new AsynchSecondaryRequest[] { secondary });
		AsynchDetailReportOutput output = new AsynchDetailReportOutput();
		output.setOutputPages(page == null ? null : new String[] { page });
		reply.setDetails(new AsynchDetail[] { output });
		return reply;
	}

	@Test
	public void specRunsUntilCompleteAndTheDataXmlReachesTheReceiverOnce() throws Exception {
		// The euro sign in the item name makes the byte comparison fail if the output is not
		// carried as UTF-8.
		String data = "<dataset><metadata><item name=\"Umsatz \u20ac\" type=\"xs:decimal\"/></metadata></dataset>";
		List<String> calls = new ArrayList<String>();
		ReportService_PortType service = (ReportService_PortType) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ReportService_PortType.class }, (proxy, method, args) -> {
					String name = method.getName();
					calls.add(name);
					if (name.equals("runSpecification")) {
						assertEquals("<report/>", ((AsynchSpecification) args[0]).getValue().getValue());
						// The third argument is an options array whose first element must be a
						// string-array option with "XML" as its first value.
						assertEquals("XML", ((RunOptionStringArray) ((Object[]) args[2])[0]).getValue()[0]);
						return reply(AsynchReplyStatusEnum.working, "wait", null);
					}
					if (name.equals("wait"))
						return reply(AsynchReplyStatusEnum.complete, "getOutput", null);
					if (name.equals("getOutput"))
						return reply(AsynchReplyStatusEnum.complete, "release", data);
					if (name.equals("release"))
						return null;
					// Any other method fails the run, so the call log holds exactly the calls the
					// runner made.
					throw new UnsupportedOperationException(name);
				});
		ByteArrayOutputStream received = new ByteArrayOutputStream();

		new SDKReportRunner(service).runReportSpec("<report/>", xml -> {
			calls.add("process");
			xml.transferTo(received);
		});

		assertEquals(data, received.toString(StandardCharsets.UTF_8));
		assertEquals(List.of("runSpecification", "wait", "getOutput", "process", "release"), calls);
	}
}
