/*
 * Handles a run call: parseParameters reads the object path, the option list and the nested memo
 * parts from the request parameters into fields. handle then registers a request state under the
 * conversation ID, runs a C8RunRequestTask in the calling thread, reads the resulting state back
 * and writes a runResponse carrying its status. The task calls back into this handler for memo
 * parts, recipients, content location, burst value, locales and execution ID, so parseParameters
 * must run before handle. processContext parses the context option, an XML string, for the burst
 * ID and locale list.
 */
package com.norbevia.mobile.server.c8.request;

import com.norbevia.mobile.c8.C8AttachmentsParser;
import com.norbevia.mobile.c8.C8AttachmentsParserImpl;
import com.norbevia.mobile.c8.MemoPartComposite;
import com.norbevia.mobile.c8.event.C8EventManager;
import com.norbevia.mobile.c8.request.C8RequestState;
import com.norbevia.mobile.c8.request.ElementWrapper;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.server.c8.MobContext;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.core.SyncStrategyFactory;
import com.norbevia.mobile.server.handler.HandlerFactory;
import com.norbevia.mobile.server.handler.HandlerFactoryImpl;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class RequestRunHandler extends C8RequestHandler
{
	private final Object runRequestLock = new Object();

	private String conversationID;
	private ElementWrapper optionXML;
	private List<String> mobileRecipients;
	/**
	 * Options by name: a non-empty scalar value is stored as a String, and a list with at least
	 * one non-empty entry as an ArrayList of strings; empty values and memoPart options are not
	 * stored.
	 */
	private HashMap runOptions;
	private List<MemoPartComposite> memoParts;
	/**
	 * The size of this list decides which ID is derived: one entry gives the event ID, two entries
	 * give the execution ID.
	 */
	private List runContext;
	private String contentLocation;
	private String burstValue;
	private List<String> localeList;

	public RequestRunHandler(C8RequestManager manager)
	{
		super(manager);
		this.runOptions = new HashMap();
		// These defaults let the getters return empty lists before any parameters are parsed;
		// localeList stays null until a context with locales is read.
		this.mobileRecipients = new ArrayList<String>();
		this.memoParts = new ArrayList<MemoPartComposite>();
		this.runContext = new ArrayList();
		this.contentLocation = null;
		this.burstValue = null;
	}

	public void parseParameters(Element paramsXML) throws CMException
	{
		// The ID comes from the inherited request context; a null or empty ID rejects the whole
		// request with code 1169.
		this.conversationID = getRequestContext();
		if ((this.conversationID == null) || (0 == this.conversationID.length()))
			throw new CMException(1169, "bad conversationID!");

		ElementWrapper params = new ElementWrapper(paramsXML);
		ElementWrapper ew_objPath = params.getChildWithName("objectPath");

		this.contentLocation = ew_objPath.getText();

		this.optionXML = params.getChildWithName("options");
		if ((this.optionXML != null) && (this.optionXML.isArray()))
		{
			List options = this.optionXML.getChildren();
			if (options != null)
			{
				Iterator it = options.iterator();
				while (it.hasNext())
				{
					ElementWrapper item = (ElementWrapper) it.next();
					String name = item.getChildValueWithName("name");
					String value = null;
					ArrayList arrayValue = null;

					ElementWrapper valueElement = item.getChildWithName("value");
					// memoPart options go only to parseMemoPart, so value and arrayValue stay null
					// and nothing is put in runOptions for them.
					if (name.equals("memoPart"))
					{
						parseMemoPart(valueElement);
					}
					else if (valueElement.isArray())
					{
						arrayValue = new ArrayList();
						List items = valueElement.getChildren();
						for (Iterator it2 = items.iterator(); it2.hasNext();)
						{
							ElementWrapper element = (ElementWrapper) it2.next();
							String itemValue = element.getText();
							// Blank entries are dropped: for entries "a", "", "b" the stored list
							// is [a, b].
							if ((itemValue != null) && (0 != itemValue.length()))
								arrayValue.add(itemValue);
						}
					}
					else
					{
						value = item.getChildValueWithName("value");
					}
					if ((value != null) && (0 != value.length()))
					{
						this.runOptions.put(name, value);
					}
					else if ((arrayValue != null) && (0 != arrayValue.size()))
					{
						this.runOptions.put(name, arrayValue);
					}
				}
			}
		}

		// The casts here and below expect the to and runContext options to have arrived as arrays;
		// without a to option the recipients stay as the empty list from the constructor.
		List to = (List) this.runOptions.get("to");
		if (to != null)
		{
			this.mobileRecipients = to;
		}

		this.runContext = ((List) this.runOptions.get("runContext"));
		if (this.runContext == null)
		{
			// An absent runContext becomes an empty list, so getEventID and getExecutionId do not
			// see null after parsing.
			this.runContext = new ArrayList();
		}

		String contextString = (String) this.runOptions.get("http://developer.norbevia.com/ceba/constants/mobileGenericOptionEnum#context");

		// A missing context option yields null and leaves burstValue and localeList unchanged.
		MobContext mobContext = processContext(contextString);
		if (mobContext != null)
		{
			this.burstValue = mobContext.burstValue;
			this.localeList = mobContext.localeList;
		}
	}

	public static MobContext processContext(String contextString) throws CMException
	{
		try
		{
			// Returns null for a null string. Otherwise burstValue holds the burstID text and
			// localeList each locale child's text in order, and either is left unset when its
			// element is missing.
			MobContext mobContext = new MobContext();
			if (contextString == null)
			{
				return null;
			}

			// the context comes from the request, so external entities are not resolved
			SAXReader contextReader = new SAXReader();
			// A SAXException from setting these features and a DocumentException from reading are
			// both reported as CMException 1169 carrying the cause's text.
			contextReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			contextReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			contextReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Element context = contextReader.read(new StringReader(contextString)).getRootElement();

			if (context == null)
			{
				return null;
			}

			Element burstId = context.element("burstID");

			if (burstId != null)
			{
				mobContext.burstValue = burstId.getText();
			}

			Element locales = context.element("locales");
			if (locales != null)
			{
				mobContext.localeList = new ArrayList<String>();
				List l = locales.elements("locale");
				for (int i = 0; i < l.size(); i++)
				{
					Element locale = (Element) l.get(i);
					mobContext.localeList.add(locale.getText());
				}
			}
			return mobContext;
		}
		catch (DocumentException e)
		{
			throw new CMException(1169, e.toString());
		}
		catch (SAXException e)
		{
			throw new CMException(1169, e.toString());
		}
	}

	private MemoPartComposite populateMemoPartComposite(ElementWrapper item)
	{
		// Copies the name, contentID and dataType child values, plus the unqualified href
		// attribute of the data child as the attachment ID; a part without a data child keeps no
		// attachment ID.
		MemoPartComposite memoPart = new MemoPartComposite();

		memoPart.setName(item.getChildValueWithName("name"));
		memoPart.setLocaleOrCID(item.getChildValueWithName("contentID"));
		memoPart.setDataType(item.getChildValueWithName("dataType"));

		QName href = new QName("href");
		ElementWrapper dataHrefEl = item.getChildWithName("data");
		if (dataHrefEl != null)
		{
			String id = dataHrefEl.getAttributeValue(href);
			memoPart.setAttachementID(id);
		}
		return memoPart;
	}

	public String getContentLocation()
	{
		return this.contentLocation;
	}

	private void parseMemoPart(ElementWrapper item)
	{
		Namespace xsiNS = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		QName typeAttr = new QName("type", xsiNS);
		// Flattens a memo part tree depth-first into memoParts. A MIME attachment adds one entry;
		// any other type is read as a composite whose parts children are recursed into when they
		// are bus:memoPartComposite and added directly otherwise. For composite C holding
		// attachment A and composite D with B, the list gains A, then B.
		String type = item.getAttributeValue(typeAttr);

		if (type.equals("bus:memoPartMIMEAttachment"))
		{
			MemoPartComposite memoPart = populateMemoPartComposite(item);
			this.memoParts.add(memoPart);
		}
		else
		{
			ElementWrapper parts = item.getChildWithName("parts");
			if (parts.isArray())
			{
				List items = parts.getChildren();
				for (Iterator it2 = items.iterator(); it2.hasNext();)
				{
					ElementWrapper memoPartElement = (ElementWrapper) it2.next();

					String itemType = memoPartElement.getAttributeValue(typeAttr);
					if (itemType.equals("bus:memoPartComposite"))
					{
						parseMemoPart(memoPartElement);
					}
					else
					{
						MemoPartComposite memoPart = populateMemoPartComposite(memoPartElement);
						this.memoParts.add(memoPart);
					}
				}
			}
		}
	}

	private String generateResponseXML(String status)
	{
		String template = "<rns1:runResponse xmlns:rns1=\"http://developer.norbevia.com/schemas/mobileService/1\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><bus:result xsi:type=\"bus:asynchReply\"><bus:status xsi:type=\"bus:asynchReplyStatusEnum\">#STATUS#</bus:status></bus:result></rns1:runResponse>";

		template = template.replaceAll("#STATUS#", status);
		return template;
	}

	public Element buildElement(String status) throws CMException
	{
		String template = "<rns1:runResponse xmlns:rns1=\"http://developer.norbevia.com/schemas/mobileService/1\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><bus:result xsi:type=\"bus:asynchReply\"><bus:status xsi:type=\"bus:asynchReplyStatusEnum\">#STATUS#</bus:status></bus:result></rns1:runResponse>";

		template = template.replaceAll("#STATUS#", status);
		try
		{
			// This is the same XML as generateResponseXML, encoded as UTF-8 and parsed into a
			// dom4j element; a parse failure becomes CMException 1169.
			ByteArrayInputStream in = new ByteArrayInputStream(template.getBytes("UTF-8"));
			SAXReader reader = new SAXReader();
			Document doc = reader.read(in);
			Element root = doc.getRootElement();
			return root;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new CMException(1169, e.toString());
		}
		catch (DocumentException e)
		{
			throw new CMException(1169, e.toString());
		}
	}

	private void setEventStatusToInProgress()
	{
		C8RequestManager manager = getManager();
		// The state is registered before the task runs so that updateEventStatus finds an entry
		// for this conversation ID afterwards. The event ID is an empty string unless runContext
		// has exactly one entry.
		manager.addRequest(this.conversationID, new C8RequestState(0));
		String eventID = getEventID();
		C8EventManager c8EventManager = getManager().getC8EventManager();
		c8EventManager.updateEventStatus(eventID, 0);
	}

	private String updateEventStatus() throws CMException
	{
		C8RequestManager manager = getManager();
		C8RequestState state = manager.getRequestState(this.conversationID);

		String status = null;
		if (state == null)
		{
			throw new CMException(1169, "failed to find state with conversationID: " + this.conversationID);
		}

		// Completed and failed states are removed here, so a later lookup of this conversation ID
		// finds nothing. A running state stays and reports working, and any other state gives
		// null.
		if (state.isCompleted())
		{
			manager.removeRequest(this.conversationID);
			status = "complete";
		}
		else if (state.isFailed())
		{
			Exception e = state.getException();
			manager.removeRequest(this.conversationID);
			if ((e instanceof CMException))
			{
				// A recorded CMException is rethrown unchanged; any other exception is wrapped
				// with code 1169 and its toString text.
				throw ((CMException) e);
			}
			throw new CMException(1169, e.toString());
		}
		else if (state.isRunning())
		{
			status = "working";
		}
		return status;
	}

	public boolean handle(MessageContext mc, SCUserSession session, ISCRequest request, SyncStrategyFactory syncStrategyFactory) throws CMException
	{
		setEventStatusToInProgress();

		C8AttachmentsParser attachmentsParser = new C8AttachmentsParserImpl();
		HandlerFactory handlerFactory = new HandlerFactoryImpl();

		C8RunRequestTask task = new C8RunRequestTask(this.conversationID, this, mc, session, request, syncStrategyFactory, attachmentsParser, handlerFactory);
		// run is called directly, so the work and its state update finish on this thread before
		// the status is read below; a failed state surfaces as a CMException before any response
		// is written.
		task.run();

		String status = updateEventStatus();

		ElementWrapper cc = getConversationContext();
		// A null status leaves the existing conversation context in place.
		if (null != status)
		{
			Element element = buildConverstaionContext(this.conversationID, status);
			cc = new ElementWrapper(element);
			setConversationContext(cc);
		}

		try
		{
			// An IOException on write is ignored, and the method returns true either way.
			this.outStream.write(generateResponseXML(status).getBytes());
		}
		catch (IOException e)
		{
		}
		return true;
	}

	public List<String> getMobileRecipients()
	{
		return this.mobileRecipients;
	}

	public List<MemoPartComposite> getMemoParts()
	{
		return this.memoParts;
	}

	public String getEventID()
	{
		// Returns the single runContext entry as the event ID, or an empty string for any other
		// size, including zero.
		if (this.runContext.size() != 1)
			return "";
		return (String) this.runContext.get(0);
	}

	public String getBurstValue()
	{
		return this.burstValue;
	}

	public String getExecutionId()
	{
		if (this.runContext.size() != 2)
			return null;
		// Joins the two entries with no separator: ["a1", "b2"] gives "a1b2"; any other size gives
		// null.
		return (String) this.runContext.get(0) + (String) this.runContext.get(1);
	}

	public List<String> getLocaleList()
	{
		return this.localeList;
	}
}
