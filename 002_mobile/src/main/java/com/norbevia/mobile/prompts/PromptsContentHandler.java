/*
 * Builds a Prompts object from SAX events for a prompts description. The root prompts element
 * creates the Prompts and a fresh item vector, and each recognised prompt element then becomes the
 * active sub-handler, which receives every start and end event until that prompt's end tag. The
 * conversationID and hasNextPage texts are stored on the Prompts, and the collected items are set
 * on it when the root closes, after which getPrompts returns the result.
 */
package com.norbevia.mobile.prompts;

import com.norbevia.mobile.common.CMUrlHelper;

import java.util.Enumeration;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An instance of this class parses a prompts description and builds up
 * a Prompts object, delegating each prompt element to its own handler.
 *
 */
public class PromptsContentHandler
	extends BaseHandler {

	public static final String ELEMENT = "prompts";

	private Prompts prompts;
	private final PListBoxHandler listBoxHandler;
	private final PTextBoxHandler textBoxHandler;
	private final PSearchAndSelectHandler ssHandler;
	private final PDateTimeBoxHandler dateTimeBoxHandler;
	private final PDataSourceHandler dataSourceHandler;
	private final PTreeHandler treeHandler;
	private Vector items;
	private DefaultHandler active; // the active handler.
	private int namespaceNameLength = -1; // this is the length before the namespace

	/**
	 * Construct and initialize a new prompts parser.
	 */
	public PromptsContentHandler() {
		// Each sub-handler is built once and receives this handler, and the same instance is
		// reused for every prompt element of its kind.
		ssHandler  = new PSearchAndSelectHandler(this);
		treeHandler = new PTreeHandler(this);
		listBoxHandler  = new PListBoxHandler(this);
		textBoxHandler = new PTextBoxHandler(this);
		dateTimeBoxHandler = new PDateTimeBoxHandler(this);
		dataSourceHandler = new PDataSourceHandler(this);
	}


	/**
	 * items is created only when the prompts root element starts, so this must not be called
	 * before then.
	 */
	void addPromptItem (Prompt item) {
		items.addElement (item);
	}

	private Prompt[] listItems () {
		Prompt[] o = new Prompt[items.size ()];
		Enumeration en = items.elements ();
		int i = 0;
		while (en.hasMoreElements ()) {
			o[i++] = (Prompt) en.nextElement ();
		}
		return o;
	}

	/**
	 * Strip any namespace from an element name.
	 *
	 * @param name
	 *            element name
	 * @return string with the actual name.
	 */
	private String stripNamespace (final String name) {
		// E.g. 'ns:PListBox' records a length of 3 and returns 'PListBox'; the stored length is
		// reused for every later prefixed name rather than recomputed.
		final int i = name.indexOf (':');
		if (i == -1)
			return name;

		if (namespaceNameLength == -1)
			namespaceNameLength = i + 1;

		return name.substring (namespaceNameLength);
	}

	public final void startElement (final String uri,
			final String localName, final String name,
			final Attributes attributes)
	throws SAXException {

		// Sometimes the local name is blank, check and if it is then extract
		// the name from the name

		String local = localName;
		if (local == null || local.length () == 0)
			local = stripNamespace (name);

		// A new root replaces any earlier Prompts and item list. The label is URL-decoded only
		// when both label and storeid are present; otherwise both are passed through as given,
		// possibly null.
		if (local.equals (ELEMENT)) {

			String label = attributes.getValue ("label");
			String storeId = attributes.getValue ("storeid");

			if (label != null && storeId != null) {
				prompts = new Prompts(CMUrlHelper.decodeUrl (attributes.getValue ("label")), attributes.getValue ("storeid"));
			} else {
				prompts = new Prompts(label, storeId);
			}
			prompts.setTid(attributes.getValue ("tid"));
			prompts.setWid(attributes.getValue ("wid"));
			prompts.setBuxStoreIDs(attributes.getValue ("sids"));
			items = new Vector ();
			captureText (false);

		} else if (local.equals ("conversationID")) {
			captureText (true);
		} else if (local.equals ("hasNextPage")) {
			captureText (true);
		} else if (local.equals ("PListBox")) {
			active = listBoxHandler;
		} else if (local.equals ("PTextBox")) {
			active = textBoxHandler;
		} else if (local.equals ("PDateTimeBox")) {
			active = dateTimeBoxHandler;
		} else if (local.equals ("PDataSource")) {
			active = dataSourceHandler;
		} else if (local.equals ("PTreePrompt")) {
			active = treeHandler;
		} else if (local.equals ("PSearchAndSelect")) {
			active = ssHandler;
		}

		// This check runs after the element switch, so the opening tag of a prompt element is
		// itself forwarded to the handler it just selected, and nested elements inside it reach
		// that handler too.
		if (active != null) {
			active.startElement (uri, local, name, attributes);
		}
	}

	public final void endElement (final String uri, final String localName, final String name)
	throws SAXException {

		String local = localName;
		if (local == null || local.length () == 0)
			local = stripNamespace (name);

		// While a prompt handler is active, every end event goes to it and nothing is read at this
		// level; active is cleared only at the end tag of one of the six prompt elements, after
		// that handler has seen it.
		if (active != null) {
			active.endElement (uri, local, name);


			if (local.equals ("PListBox")) {
				active = null;
			} else if (local.equals ("PTextBox")) {
				active = null;
			} else if (local.equals ("PDateTimeBox")) {
				active = null;
			} else if (local.equals ("PDataSource")) {
				active = null;
			} else if (local.equals ("PTreePrompt")) {
				active = null;
			} else if (local.equals ("PSearchAndSelect")) {
				active = null;
			}
			return;
		}

		// These branches rely on the prompts root having opened first, since prompts is null until
		// then.
		if (local.equals ("conversationID")) {
			prompts.setConversationId (getText ());
		} else if (local.equals ("hasNextPage")) {
			prompts.setHasNextPage (getText ());
		} else if (local.equals (ELEMENT)) {
			// Items are copied into the Prompts only here, so a description whose root never
			// closes leaves its prompt list empty.
			prompts.setPromptItems (listItems ());
		}
	}

	public final Prompts getPrompts () {
		return this.prompts;
	}
}
