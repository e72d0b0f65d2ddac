/*
 * Renders the performance tree as one HTML page: a head with embedded JavaScript and CSS, then a
 * single table whose rows are nested only through dotted id strings. writeDocument replaces the
 * base XML output and walks servers, threads and call nodes through this class's own helpers,
 * giving each row its parent's id plus the delimiter plus a 1-based position. writeTR emits every
 * row, writeTD indents the first cell by id depth and makes it a toggle link when the row has
 * children, and the script uses id prefixes to show, hide or delete descendant rows. Escaping and
 * call totals come from the base class.
 */
package com.norbevia.mobile.server.perflog.metric;

import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.StringTokenizer;

/*
 * Writes the performance metric as an HTML page with a collapsible table instead of XML.
 * The HTML specific output is supplied by overriding writeDocument() and processCallNodeChildren().
 *
 */
public class PerfMetricHTMLCreator extends PerfMetricXMLCreator
{
	/**
	 * Inserted unescaped as the last cell of server and thread rows; parentNode.parentNode climbs
	 * from the button through its td to the tr, so deleteAll removes that row and every row under
	 * it.
	 */
	private static final String DELETE_BUTTON = "<button type=\"button\" onclick=\"deleteAll(parentNode.parentNode)\">Delete</button>";
	private static final String PERFMETRIC_TABLE_ID = "perfmetricTable";
	/**
	 * Pixels of left padding per id segment in the first cell; an id such as 1.2.3 has three
	 * segments and gets 60px.
	 */
	private static final int INDENT_RATIO = 20;
	/**
	 * Must contain no ID_DELIMITER: it is the only id writeTR leaves visible, and expandAll and
	 * collapseAll start from it.
	 */
	private static final String TOP_ROW_ID = "1";
	/**
	 * Separates id segments; both the Java side and the generated script rely on it for depth,
	 * visibility and descendant matching.
	 */
	protected static final String ID_DELIMITER = ".";		
	private static final String INDENT = "   ";
	private static final String INDENT2 = INDENT + INDENT;
	private static final String TR_INDENT = INDENT2 + INDENT;
	private static final String TD_INDENT = TR_INDENT + INDENT;
	/**
	 * Ten cells, one per column including the trailing button column; getValues clones it so this
	 * shared array is not changed, and unfilled cells render as a non-breaking space.
	 */
	private static final String[] COL_DEFAULT_VALUES = {"&nbsp;", "&nbsp;", "&nbsp;", "&nbsp;", "&nbsp;","&nbsp;","&nbsp;","&nbsp;","&nbsp;","&nbsp;"};
    
    public PerfMetricHTMLCreator(File outputFile, List<LogLine> logLines) 
    {
    	super(outputFile, logLines);
    }
    
