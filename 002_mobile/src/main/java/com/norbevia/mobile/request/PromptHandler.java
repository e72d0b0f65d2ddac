/*
 * Turns a server reply that asks the user to answer prompts into a follow-up request carrying the
 * answers. canHandle accepts the compressed prompt content type or a successful XML reply naming a
 * prompt description. handle parses the body, inflating it first when it is compressed, lets the
 * prompter collect answers and folds them into a conversation that is kept across calls. The
 * answers go inline as a URL-encoded body argument, or, when the request would exceed the chunk
 * size, they are compressed, Base64-encoded and uploaded in pieces to a temporary server store
 * that the request then names. Every other outcome returns null.
 */
package com.norbevia.mobile.request;

import com.norbevia.mobile.common.CMBase64;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.common.ICMXMLParserFactory;
import com.norbevia.mobile.common.IPromptPrompter;
import com.norbevia.mobile.common.MobileServiceProxy;
import com.norbevia.mobile.jzlib.ZInputStream;
import com.norbevia.mobile.jzlib.ZOutputStream;
import com.norbevia.mobile.prompts.Conversation;
import com.norbevia.mobile.prompts.Prompts;
import com.norbevia.mobile.prompts.PromptsContentHandler;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMOptions;
import com.norbevia.mobile.xml.IXMLParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

public class PromptHandler implements IRecoverableResponseHandler {

	
	private static Class CLASS = PromptHandler.class;
	
	/**
	 * Limit in characters for the whole request before the answers move to a temporary store. On
	 * the "RIM" platform the configured message size applies instead, or RIM_CHUNK_SIZE when that
	 * size is not positive.
	 */
	private final static int CHUNK_SIZE = 1600;
	private final static int RIM_CHUNK_SIZE = 128000;
	private final static String SIGNATURE = "<rds:describePrompts";
	private final static String SIGNATURE2 = "<rds:GetPromptDescriptionResponse";
	
	private final VMOptions options;
	/**
	 * Outlives single handle calls so that later prompt rounds can add to it; it is replaced when
	 * a prompt set carries another conversation id.
	 */
	private Conversation conversation;
	private final PromptsContentHandler promptsContentHandler;
	private final MobileServiceProxy proxy;
	private final IPromptPrompter prompter;
	private final ICMXMLParserFactory xmlPFact;

	public PromptHandler(ICMXMLParserFactory xmlPFact, IPromptPrompter prompter, MobileServiceProxy proxy, VMOptions options) {
		this.xmlPFact = xmlPFact;
		this.prompter = prompter;
		this.proxy = proxy;
		promptsContentHandler = new PromptsContentHandler();
		this.options = options;
	}
	
	public boolean canHandle(IServerResponse response) throws CMException {
		// A compressed body cannot be searched, so HTTP 200 alone decides. This content type must
		// match exactly, while the XML check below ignores case.
		if (response.getContentType().equals(CMUrlConstants.CONTENT_TYPE_MOB_PROMPT_COMPRESSED)) {
			return response.getResponseCode() == 200;
		}
		if (response.getResponseCode() == 200 && 
			response.getContentType().equalsIgnoreCase("text/xml") &&
			response.responseBodyContains("<response status=\"success\">") && (
				response.responseBodyContains(SIGNATURE) ||
				response.responseBodyContains(SIGNATURE2))) {
			return true;
		}
		return false;
	}

