package com.norbevia.mobile.prompts;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.xml.IXMLParser;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Prompts  {

	public interface IValuableFactory {
		IValuable create(final Prompt item);
	}

	/**
	 * This provides an expected interface/value object for an individual
	 * prompt in a prompt panel.
	 *
	 */
	public interface IValuable {
		/**
		 * Return the contained value in a type more or less appropriate for the prompt.
		 *
		 * @return maybe null. Type depends on underlying prompt.
		 */
		Object value();
		void setViewed();
		boolean isViewed();
		void reportProblem(final String problem);
	}


	/**
	 * Marks an explicit null assignment, which the Hashtable cannot store. This keeps it distinct
	 * from a prompt that was never given a value.
	 */
	private static final Object NIL = new Object();


	private final static Class CLASS = Prompts.class;
	private String id; // Conversation id
	private boolean hasNextPage;
	private Vector pitems = new Vector();
	private final Hashtable values = new Hashtable();
	private final String label;
	private final String  storeId;
	private String tid;
	private String wid;
	private String buxStoreIDs;

	public String getTid() {
		return tid;
	}
	public void setTid(String tid) {
		this.tid = tid;
	}
	public String getWid() {
		return wid;
	}
	public void setWid(String wid) {
		this.wid = wid;
	}
    
	public Prompts (final String label, final String storeId) {
		this.label = label;
		this.storeId = storeId;
	}

	public final String getStoreId () {
		return storeId;
	}

	public final String getLabel () {
		return label;
	}

	final void setConversationId (String id) {
		this.id = id;
	}

	public final String getConversationId () {
		return id;
	}


	final void setHasNextPage(String id) {
		// Only the exact string "true" sets the flag. Null or any other text clears it.
		hasNextPage = id != null && id.equals("true");
	}

	public final boolean hasNextPage () {
		return this.hasNextPage;
	}
	/**
	 * This method responds saying whether or not the user is required to enter
	 * any more info into a form.
	 *
	 * It means:
	 *   an automatically submitted prompt exists and a required prompt has no value, or
	 *   a list prompt has no values
	 *
	 * @return should or should not re-ask the questions
	 */
	public boolean reprompt() {
		// A required prompt with a missing or blank value forces a reprompt only when at least one
		// prompt auto-submits.
		Prompt[] items = listPromptItems();
		boolean autosubmit = false;
		for (int i = 0; i < items.length; i++) {
			if (items[i].isAuto()) {
				autosubmit = true;
				break;
			}
		}
		if (autosubmit) {
			for (int i = 0; i < items.length; i++) {
				Prompt p = items[i];
				Object value = values.get(p.getName());
				// The NIL marker stands for an explicit null assignment, so it counts as missing here.
				if (p.isRequired() && (value == null || value == NIL || (value != null && value instanceof String && ((String)value).trim().length() == 0))) {
					return true;
				}
			}
		}

		for (int i = 0; i < pitems.size(); i++) {
			Prompt p = (Prompt) pitems.elementAt(i);
			// A list prompt with no list values always forces a reprompt, whatever the autosubmit
			// setting.
			if (p.type() == Prompt.LIST) {
				PListBox plb = (PListBox) p;
				String[] v = plb.listValues();

				if (v.length == 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Indicates the user selected a value from a choice, or set it in a form.
	 * <p>
	 * A NULL value is allowed.
	 *
	 * @param pItemName
	 * @param value
	 * @throws CMException a problem occurred when trying to assign value to prompt.
	 */
	public final void setValue(final String pItemName, final Object value) throws CMException {
		// Hashtable cannot hold a null value, so null is stored as NIL.
		values.remove(pItemName);

		if (value == null) {
			values.put(pItemName, NIL);
		} else {
			values.put(pItemName, value);
		}

	}

	public final void setPromptItems (final Prompt[] items) {
		// Replaces the whole list. Stored values keyed by name are kept.
		pitems = new Vector ();
		for (int i = 0; i < items.length; i++) {
			pitems.addElement (items[i]);
		}
	}

	public final Prompt[] listPromptItems () {
		Prompt[] p = new Prompt[pitems.size ()];
		Enumeration en = pitems.elements ();
		int i = 0;
		while (en.hasMoreElements ()) {
			p[i++] = (Prompt) en.nextElement ();
		}
		return p;
	}

	public void remove(final Prompt item) {
		if (values.containsKey(item.getName())) {
			values.remove(item.getName());
		}

		// Vector.contains and removeElement match by Prompt.equals, so the first prompt with the
		// same class, type, name, column name and multiselect is removed.
		if (pitems.contains(item)) {
			pitems.removeElement(item);
		}
	}

	/**
	 * Answers are appended in prompt order. A prompt with no stored value passes null to
	 * toPromptAnswers, the same as an explicit NIL.
	 */
	public final String asPromptAnswers () {
		StringBuffer buff = new StringBuffer ();


		for (int i = 0; i < pitems.size(); i++) {
			Prompt p = (Prompt) pitems.elementAt(i);
			Object value = values.get (p.getName ());

			if (value == NIL) {
				buff.append (p.toPromptAnswers (null));
			}
			else {
				if (p.type() == Prompt.LIST) {
					PListBox plb = (PListBox) p;
					String[] v = plb.listValues();
					// An empty list passes an empty array in place of any stored value.
					if (v.length == 0) {
						// if the list is empty, pass an empty array.
						buff.append (p.toPromptAnswers (new Object[0]));
						continue;
					}
				}
				// or just pass the info along (for appending).
				buff.append (p.toPromptAnswers (value));
			}
		}
		return buff.toString();
	}

	/**
	 * Create a prompt object from a String containing XML.
	 * Returns null when prompt answers are given.
	 * @throws Exception
	 *
	 */
	public static Prompts create (final String promptAnswers,
            final String describePrompts, final IXMLParser parser) throws Exception {

		final PromptsContentHandler h = new PromptsContentHandler ();
		parser.parse (new ByteArrayInputStream (describePrompts.getBytes ("UTF-8")), h);
		final Prompts p = h.getPrompts ();

		// The description is always parsed, but the result is returned only when no prompt answers
		// are given; otherwise null is returned.
		if (promptAnswers == null) {
			return p;
		}

		return null;
	}

	public String getBuxStoreIDs() {
		return buxStoreIDs;
	}
	public void setBuxStoreIDs(String buxStoreIDs) {
		this.buxStoreIDs = buxStoreIDs;
	}
}