    /*
     * @see com.norbevia.mobile.server.perflog.metric.PerfMetricXMLCreator#writeDocument(java.io.PrintStream, java.util.List)
     */
    @Override
    protected void writeDocument(PrintStream ps, List<ServerNode> serverNodes)
    {
		ps.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
		ps.println();
		ps.println("<html>");
		ps.println("<head>");
		ps.println("<title>Mobile Performance Metric</title>");
		
		/*
		 * JAVASCRIPT
		 */
		ps.println("<script type=\"text/javascript\">");
		// Shows and marks expanded every row whose id equals or extends the top row's id, which is
		// the whole table body.
		ps.println("function expandAll() {");
		ps.println("\tvar topRow = document.getElementById(\"" + TOP_ROW_ID + "\");");
		ps.println("\tvar rows = getAllRows(topRow);");
		ps.println("\tfor (var i = 0; i < rows.length; i++) {");
		ps.println("\t\tshowRow(rows[i]);");
		ps.println("\t\trows[i].expanded = true;");
		ps.println("\t}");
		ps.println("}");		
		ps.println("function expand(parentRow) {");
		ps.println("\tvar rows = document.getElementsByTagName(\"tr\");");
		ps.println("\tfor (var i = 0; i < rows.length; i++) {");
		ps.println("\t\tvar row = rows[i]");
		ps.println("\t\tif (row.id == parentRow.id || row.id.substring(0, row.id.lastIndexOf(\"" + ID_DELIMITER + "\")) == parentRow.id) {");
		ps.println("\t\t\tshowRow(row);");
		ps.println("\t\t}");
		ps.println("\t}");
		ps.println("\tparentRow.expanded = true;");
		ps.println("}");		
		// Hides every descendant of the given row, or of the top row when called without an
		// argument, keeps that row itself visible and clears expanded on all of them so the next
		// toggle expands again.
		ps.println("function collapseAll(el) {");
		ps.println("\tvar topRow = el ? el : document.getElementById(\"" + TOP_ROW_ID + "\");");
		ps.println("\tvar rows = getAllRows(topRow);");
		ps.println("\tfor (var i = 0; i < rows.length; i++) {");
		ps.println("\t\tif (rows[i].id != topRow.id) {");
		ps.println("\t\t\thideRow(rows[i]);");
		ps.println("\t\t}");
		ps.println("\t\trows[i].expanded = false;");
		ps.println("\t}");
		ps.println("}");		
		ps.println("function deleteAll(el) {");
		ps.println("\tvar table = document.getElementById(\"" + PERFMETRIC_TABLE_ID + "\");");
		ps.println("\tvar topRow = el ? el : document.getElementById(\"" + TOP_ROW_ID + "\");");
		ps.println("\tvar rows = getAllRows(topRow);");
		ps.println("\tfor (var i = 0; i < rows.length; i++) {");
		// The row list is gathered before deleting and rowIndex is read at each deletion, so
		// indexes stay current as rows are removed.
		ps.println("\t\ttable.deleteRow(rows[i].rowIndex);");
		ps.println("\t}");
		ps.println("}");		
		// Handles clicks on a first-cell link; stopping propagation keeps the row's own clickRow
		// handler from also running.
		ps.println("function toggle(event, el) {");
		ps.println("\tif (event.stopPropagation) event.stopPropagation();");
		ps.println("\telse event.cancelBubble = true;");
		// The link sits in a td inside the tr, so two parentNode steps reach the row whose
		// expanded flag decides between showing its children and collapsing its subtree.
		ps.println("\tvar row = el.parentNode.parentNode;");
		ps.println("\tif (!row.expanded) {");
		ps.println("\t\texpand(row);");
		ps.println("\t} else {");
		ps.println("\t\tcollapseAll(row);");
		ps.println("\t}");
		ps.println("\treturn false;");
		ps.println("}");		
		ps.println("function showRow(row) {");
		ps.println("\trow.style.display = \"\";");
		ps.println("}");		
		ps.println("function hideRow(row) {");
		ps.println("\trow.style.display = \"none\";");
		ps.println("}");
		// Here this is the global object, so activeRow is one page-wide selection; the hover
		// colour is skipped for the selected row so its selection colour stays.
		ps.println("function highlightRow(row) {");
		ps.println("\tif (this.activeRow != row) {");
		ps.println("\t\trow.oldBgColor = row.style.backgroundColor;");
		ps.println("\t\trow.style.backgroundColor = \"#66FFFF\";");
		ps.println("\t}");
		ps.println("}");		
		ps.println("function resetRow(row) {");
		ps.println("\tif (this.activeRow != row) row.style.backgroundColor = row.oldBgColor;");
		ps.println("}");
		// Clicking the selected row deselects it; clicking any other row makes it the selected one
		// in place of the previous row.
		ps.println("function clickRow(row) {");
		ps.println("\tif (this.activeRow == row) {");
		ps.println("\t\trow.style.backgroundColor = row.oldBgColor;");
		ps.println("\t\tthis.activeRow = null;");
		ps.println("\t} else {");
		ps.println("\t\trow.style.backgroundColor = \"#FFCC66\";");
		ps.println("\t\tif (this.activeRow) this.activeRow.style.backgroundColor = row.oldBgColor;");
		ps.println("\t\tthis.activeRow = row;");
		ps.println("\t}");
		ps.println("}");
		ps.println("function getAllRows(parentRow) {");
		ps.println("\tvar subRows = new Array();");
		ps.println("\tvar rows = document.getElementsByTagName(\"tr\");");
		ps.println("\tfor (var i = 0; i < rows.length; i++) {");
		ps.println("\t\tvar row = rows[i]");
		// Collects the row itself and all descendants: the id must start with the parent's id and
		// continue with the delimiter right after it, so 1.1 matches 1.1.4 but not 1.10 or 1.11.
		ps.println("\t\tif (row.id == parentRow.id || (row.id.charAt(parentRow.id.length) == \"" + ID_DELIMITER + "\" && row.id.substring(0, parentRow.id.length) == parentRow.id)) {");
		ps.println("\t\t\tsubRows[subRows.length] = row;");
		ps.println("\t\t}");
		ps.println("\t}");
		ps.println("\treturn subRows;");
		ps.println("}");		
		ps.println("</script>");
		ps.println();
		
		/*
		 * CSS
		 */
		ps.println("<style type=\"text/css\">");
		ps.println("table.perfmetric {");
		ps.println("\tborder-width: thin;");
		ps.println("\tborder-spacing: 0px;");
		ps.println("\tborder-style: solid;");
		ps.println("\tborder-color: gray;");
		ps.println("\tborder-collapse: separate;");
		ps.println("}");
		ps.println("table.perfmetric th {");
		ps.println("\tborder-width: thin;");
		ps.println("\tpadding: 8px;");
		ps.println("\tborder-style: dotted;");
		ps.println("\tborder-color: gray;");
		ps.println("\tbackground-color: #999966;");
		ps.println("\t-moz-border-radius: 3px 3px 3px 3px;");
		ps.println("}");
		ps.println("table.perfmetric td {");
		ps.println("\tborder-width: thin;");
		ps.println("\tpadding: 8px;");
		ps.println("\tborder-style: dotted;");
		ps.println("\tborder-color: gray;");		
		ps.println("\t-moz-border-radius: 3px 3px 3px 3px;");
		ps.println("}");		
		ps.println("tr.perfTopRow {");
		ps.println("\tbackground-color:#CCCCFF;");
		ps.println("}");	
		ps.println("tr.daCallRow {");
		ps.println("\tbackground-color:#CCCCFF;");
		ps.println("}");	
		ps.println("tr.serviceRow {");
		ps.println("\tcolor: #CC00FF;");
		ps.println("}");	
		ps.println("a {");
		ps.println("    color: #0000CC;");
		ps.println("}");	
		ps.println("body{");
		ps.println("\tfont-size:70%;");
		ps.println("\tfont-family: Tahoma,arial,geneva,helvetica,sans-serif;");
		ps.println("}");	
		ps.println("</style>");
		ps.println("</head>");
		ps.println("<body>");
		ps.println(INDENT + "<h3 style=\"text-decoration: underline;\">MOBILE PERFORMANCE METRIC</h3>");
		// Collapse All calls collapseAll with no argument, which falls back to the top row.
		ps.println(INDENT + "<button type=\"button\" onclick=\"expandAll()\">Expand All</button>" + "&nbsp;" +  "<button type=\"button\" onclick=\"collapseAll()\">Collapse All</button>");
		ps.println(INDENT + "<table id=\"" + PERFMETRIC_TABLE_ID + "\" class=\"perfmetric\">");
		ps.println(INDENT2 + "<thead>");

		//column headers
		writeHeadTR(ps, getValues("Item", "Number of Calls", "Minimum Time", "Maximum Time", "Total Time", "Average Time", "Class Name", "Timestamp", "Description"));
		ps.println(INDENT2 + "</thead>");
				
		ps.println(INDENT2 + "<tbody>");
		
		// top row		
		writeTR(ps, getValues("Mobile Performance Metric"), TOP_ROW_ID, !serverNodes.isEmpty(), "perfTopRow");

		int index = 0;
		for (ServerNode sNode : serverNodes)
		{			
			// Pre-increment makes positions 1-based, so the first server row is 1.1 and its first
			// thread 1.1.1.
			processServerNode(ps, sNode, TOP_ROW_ID + ID_DELIMITER + ++index);
		}
		
		ps.println(INDENT2 + "</tbody>");
		ps.println(INDENT + "</table>");
		ps.println("</body>");
		ps.println("</html>");
    }

