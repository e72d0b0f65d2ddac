/*
 * Builds XML fragments by string concatenation. buildRenderXml and buildAboutBox assemble whole
 * documents from the small openTag, closeTag and element helpers. encodeXml escapes text content
 * so that characters such as & and < in field values stay text inside an element. No XML
 * declaration or whitespace is emitted, and each method returns a single string.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.standardedition.SERes;

import java.util.Locale;

public class SLHelper {

	/**
	 * Serializes one render row as a <render> element. Integer fields and renderTime are always
	 * written. Label, cmPath, storeId, sourcePath and description are left out entirely when null,
	 * so readers must treat those elements as optional.
	 */
	public static String buildRenderXml(IRenderRow render) {
		StringBuffer result = new StringBuffer();

		result.append(SLHelper.openTag("render"));

		result.append(SLHelper.openTag("renderID"));
		result.append(render.getIntField(RenderRow.RenderField.RENDERID));
		result.append(SLHelper.closeTag("renderID"));

		result.append(SLHelper.openTag("ownerID"));
		result.append(render.getIntField(RenderRow.RenderField.OWNER_ID));
		result.append(SLHelper.closeTag("ownerID"));

		if (render.getDisplayableLabel() != null) {
			result.append(SLHelper.openTag("label"));
			result.append(SLHelper.encodeXml(render.getDisplayableLabel()));
			result.append(SLHelper.closeTag("label"));
		}

		if (render.getStringField(RenderRow.RenderField.CMPATH) != null) {
			result.append(SLHelper.openTag("cmPath"));
			result.append(SLHelper.encodeXml(render.getStringField(RenderRow.RenderField.CMPATH)));
			result.append(SLHelper.closeTag("cmPath"));
		}

		if (render.getStringField(RenderRow.RenderField.STOREID) != null) {
			result.append(SLHelper.openTag("storeId"));
			result.append(SLHelper.encodeXml(render.getStringField(RenderRow.RenderField.STOREID)));
			result.append(SLHelper.closeTag("storeId"));
		}

		if (render.getStringField(RenderRow.RenderField.SOURCEPATH) != null) {
			result.append(SLHelper.openTag("sourcePath"));
			result.append(SLHelper.encodeXml(render.getStringField(RenderRow.RenderField.SOURCEPATH)));
			result.append(SLHelper.closeTag("sourcePath"));
		}

		if (render.getStringField(RenderRow.RenderField.DESCRIPTION) != null) {
			result.append(SLHelper.openTag("description"));
			result.append(SLHelper.encodeXml(render.getStringField(RenderRow.RenderField.DESCRIPTION)));
			result.append(SLHelper.closeTag("description"));
		}

		result.append(SLHelper.openTag("renderTime"));
		result.append(CMStringHelper2.formatDateTime(render.getRenderTime()));
		result.append(SLHelper.closeTag("renderTime"));

		result.append(SLHelper.openTag("size"));
		result.append(render.getIntField(RenderRow.RenderField.RENDERSIZE));
		result.append(SLHelper.closeTag("size"));

		result.append(SLHelper.openTag("sourceCode"));
		result.append(render.getIntField(RenderRow.RenderField.SOURCECODE));
		result.append(SLHelper.closeTag("sourceCode"));

		// Unlike the text fields above, drillParams is appended without encodeXml, and the tag
		// pair is written even when the value is null, giving <drillParams></drillParams>.
		result.append(SLHelper.openTag("drillParams"));
		String drillParams = render.getStringField(RenderRow.RenderField.DRILLPARAMS);
		if (drillParams != null) {
			result.append(drillParams);
		}
		result.append(SLHelper.closeTag("drillParams"));

		result.append(SLHelper.openTag("renderStatus"));
		result.append(render.getIntField(RenderRow.RenderField.STATUS));
		result.append(SLHelper.closeTag("renderStatus"));

		result.append(SLHelper.closeTag("render"));
		return result.toString();
	}

	public static String buildAboutBox() {
		StringBuffer result = new StringBuffer();
		result.append(SLHelper.openTag("about"));
		result.append(SLHelper.element("product", "IBM Norbevia Mobile")); //$NON-NLS-N$
		result.append(SLHelper.element("vendor", "IBM Corp.")); //$NON-NLS-N$
		result.append(SLHelper.openTag("version"));
		result.append(SLHelper.element("major", 11)); //$NON-NLS-N$
		result.append(SLHelper.element("minor", 2)); //$NON-NLS-N$
		result.append(SLHelper.element("minor2", 2)); //$NON-NLS-N$
		result.append(SLHelper.element("minor3", 2)); //$NON-NLS-N$
		result.append(SLHelper.element("build", 7)); //$NON-NLS-N$
		result.append(SLHelper.closeTag("version"));
		result.append(SLHelper.element("copyright", SERes.singleton.getString(CMIDs.ABOUT_COPYRIGHT, Locale.getDefault()))); //$NON-NLS-N$
		result.append(SLHelper.closeTag("about"));
		return result.toString();
	}

	// helper methods
	public static final String openTag(String element) {
		return "<" + element + ">"; // $NON-NLS-1$ // $NON-NLS-2$
	}

	/**
	 * Builds a start tag with one attribute, e.g. openTag("a", "id", "x") gives <a id="x">; the
	 * attribute value is inserted as given.
	 */
	public static final String openTag(String element, String attName, String attValue) {
		return "<" + element + " " + attName + "=\"" + attValue + "\">"; // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$ // $NON-NLS-4$
	}

	public static final String closeTag(String element) {
		return "</" + element + ">"; // $NON-NLS-1$ // $NON-NLS-2$
	}

	/**
	 * Content goes through encodeXml, so element("t", "a<b") gives <t>a&lt;b</t>, and a null
	 * content gives <t></t>.
	 */
	public static final String element(String element, String content) {
		return '<' + element + '>' + SLHelper.encodeXml(content) + "</" + element + '>'; // $NON-NLS-1$
	}

	/**
	 * Integer content needs no escaping: element("n", 7) gives <n>7</n>.
	 */
	public static final String element(String element, int value) {
		return '<' + element + '>' + value + "</" + element + '>'; // $NON-NLS-1$
	}

	/**
	 * A null input yields an empty string rather than an exception. The buffer starts at the input
	 * length and grows when entities are added, e.g. "a&b" (3 chars) becomes "a&amp;b" (7 chars).
	 */
	public static String encodeXml(String in) {
		int length = in == null ? 0 : in.length(); // $NON-NLS-1$
		StringBuffer out = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			char ch = in.charAt(i);
			// Six characters are replaced: &, <, >, " and the apostrophe (as &#39;), plus ] as
			// &#93;, which keeps the sequence ]]> out of the text. Every other char, control
			// characters included, is copied unchanged.
			switch (ch) {
			case '&':
				out.append("&amp;"); // $NON-NLS-1$
				break;
			case '<':
				out.append("&lt;"); // $NON-NLS-1$
				break;
			case '>':
				out.append("&gt;"); // $NON-NLS-1$
				break;
			case '"':
				out.append("&quot;"); // $NON-NLS-1$
				break;
			case '\'':
				out.append("&#39;"); // $NON-NLS-1$
				break;
			case ']':
				out.append("&#93;"); // $NON-NLS-1$
				break;
			default:
				out.append(ch);
			}
		}
		return out.toString();
	}
}
