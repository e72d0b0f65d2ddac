/*
 * Holds the string pieces the HTML output classes print: opening tag prefixes left open for
 * attributes, closing tags, CSS property prefixes, metadata key names and URL templates. Its
 * static helpers turn a base URI into image, table, chart and drill-through URLs. Each helper
 * parses the base URI with the project's URI parser, passing false as the second flag when the
 * base starts with "?". It then hands a template and an argument array, ordered to match the
 * template's numbered placeholders, to CMStringHelper.formatString. Callers must pass a non-null
 * base URI, since startsWith is called on it first.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.vm.VM;

import java.net.URI;
import java.net.URISyntaxException;

public class HtmlGrammar
{
	/**
	 * Log source for the parse failure that generateSvgHref reports.
	 */
	private static Class CLASS = HtmlGrammar.class;

	public static final String MNEMONIC_BACK_COLOR = "background-color:";
	/**
	 * Begin mnemonics such as this one stop before ">" so callers can add attributes.
	 * HtmlHeaderElement and HtmlPageElement pass HTML_TAG_END, or extra attributes followed by it,
	 * as the rest of the tag.
	 */
	public static final String MNEMONIC_BLOCK_BEGIN = "<div";
	public static final String MNEMONIC_BLOCK_END = "</div>";
	public static final String MNEMONIC_BODY_BEGIN = "<div";
	public static final String MNEMONIC_BODY_END = "</div>";
	public static final String MNEMONIC_BORDER_COLOR = "";
	public static final String MNEMONIC_CALL = "";
	public static final String MNEMONIC_CHART_BEGIN = "<div";
	public static final String MNEMONIC_CHART_END = "</div>";
	/**
	 * Unlike most begin mnemonics this is a complete self-closed element, so it needs no matching
	 * end string.
	 */
	public static final String MNEMONIC_CLEAR_STYLE = "<span class=\"clearStyle\" />";
	public static final String MNEMONIC_DOCUMENT_END = "</body></html>";
	public static final String MNEMONIC_EMBED_BEGIN = "<embed";
	public static final String MNEMONIC_EMBED_END = "</embed>";
	public static final String MNEMONIC_END = "";
	public static final String MNEMONIC_FLOW = "";
	public static final String MNEMONIC_FONT = "";
	public static final String MNEMONIC_FOOTER_BEGIN = "<div";
	public static final String MNEMONIC_FOOTER_END = "</div>";
    public static final String MNEMONIC_GROUP_BEGIN= "<span class=\"group\">";
    public static final String MNEMONIC_GROUP_END= "</span>";
	public static final String MNEMONIC_HEADER_BEGIN = "<div";
	public static final String MNEMONIC_HEADER_END = "</div>";
	public static final String MNEMONIC_IMAGE_BEGIN = "<img";
	/**
	 * Closes the image tag itself, so an image needs no separate end tag.
	 */
	public static final String MNEMONIC_IMAGE_END = " />";
	public static final String MNEMONIC_LABEL = "";
	public static final String MNEMONIC_NEXT_LINE = "";
	public static final String MNEMONIC_NOP = "";
	public static final String MNEMONIC_PAGE_BEGIN = "<div";
	public static final String MNEMONIC_PAGE_END = "</div>";
	public static final String MNEMONIC_RETURN = "";
	/**
	 * Spot and table-freeze markers are written as HTML comments, so the text placed between BEGIN
	 * and END travels with the page without being rendered.
	 */
	public static final String MNEMONIC_SPOT_BEGIN = "<!-- spot: ";
	public static final String MNEMONIC_SPOT_END = " -->";
	public static final String MNEMONIC_TABLE_BEGIN = "<table";
	public static final String MNEMONIC_TABLE_CELL_BEGIN = "<td";
	public static final String MNEMONIC_TABLE_CELL_END = "</td>";
	public static final String MNEMONIC_TABLE_END = "</table>";
	public static final String MNEMONIC_TABLE_FREEZE_BEGIN = "<!-- tableFreeze: ";
	public static final String MNEMONIC_TABLE_FREEZE_END = " -->";
	public static final String MNEMONIC_TABLE_ROW_BEGIN = "<tr";
	public static final String MNEMONIC_TABLE_ROW_END = "</tr>";
	public static final String MNEMONIC_TEXT_BEGIN = "<span";
	public static final String MNEMONIC_TEXT_END = "</span>";
	public static final String MNEMONIC_TEXT_ALIGN = "text-align:";
	public static final String MNEMONIC_TEXT_COLOR = "color:";
	public static final String MNEMONIC_SET_STYLE = "";
	/**
	 * Left open after a trailing space so attributes can follow. HtmlImageElement closes a drill
	 * context with MNEMONIC_DRILL_CONTEXT_END.
	 */
	public static final String MNEMONIC_DRILL_CONTEXT_BEGIN = "<span class=\"drillContext\" ";
	public static final String MNEMONIC_DRILL_CONTEXT_END = "</span>";
	public static final String MNEMONIC_DRILL_INDEX = "";
	public static final String MNEMONIC_PARAMETER = "";
	public static final String MNEMONIC_PARAMETER_MUN = "";
	public static final String MNEMONIC_DRILL_BEGIN = "";
	public static final String MNEMONIC_DRILL_END = "";
	public static final String MNEMONIC_DRILL_CMPATH = "";
	public static final String MNEMONIC_DRILL_LABEL = "";
	public static final String MNEMONIC_DRILL_PARAMNAMETYPE = "";
	public static final String MNEMONIC_DRILL_SEARCHOBJECT = "";
	public static final String MNEMONIC_BORDERDISPLAY = "";

	public static final String MNEMONIC_MAP_BEGIN = "<map";
	public static final String MNEMONIC_MAP_END = "</map>";
	public static final String MNEMONIC_AREA_BEGIN = "<area";
	public static final String MNEMONIC_AREA_END = "</area>";

	/**
	 * Metadata key names are case-sensitive and do not share one casing (Title, STATUS,
	 * hasmorepages), so lookups must use these constants exactly as written.
	 */
	public static final String META_TIMESTAMP	= "Timestamp";
	public static final String META_TITLE		= "Title";
	public static final String META_VERSION		= "Version";
	public static final String META_PAGECOUNT	= "PageCount";
	public static final String META_MAXPAGES	= "MaxPages";
	public static final String META_PAGE		= "Page";
	public static final String META_STOREID		= "StoreID";
	public static final String META_SOURCEPATH	= "SourcePath";
	public static final String META_GATEWAYURL	= "GatewayUrl";
	public static final String META_CMPATH		= "CMPath";
	public static final String META_STATUS		= "STATUS";
	public static final String META_DRILLPARAMS 	= "DRILLSTR";
	public static final String META_RENDERID	= "RenderID";
	public static final String META_BURSTVALUE	= "BURSTVALUE";
	public static final String META_HASMOREPAGES	= "hasmorepages";
	public static final String META_SOURCECODE	= "sourceCode";
	public static final String META_ISFAVOURITE = "favourite";
	public static final String META_ISDASHBOARD = "dashboard";
	public static final String META_PERMISSIONS = "permissions";
	
	// --------
	// Constants
	// --------
	// mnemonic substring constants
	public static final String FONT_WEIGHT 		= "font-weight:";
	public static final String FONT_BOLD		= "bold";

	public static final String FONT_STYLE		= "font-style:";
	public static final String FONT_ITALIC		= "italic";
	public static final String FONT_NORMAL		= "normal";
	
	public static final String TEXT_DECORATION	= "text-decoration:";
	public static final String FONT_UNDERLINE	= "underline";

	public static final String FONT_FAMILY		= "font-family:";
	public static final String FONT_SIZE		= "font-size:";

	public static final String TEXTALIGN_CENTER	= "center";
	public static final String TEXTALIGN_LEFT	= "left";
	public static final String TEXTALIGN_RIGHT 	= "right";

	public static final String NODESTYLE_SELECT_OBJECT	= "SELECTOBJECT";
	public static final String NODESTYLE_SELECT_PAGE	= "SELECTPAGE";
	public static final String NODESTYLE_TABLE_LAYOUT	= "TABLELAYOUT";
	public static final String NODESTYLE_IMAGE_AREA		= "IMAGEAREA";
	public static final String NODESTYLE_DRILL_THROUGH	= "DRILLTHROUGH";

	public static final String FLOW_LEFT_TO_RIGHT		= "LEFTTORIGHT";
	public static final String FLOW_RIGHT_TO_LEFT		= "RIGHTTOLEFT";

	/**
	 * Per-side border prefixes; BORDER_TOP_STYLE + STYLE_SOLID gives "border-top-style:solid".
	 */
	public static final String BORDER_TOP_STYLE		= "border-top-style:";
	public static final String BORDER_RIGHT_STYLE	= "border-right-style:";
	public static final String BORDER_BOTTOM_STYLE	= "border-bottom-style:";
	public static final String BORDER_LEFT_STYLE	= "border-left-style:";

	public static final String BORDER_TOP_COLOR		= "border-top-color:";
	public static final String BORDER_RIGHT_COLOR	= "border-right-color:";
	public static final String BORDER_BOTTOM_COLOR	= "border-bottom-color:";
	public static final String BORDER_LEFT_COLOR	= "border-left-color:";

	public static final String BORDER_TOP_WIDTH		= "border-top-width:";
	public static final String BORDER_RIGHT_WIDTH	= "border-right-width:";
	public static final String BORDER_BOTTOM_WIDTH	= "border-bottom-width:";
	public static final String BORDER_LEFT_WIDTH	= "border-left-width:";

	public static final String HTML_OPEN_TAG_BEGIN			= "<";
	public static final String HTML_CLOSE_TAG_BEGIN			= "</";
	public static final String HTML_TAG_END					= ">";
	public static final String HTML_SINGLE_TAG_BEGIN		= "<";
	/**
	 * Carries a leading space, so it can follow an attribute value directly.
	 */
	public static final String HTML_SINGLE_TAG_END			= " />";
	/**
	 * The href value goes between HTML_LINK_OPEN_BEGIN and HTML_LINK_OPEN_END. HtmlHLinkElement
	 * prints the same literal text.
	 */
	public static final String HTML_LINK_OPEN_BEGIN			= "<a href=\"";
	public static final String HTML_LINK_OPEN_END			= "\">";
	public static final String HTML_LINK_CLOSE				= "</a>";
	/**
	 * Opened with a trailing space for attributes, finished by HTML_DRILLTHROUGH_OPEN_TAG_END and
	 * closed by HTML_DRILLTHROUGH_CLOSE_TAG_END.
	 */
	public static final String HTML_DRILLTHROUGH_OPEN_BEGIN	= "<span class=\"drillThrough\" ";
	public static final String HTML_DRILLTHROUGH_OPEN_TAG_END = " >";
	public static final String HTML_DRILLTHROUGH_CLOSE_TAG_END = "</span>";
	
	public static final String STYLE_SOLID = "solid";
	public static final String STYLE_NONE = "none";
	public static final String STYLE_HEIGHT = "height:";
	public static final String STYLE_WIDTH = "width:";
	public static final String STYLE_LAYOUT_CLASS = "layout";
	public static final String STYLE_DATATABLE_CLASS = "data";
	public static final String STYLE_CHART_CLASS = "chart";
	public static final String STYLE_TOPLEFT_CLASS = "topleft";
	public static final String STYLE_TOP_CLASS = "top";
	public static final String STYLE_LEFT_CLASS = "left";
	
	/**
	 * Written as the user-info part of hyperlinks by generateHyperlinkTaggedUri.
	 */
	public static final String URITAG_MOB_HYPERLINK	= "MOB_HYPERLINK";
	/**
	 * generateImageSrc fills {1} with the parsed path, {2} with the query, {3} with the report id,
	 * {4} with the image index and {5} with the format. With path /app, query q, report 7, index 2
	 * and format png, the argument array is {"/app","q","7","2","png"}.
	 */
	public static final String URL_FORMAT_IMAGESRC = "{1}/{2}/mobileService/renders/{3}/images/{4}.{5}";
	/**
	 * generateDrillThroughHref fills {1} with the scheme, {2} with host and optional port, {3}
	 * with the path plus "/", {4} with the query and {5} with the caller's query string.
	 */
	public static final String URL_FORMAT_DRILLHREF = "{1}://{2}{3}{4}{5}";
	public static final String URL_FORMAT_TABLEHREF = "{1}/{2}/mobileService/renders/{3}/tables/{4}.html";
	public static final String URL_FORMAT_SVGHREF = "{1}/{2}/mobileService/renders/{3}/charts/{4}.{5}";
	


	/**
	 * Rebuilds the hyperlink with the MOB_HYPERLINK tag as its user info.
	 */
	public static final String generateHyperlinkTaggedUri(String hyperlink)
			throws URISyntaxException
	{
		// A malformed hyperlink throws URISyntaxException here. HtmlHLinkElement catches it and
		// falls back to the raw string.
		URI uri = new URI(hyperlink);
		uri = new URI(uri.getScheme(), HtmlGrammar.URITAG_MOB_HYPERLINK, uri.getHost(),
				uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());

		return uri.toString();
	}

	/**
	 * Builds an image URL from URL_FORMAT_IMAGESRC. A parse failure propagates as CMException.
	 */
	public static final String generateImageSrc(String baseUri, int reportId, int imgIndex, String format)
			throws CMException
	{
		com.norbevia.mobile.request.URI uri;
		// A base beginning with "?" is parsed with the flag set to false.
		uri = com.norbevia.mobile.request.URI.parseURI(baseUri, !baseUri.startsWith("?"));
		String output = HtmlGrammar.URL_FORMAT_IMAGESRC;
		String[] arguments = {uri.getPath(), uri.getQuery(), String.valueOf(reportId), String.valueOf(imgIndex), format };

		return (CMStringHelper.formatString(output, arguments));
	}

	/**
	 * Builds an absolute drill-through URL from the base URI's scheme, host, port, path and query,
	 * followed by the caller's query string.
	 */
	public static final String generateDrillThroughHref(String baseUri, String queryString)
			throws CMException
	{
		com.norbevia.mobile.request.URI uri;
		uri = com.norbevia.mobile.request.URI.parseURI(baseUri, !baseUri.startsWith("?"));
		// Port 80 is left out and any other port value is appended after a colon: host srv with
		// port 8080 gives "srv:8080", with port 80 just "srv".
		String host = uri.getHost() +((uri.getPort() == 80) ? "" : ":" + uri.getPort());
		// A null path contributes nothing; otherwise the path gets a trailing "/" so the query
		// follows a separator.
		String path = ((uri.getPath() != null)? uri.getPath() + "/" : "");
		String output = HtmlGrammar.URL_FORMAT_DRILLHREF;
		String[] arguments = {uri.getScheme(), host, path, uri.getQuery(), queryString };

		return (CMStringHelper.formatString(output, arguments));
	}

	/**
	 * Builds a table URL from URL_FORMAT_TABLEHREF using path, query, report id and table index.
	 */
	public static final String generateTableHref(String baseUri, int reportId, int tableIndex)
			throws CMException
	{
		com.norbevia.mobile.request.URI uri;
		uri = com.norbevia.mobile.request.URI.parseURI(baseUri, !baseUri.startsWith("?"));
		baseUri = uri.getPath();
		String output = HtmlGrammar.URL_FORMAT_TABLEHREF;
		String[] arguments = {uri.getPath(), uri.getQuery(), String.valueOf(reportId), String.valueOf(tableIndex) };

		return (CMStringHelper.formatString(output, arguments));
	}
	
	/**
	 * Unlike the other generators, this one catches CMException, logs it at level 3 and returns an
	 * empty string, so callers get "" instead of an exception.
	 */
	public static final String generateSvgHref(String baseUri, int reportId, int chartIndex, String format)
	{
		try {
			com.norbevia.mobile.request.URI uri;
			uri = com.norbevia.mobile.request.URI.parseURI(baseUri, !baseUri.startsWith("?"));
			baseUri = uri.getPath();
			
			String output = HtmlGrammar.URL_FORMAT_SVGHREF;
			String[] arguments = {uri.getPath(), uri.getQuery(), String.valueOf(reportId), String.valueOf(chartIndex), format };
			
			return (CMStringHelper.formatString(output, arguments));
		} catch (final CMException e) {
			// The reassignment above happens only after a successful parse, so the log shows the
			// caller's original base URI.
			VM.log(CLASS, 3, "couldn't parse URI '" + baseUri + "'", e);
		}
		
		return "";
	}

}