	/**
	 * Each argument goes through String.valueOf and encodeXml, so numbers become text and a null
	 * argument becomes the text null; arguments past the tenth are dropped.
	 */
	private String[] getValues(Object... elements) {
		String[] values = COL_DEFAULT_VALUES.clone ();
		for (int i = 0; i < elements.length && i < values.length; ++i) {
			values[i] = encodeXml (String.valueOf (elements[i]));
		}
		return values;
	}

	private void processServerNode(PrintStream ps, ServerNode sNode, String id)
	{
		// Built directly rather than via getValues, so the blank cells are empty strings instead
		// of &nbsp; and the last cell holds the raw Delete button markup.
		String[] values = {encodeXml(sNode.getServer()), "", "", "", "", "", "", "", "", DELETE_BUTTON};
		writeTR(ps, values, id, !sNode.getThreadNodes().isEmpty());
		
		int index = 0;		
		for (ThreadNode tNode : sNode.getThreadNodes())
		{
			processThreadNode(ps, tNode, id + ID_DELIMITER + ++index);
		}
	}

	private void processThreadNode(PrintStream ps, ThreadNode tNode, String id)
	{
		// Only the thread name and its combined start and end timestamp are filled; index 7 is the
		// Timestamp column.
		String[] values = {encodeXml(tNode.getThread()), "", "", "", "", "", "", encodeXml(tNode.getStartEndTimestamp()), "", DELETE_BUTTON};
		writeTR(ps, values, id, (tNode.getCallRoot() != null));
		
		int index = 0;
		for (CallNode callRoot : tNode.getCallRoot().getChildren()) 
		{
			processCallNode(ps, callRoot, id + ID_DELIMITER + ++index);
		}
	}
	
