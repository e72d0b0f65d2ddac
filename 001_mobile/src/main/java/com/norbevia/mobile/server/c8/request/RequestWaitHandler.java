/*
 * Answers a wait call for a run started earlier. It looks up the request state recorded under the
 * conversation ID from the conversation context and polls it once a second, while it is running,
 * for up to secondaryWaitTimeout milliseconds. It then reports complete or stillWorking, or
 * rethrows the recorded failure. Finished states are removed from the manager, and the
 * conversation context is rebuilt with the new status before the waitResponse XML is written.
 */
package com.norbevia.mobile.server.c8.request;

import com.norbevia.mobile.c8.request.C8RequestState;
import com.norbevia.mobile.c8.request.ElementWrapper;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.core.SyncStrategyFactory;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class RequestWaitHandler extends C8RequestHandler
{
	/**
	 * Milliseconds to keep polling; 30000 allows up to 30 one-second polls, and the
	 * secondaryWaitThreshold option replaces it.
	 */
	private int secondaryWaitTimeout = 30000;
	private String conversationID;
	private final static int POLLING_INTERVAL = 1000;

	public RequestWaitHandler(C8RequestManager manager)
	{
		super(manager);
	}

	public boolean handle(MessageContext mc, SCUserSession session, ISCRequest request, SyncStrategyFactory syncStrategyFactory) throws CMException
	{
		C8RequestManager manager = getManager();
		C8RequestState state = manager.getRequestState(this.conversationID);
		if (state == null)
		{
			throw new CMException(1169, "failed to find state with conversationID: " + this.conversationID);
		}

		int waitMilis = 0;
		// waitMilis counts sleeps rather than elapsed time, and an interrupted sleep still counts
		// as a full second. With a threshold of 2500 the loop sleeps at 0, 1000 and 2000 and stops
		// at 3000, so it may run up to one interval past the threshold.
		while ((state.isRunning()) && (waitMilis < this.secondaryWaitTimeout))
		{
			try
			{
				Thread.sleep(1000L);
			}
			catch (InterruptedException e)
			{
			}
			waitMilis += 1000;
			// The state is read again on each round so that an update recorded meanwhile ends the
			// loop.
			state = manager.getRequestState(this.conversationID);
		}

		String status = null;

		if (state.isCompleted())
		{
			// Removing finished states means a further wait on the same ID throws the not-found
			// CMException above.
			manager.removeRequest(this.conversationID);
			status = "complete";
		}
		else if (state.isFailed())
		{
			Exception e = state.getException();
			manager.removeRequest(this.conversationID);
			if ((e instanceof CMException))
			{
				throw ((CMException) e);
			}
			throw new CMException(1169, e.toString());
		}
		else if (state.isRunning())
		{
			status = "stillWorking";
		}

		ElementWrapper cc = getConversationContext();
		// status is null only when the state is neither running, completed nor failed, and then
		// the conversation context is left unchanged.
		if (null != status)
		{
			Element element = buildConverstaionContext(this.conversationID, status);
			cc = new ElementWrapper(element);
			setConversationContext(cc);
		}

		try
		{
			// Write failures are ignored and the method still returns true.
			this.outStream.write(generateResponseXML(status).getBytes());
		}
		catch (IOException e)
		{
		}
		return true;
	}

	private String generateResponseXML(String status)
	{
		String template = "<rns1:waitResponse xmlns:rns1=\"http://developer.norbevia.com/schemas/MobileService/1\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><bus:result xsi:type=\"bus:asynchReply\"><bus:status xsi:type=\"bus:asynchReplyStatusEnum\">#STATUS#</bus:status></bus:result></rns1:waitResponse>";

		template = template.replaceAll("#STATUS#", status);
		return template;
	}

	public void parseParameters(Element paramsXML) throws CMException
	{
		ElementWrapper conversationContext = getConversationContext();
		// Unlike the run handler, the ID comes from the id child of the incoming conversation
		// context, and an empty or missing ID fails before any option is read.
		this.conversationID = conversationContext.getChildValueWithName("id");
		if ((this.conversationID == null) || (0 == this.conversationID.length()))
		{
			throw new CMException(1169, "bad conversationID!");
		}

		ElementWrapper params = new ElementWrapper(paramsXML);

		ElementWrapper optionXML = params.getChildWithName("options");
		if ((optionXML != null) && (optionXML.isArray()))
		{
			List options = optionXML.getChildren();
			if (options != null)
			{
				Iterator it = options.iterator();
				while (it.hasNext())
				{
					ElementWrapper item = (ElementWrapper) it.next();
					String name = item.getChildValueWithName("name");
					// Only secondaryWaitThreshold is read and other options are skipped; a later
					// duplicate overrides an earlier one.
					if (!name.equals("secondaryWaitThreshold"))
						continue;
					String value = item.getChildValueWithName("value");
					// Integer.parseInt throws NumberFormatException for a non-numeric value, and
					// it leaves this method unwrapped.
					this.secondaryWaitTimeout = Integer.parseInt(value);
				}
			}
		}
	}
}
