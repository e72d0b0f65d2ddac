/*
 * Models a tree-selection prompt whose answers are use values, given as a single String or a
 * String[]. The parser fills in root nodes and the ancestry of existing selections through add and
 * addSelectionsAncestry, and isPreSelected consults both the inherited defaults and that ancestry
 * set. toPromptAnswers serializes the chosen values as inclusive SimplePValue items, while
 * toExpandPromptAnswers builds a fragment naming a single node with inclusive set to false.
 */
package com.norbevia.mobile.prompts;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.xml.XMLHelper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PTree extends Prompt {

	private boolean canExpand = true;
	private String treeUI;
	private final Vector roots = new Vector();
	/**
	 * Used as a set of use values: each key maps to itself, so duplicates collapse and display
	 * values are not kept.
	 */
	private final Hashtable selectionsAncestry = new Hashtable();
	private String cascadeOn;
	private boolean prePopulate;
	private boolean disabled;
	private int prePopulateLevels;
	private boolean moreData;

	public final boolean isMoreData() {
		return moreData;
	}

	public final void setMoreData(boolean moredata) {
		this.moreData = moredata;
	}

	public final String getCascadeOn() {
		return cascadeOn;
	}

	public final void setCascadeOn(String cascadeOn) {
		this.cascadeOn = cascadeOn;
	}

	public final boolean isPrePopulate() {
		return prePopulate;
	}

	public final void setPrePopulate(boolean prePopulate) {
		this.prePopulate = prePopulate;
	}

	public final boolean isDisabled() {
		return disabled;
	}

	public final void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public final int getPrePopulateLevels() {
		return prePopulateLevels;
	}

	public final void setPrePopulateLevels(int prePopulateLevels) {
		this.prePopulateLevels = prePopulateLevels;
	}

	public boolean isCanExpand() {
		return canExpand;
	}

	public final String getTag() {
		return "PTree";
	}

	public void setCanExpand(boolean canExpand) {
		this.canExpand = canExpand;
	}

	public String getTreeUI() {
		return treeUI;
	}

	public void setTreeUI(String treeUI) {
		this.treeUI = treeUI;
	}

	public final Vector getRoots() {
		return roots;
	}

	/**
	 * Returns a fresh Vector copy, so callers cannot alter the set; its order follows Hashtable
	 * enumeration, which is unspecified.
	 */
	public Vector getSelectionsAncestry() {
		Vector v = new Vector();
		Enumeration en = selectionsAncestry.elements();
		while (en.hasMoreElements())
			v.addElement(en.nextElement());
		return v;
	}

	/**
	 * True if useValue is a key of the defaults table or of the ancestry set; a null defaults
	 * table only skips the first check.
	 */
	public boolean isPreSelected(String useValue) {
		Hashtable selection = getDefaults();
		if (selection != null) {
			if (selection.get(useValue) != null)
				return true;
		}

		if (selectionsAncestry.get(useValue) != null)
			return true;

		return false;
	}

	public void add(String displayValue, String useValue) {
		roots.addElement(new TreePromptNode(null, displayValue, useValue));
	}

	public void addSelectionsAncestry(String displayValue, String useValue) {
		selectionsAncestry.put(useValue, useValue);
	}

	@Override
	public boolean isAcceptable(Object value) throws CMException {
		if (isNull(value)) {
			if (isRequired()) {
				throw new CMException(1404,
						new String[] { getLabel() });
			} else
				return true;
		}

		// A plain String, as createAcceptableValueFromString returns, is treated as a one-item
		// array.
		if (value instanceof String)
			value = new String[] { (String) value };
		// For required prompts only emptiness is checked; the individual use values are not
		// validated.
		if (value instanceof String[]) {
			if (isRequired()) {
				String[] v = (String[]) value;

				if (isRequired() && isEmpty(v))
					throw new CMException(1404,
							new String[] { getLabel() });
			}

			return true;
		}

		throw new IllegalArgumentException("Must be instance of String[]");
	}

	public Object createAcceptableValueFromString(String s) {
		return s;
	}

	/**
	 * Unlike toPromptAnswers, this writes the promptValues opening tag and namespace itself
	 * instead of using createPromptValues, and it marks the single use value as non-inclusive; the
	 * name and the use value are XML-encoded.
	 */
	public String toExpandPromptAnswers(TreePromptNode node) {
		StringBuffer buff = new StringBuffer();

		buff.append("<promptValues xmlns='http://developer.norbevia.com/schemas/rds/types/2'><name>"
				+ XMLHelper.encodeXml(getName()) + "</name>");

		buff.append("<values><item><SimplePValue>");
		buff.append("<inclusive>false</inclusive><useValue>"
				+ XMLHelper.encodeXml(node.getUseValue()) + "</useValue>");
		buff.append("</SimplePValue></item></values>");

		buff.append("</promptValues>");

		return buff.toString();
	}

	/**
	 * @param value
	 *            either a String[] or a String
	 */
	public String toPromptAnswers(Object value) {
		StringBuffer buff = new StringBuffer();
		buff.append("<values>");

		boolean allEmpty = true;
		if (isNull(value)) {
			if (isRequired())
				return "";
		} else {
			String[] v = null;
			// A single String is wrapped so that both accepted shapes share one loop.
			if (value instanceof String)
				v = new String[] { (String) value };
			else
				v = (String[]) value;

			StringBuffer tempBuff = new StringBuffer();
			for (int i = 0; i < v.length; i++) {
				String useValue = v[i];
				tempBuff.append("<item>");
				tempBuff.append("<SimplePValue>");
				// Empty use values still produce an item with an empty useValue element. For
				// example, {"", "A"} yields two items, while {""} alone leaves allEmpty true and
				// the items are dropped.
				if (useValue.length() == 0) {
					tempBuff.append("<inclusive>true</inclusive><useValue/>");
				} else {
					allEmpty = false;
					tempBuff.append("<inclusive>true</inclusive><useValue>"
							+ XMLHelper.encodeXml(useValue) + "</useValue>");
				}
				tempBuff.append("</SimplePValue>");
				tempBuff.append("</item>");
			}

			if (!allEmpty)
				buff.append(tempBuff.toString());
		}

		buff.append("</values>");
		buff.append("</promptValues>");
		// Inserted last because the prefix depends on allEmpty.
		buff.insert(0, createPromptValues(allEmpty));
		return buff.toString();
	}

	public int type() {
		return 6;
	}

	public String toString() {
		return super.toString() + toStringEntry("moredate", isMoreData())
				+ toStringEntry("prepopulate", isPrePopulate())
				+ toStringEntry("canexpand", isCanExpand())
				+ toStringEntry("cascadeon", getCascadeOn())
				+ toStringEntry("disable", isDisabled())
				+ toStringEntry("prepopulatelevels", getPrePopulateLevels());
	}

}