	/**
	 * Each call row is followed by its summary and child rows, so the table order follows a
	 * depth-first walk of the call tree.
	 */
	protected void processCallNode(PrintStream ps, CallNode child, String subId)
	{
		writeTR(ps, child, subId, child.hasChildren());
		if (child.hasChildren()) 
		{
			processCallNodeChildren(ps, child, subId);
		}
	}

	private void writeTR(PrintStream ps, CallNode child, String subId, boolean hasChildren)
	{
		String cssClass = null;
		// Rows for classes under this package prefix get the serviceRow style, which colours their
		// text.
		if (child.getClassName().trim().startsWith("com.norbevia.developer.schemas.bibus"))
		{
			cssClass = "serviceRow";
		}
		
		writeTR(ps, getValues(child), subId, hasChildren, cssClass);
	}
	
	/*
	 * @see com.norbevia.mobile.server.perflog.metric.PerfMetricXMLCreator#processCallNodeChildren(java.io.PrintStream, com.norbevia.mobile.server.perflog.metric.CallNode, java.lang.String)
	 */
	protected void processCallNodeChildren(PrintStream ps, CallNode node, String id)
	{
		List<CallNode> children = node.getChildren();
		if (!children.isEmpty())
		{
			// Sum of the children's times, used for the Direct Calls total and average and to
			// derive the time outside them.
			int totalDirectTime = getTotalTime(children);
			
			// Direct Calls
			String dcId = id + ID_DELIMITER + 1;
			int numCalls = children.size();
			writeTR(ps, getValues("Direct Calls:", getTotalCalls(children), "", "", totalDirectTime, getAvgTime(totalDirectTime,numCalls)), dcId, true, "daCallRow");

			int index = 0;
			for (CallNode child : children)
			{
				String subId = dcId + ID_DELIMITER + ++index;
				processCallNode(ps, child, subId);
			}
						
			// Time outside Direct Calls
			String odcId = id + ID_DELIMITER + 2;		
			// Call time minus the summed direct child times; for a 100 ms call whose children take
			// 30 and 45, this shows 25.
			writeTR(ps, getValues("Outside Direct Calls:", "", "", "", String.valueOf(node.getTime() - totalDirectTime)), odcId, false, "daCallRow");

			// All Calls
			String acId = id + ID_DELIMITER + 3;		
			List<CallNode> allCalls = node.getAllCalls();
			// All Calls rows are flat: each entry is written as a leaf with no toggle link and
			// without its own summaries.
			writeTR(ps, getValues("All Calls:"), acId, (!allCalls.isEmpty()), "daCallRow");

			index = 0;
			for (CallNode child : allCalls)
			{
				String subId = acId + ID_DELIMITER + ++index;		
				writeTR(ps, child, subId, false);
			}			
		}
	}