	public IServerRequest handle(IServerRequest originalRequest, IServerRequest request, IServerResponse response, ITaskMonitor taskMonitor) throws CMException {
		IXMLParser p = xmlPFact.create();

		try {
			InputStream in;
			if (response.getContentType().equals(CMUrlConstants.CONTENT_TYPE_MOB_PROMPT_COMPRESSED)) {
				// The inflated body is buffered whole so the parser gets a plain stream; reading
				// stops at the first read that returns zero or less.
				ZInputStream zipInput = new ZInputStream(response.getInputStream());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count = -1;
				while ((count = zipInput.read(buffer, 0, buffer.length)) > 0) {
					out.write(buffer, 0, count);
				}
				in = new ByteArrayInputStream(out.toByteArray());
			} else {
				in = response.getInputStream();
			}
			p.parse(in, promptsContentHandler);
			Prompts prompts = promptsContentHandler.getPrompts();
			VM.log(CLASS, 0, "Prompts: " + prompts);
			if (prompts != null && prompts.listPromptItems().length > 0) {
				boolean answered = prompter.prompt(prompts);
				if (answered) {
					// A missing stored conversation or id also starts a new one, which drops the
					// answers from earlier rounds.
					if (conversation != null && 
						conversation.getId() != null &&
						// If the conversation of this prompt is different, create a new conversation
						conversation.getId().equals(prompts.getConversationId())) {
						conversation.add(prompts);
					} else {
						conversation = new Conversation(prompts);
					}
					IServerRequest newRequest = request.copy();

					String answers = conversation.asPromptAnswers();
					VM.log(CLASS, 0,  answers);
					
					int chunkSize = 0;
					if ("RIM" == options.getPlatform()) {
						chunkSize = options.getBBMaxMessageSizeBytes();
						if (chunkSize <= 0) {
							chunkSize = RIM_CHUNK_SIZE;
						}
					} else {
						chunkSize = CHUNK_SIZE;
					}
					// Both branches write the argument, so the new request always states this
					// prompt set's reprompt flag.
					if (prompts.reprompt()) {
						newRequest.setArgument(CMUrlConstants.PARAM_REPROMPT[0], "true");
					} else {
						newRequest.setArgument(CMUrlConstants.PARAM_REPROMPT[0], "false");
					}
					// Length of request + parameter name + 2 + encoded length of answers > chunkSize
					if ( newRequest.getContentLength() + 
						 CMUrlHelper.encodeUrl(answers).length() + 
						 CMUrlConstants.PARAM_CONTENT_BODY[0].length() + 2 > 
						 chunkSize ) {
						
						// Example: a chunk size of 1600, a request length of 900, encoded answers
						// of 700 and a 10-character parameter name give 900+700+10+2 = 1612, so
						// the answers go to the store. The check measures the raw encoded answers,
						// but the pieces hold their compressed Base64 form.
						String chunks[] = chunker(answers, chunkSize);
						
						// -- Create the Temporary Store
						int id = proxy.chunkRequest(taskMonitor, CMUrlHelper.encodeUrl(chunks[0]));
						// -- Populate the Temporary Store
						for (int i = 1; i < chunks.length; i++) {
							// The remaining pieces are appended in order under the id created for
							// the first one.
							proxy.appendChunk(id, taskMonitor, CMUrlHelper.encodeUrl(chunks[i]));
						}
						// -- Append the Temporary Store ID to the request
						newRequest.setArgument(CMUrlConstants.PARAM_TEMP_STOREID[0], "/tmp/" + id);
						// -- Remove the content body from the initial request
						newRequest.removeArgument(CMUrlConstants.PARAM_CONTENT_BODY[0]);
					} else {
						newRequest.setArgument(CMUrlConstants.PARAM_CONTENT_BODY[0], CMUrlHelper.encodeUrl(answers));
						// Drops any store id so the request does not name both forms of the
						// answers.
						newRequest.removeArgument(CMUrlConstants.PARAM_TEMP_STOREID[0]);
					}
					
					if (prompts.getTid() != null) {
						newRequest.setArgument(CMUrlConstants.PARAM_BUX_TEMPID[0], prompts.getTid());
					} 
					if (prompts.getWid() != null) {
						newRequest.setArgument(CMUrlConstants.PARAM_WIDGETID[0], prompts.getWid());
					}
					if (prompts.getBuxStoreIDs() != null) {
						newRequest.setArgument(CMUrlConstants.PARAM_WIDGET_STOREIDS[0], prompts.getBuxStoreIDs());
					}
					return newRequest;
				}
			}
		} catch (IOException ioe) {
			// Read and parse failures are logged and yield null; a CMException from the proxy
			// calls still propagates to the caller.
			VM.log(CLASS, 3, ioe);
		} catch (SAXException saxe) {
			VM.log(CLASS, 3, saxe);
		}
		return null;
	}

	/**
	 * Deflates the UTF-8 answers at level 9, Base64-encodes them and cuts the text into pieces of
	 * at most CHUNK_SIZE characters. For 4000 characters and a size of 1600, chunks is 2 and rem
	 * is 800, giving [0,1600), [1600,3200) and [3200,4000).
	 */
	private static String[] chunker(String answers, int CHUNK_SIZE) throws IOException {
		// Compress the answers.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZOutputStream zout = new ZOutputStream(baos, 9);
		zout.write(answers.getBytes("UTF-8"));
		zout.flush();
		zout.close();
		// Compute the size of the Chunks required
		String sAnswers = CMBase64.encodeBytes(baos.toByteArray(), 8);
		int chunks = sAnswers.length() / CHUNK_SIZE;
		int rem = sAnswers.length() % CHUNK_SIZE;
		String[] result;
		
		// Initialize Chunk Array
		if (rem > 0) {
			result = new String[chunks + 1];
		} else {
			result = new String[chunks];
		}
		// Chunk and store
		int i;
		for (i = 0; i < chunks; i++) {
			result[i] = sAnswers.substring(i * CHUNK_SIZE, i * CHUNK_SIZE + CHUNK_SIZE);
		}
		if (rem > 0) {
			result[i] = sAnswers.substring(i * CHUNK_SIZE, i * CHUNK_SIZE + rem);
		}
		return result;
	}
}