	/**
	 * Truncates to two decimals through integer division: time 10 over 3 calls gives 1000 / 3 =
	 * 333, shown as 3.33. The only caller passes the size of a non-empty child list, so numCalls
	 * is not zero there.
	 */
	private double getAvgTime(int time, int numCalls) {
		return ((time * 100) / numCalls) / 100.0;
	}
			
	private String[] getValues(CallNode cn)
	{
		// Argument order matches the nine header columns, leaving the tenth cell as &nbsp;.
		return getValues(cn.getMethod(), cn.getNumCalls(), cn.getMinTime(), cn.getMaxTime(), cn.getTime(),cn.getAvgTime(), cn.getClassName(), cn.getStartEndTimestamp(), cn.getDescription());
	}

	private void writeTR(PrintStream ps, String[] values, String id, boolean hasChildren)
	{
		writeTR(ps, values, id, hasChildren, null);
	}
		
	private void writeTR(PrintStream ps, String[] values, String id, boolean hasChildren, String cssClass)
	{
		// The id is written unescaped; the ids built in this class contain only digits and
		// delimiters.
		ps.print(TR_INDENT + "<tr id=\"" + id + "\"");
		if (id.contains(ID_DELIMITER))
		{
			// only the top row is visible initially
			ps.print(" style=\"display:none;\"");
		}
		if (cssClass != null)
			ps.print(" class=\"" + cssClass + "\"");
		
		ps.print(" onmouseover=\"highlightRow(this)\"");
		ps.print(" onmouseout=\"resetRow(this)\"");
		ps.print(" onclick=\"clickRow(this)\"");
		
		ps.println(">");
		
		writeTD(ps, values[0], id, hasChildren);
		for (int i = 1; i < values.length; i++)
		{
			// values.length - 3 is index 7 when ten values are passed, the Timestamp column, so
			// timestamps do not wrap.
			String nowrap = (i == values.length - 3) ? " nowrap" : "";
			// Numeric cells are right-aligned; "&nbsp;" and text fall back to left alignment
			// because parsing them throws.
			String align = isNumeric (values[i]) ? "right" : "left";
			ps.println(TD_INDENT + "<td align=\"" + align + "\"" + nowrap + ">" + values[i] + "</td>");
		}

		ps.println(TR_INDENT + "</tr>");
	}

	private boolean isNumeric(String s) {
		try {
			Double.parseDouble(s);
			return true;
		} catch (Exception e) {
			return false; 
		}
	}

	/**
	 * Header cells use th and get none of the id, click handlers or alignment that body rows get.
	 */
	private void writeHeadTR(PrintStream ps, String [] values)
	{
		ps.println(TR_INDENT + "<tr>");
		for (String value: values) {
			ps.println(TD_INDENT + "<th>" + value + "</th>");
		}
		ps.println(TR_INDENT + "</tr>");
	}			
	
	private void writeTD(PrintStream ps, String value, String id, boolean hasChildren) 
	{
		int depth = new StringTokenizer(id, ID_DELIMITER).countTokens();
		ps.print(TD_INDENT + "<td style=\"padding-left:" + (depth * INDENT_RATIO) + "px;\">");

		// Only rows with children get the link that calls toggle; its text is the already escaped
		// first value.
		if (hasChildren)
		{
			ps.println("<a href=\"#\" onclick=\"toggle(event, this)\">" + value + "</a></td>");
		}
		else 
		{
			ps.println(value + "</td>");
		}
	}

	
}
