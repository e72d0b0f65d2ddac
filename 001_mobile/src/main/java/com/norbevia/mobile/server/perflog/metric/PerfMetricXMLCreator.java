/*
 * Builds a tree of servers, threads and nested calls from an ordered list of log lines and writes
 * it out, as XML here and in other forms through subclasses that replace writeDocument.
 * createDocument opens the output file, calls getServerNodes to rebuild the tree by pairing START
 * and FINISH lines on a stack, then hands the tree to writeDocument and closes the stream even on
 * failure. The XML writer recurses from server to thread to call, and each call with children is
 * followed by its direct calls, the time outside them and a flat list from getAllCalls. Text
 * values pass through encodeXml.
 */
package com.norbevia.mobile.server.perflog.metric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class PerfMetricXMLCreator implements IPerfMetricConstants
{
	private static final String TAG_SERVER  = "server";
	private static final String TAG_THREAD  = "thread";
	private static final String TAG_PERF_METRIC  = "perfMetric";
	private static final String TAG_DIRECT_CALLS  = "directCalls";
	private static final String TAG_ALL_CALLS  = "allCalls";
	private static final String TAG_CALL  = "call";
	private static final String TAG_OUTSIDE_DIRECT_CALLS = "timeOutsideDirectCalls";

	private File outputFile;

	private List<LogLine> logLines;	
	
	public PerfMetricXMLCreator(File outputFile, List<LogLine> logLines) 
	{
		this.outputFile = outputFile;
		this.logLines = logLines;
	}
	
	/**
	 * Creates the output file from the logLines.
	 * 
	 * @throws IOException
	 */
	public void createDocument() throws IOException
	{
		PrintStream ps = null;
		try
		{
			ps = new PrintStream(new FileOutputStream(outputFile));
			// The tree is rebuilt from the stored log lines on every call; nothing is cached
			// between calls.
			List<ServerNode> serverNodes = getServerNodes ();
			writeDocument(ps, serverNodes);
		}
		finally
		{
			// Closing in finally releases the file even when building or writing the tree throws.
			if (ps != null) ps.close();
		}
	}	
	
	/**
	 * Writes the document from the supplied List of ServerNodes.
	 * 
	 * @param ps
	 * @param serverNodes
	 */
	protected void writeDocument(PrintStream ps, List<ServerNode> serverNodes)
	{
		printXMLHeader(ps);
		ps.println("<" + TAG_PERF_METRIC + ">"); 
		for (ServerNode sNode : serverNodes)
		{
			// Each nesting level indents by three more spaces.
			processServerNode(ps, sNode, "   ");
		}
		ps.println("</" + TAG_PERF_METRIC + ">"); 		
	}
	
	private void printXMLHeader(PrintStream ps)
	{
		ps.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	}

	private void processServerNode(PrintStream ps, ServerNode sNode, String indent)
	{		
		ps.println(indent + "<" + TAG_SERVER + " name=\"" + encodeXml(sNode.getServer()) + "\">");
		
		for (ThreadNode tNode : sNode.getThreadNodes()) 
		{
			processThreadNode(ps, tNode, indent + "   ");
		}
		
		ps.println(indent + "</" + TAG_SERVER + ">");
	}

	private void processThreadNode(PrintStream ps, ThreadNode tNode, String indent)
	{
		ps.println(indent + "<" + TAG_THREAD + " name=\"" + encodeXml(tNode.getThread()) + "\" start=\"" + encodeXml(tNode.getStartTimestamp()) + "\" end=\"" + encodeXml(tNode.getEndTimestamp()) + "\">");
		
		for (CallNode callRoot : tNode.getCallRoot().getChildren()) 
		{
			processCallNode(ps, callRoot, indent + "   ");
		}
		
		ps.println(indent + "</" + TAG_THREAD + ">");	
	}
	
	private void processCallNode(PrintStream ps, CallNode cNode, String indent)
	{
		String subIndent = indent + "   ";
		
		// A call without children is written as a self-closing element; one with children wraps
		// the summary elements produced by processCallNodeChildren.
		ps.print(subIndent + "<" + TAG_CALL + getAttributes(cNode, ps));
		if (cNode.hasChildren())
		{
			ps.println(">");
			processCallNodeChildren(ps, cNode, subIndent + "   ");
			ps.println(subIndent + "</" + TAG_CALL + ">");
		}
		else
		{
			ps.println("/>");
		}
	}

	private void processCallNodeChildren(PrintStream ps, CallNode node, String indent)
	{
		List<CallNode> children = node.getChildren();		
		if (!children.isEmpty())
		{
			// Total of the direct children's times; the outside value is the node's time minus
			// this, for example 100 - (30 + 45) = 25.
			int totalDirectTime = getTotalTime (children);
			
			// Direct Calls
			ps.println(indent + "<" + TAG_DIRECT_CALLS + " numMethods=\"" + children.size() + "\" totalCalls=\"" + getTotalCalls(children) + "\" totalTime=\"" + totalDirectTime + "\">");
			for (CallNode child : children)
			{
				processCallNode(ps, child, indent);
			}
			ps.println(indent + "</" + TAG_DIRECT_CALLS + ">");
			
			// Time outside Direct Calls
			ps.print(indent + "<" + TAG_OUTSIDE_DIRECT_CALLS+  ">");
			ps.print(String.valueOf(node.getTime() - totalDirectTime));
			ps.println("</" + TAG_OUTSIDE_DIRECT_CALLS + ">");

			// All Calls
			List<CallNode> allCalls = node.getAllCalls();
			// Unlike the direct calls, these entries are always written self-closing, so calls
			// nested under them are not repeated here.
			ps.println(indent + "<" + TAG_ALL_CALLS + " numMethods=\"" + allCalls.size() + "\" totalCalls=\"" + getTotalCalls(allCalls) + "\" totalTime=\"" + getTotalTime(allCalls) + "\">");
			for (CallNode child : allCalls)
			{
				String subIndent = indent + "   ";
				ps.println(subIndent + "<" + TAG_CALL + getAttributes(child, ps) + "/>");
			}			
			ps.println(indent + "</" + TAG_ALL_CALLS + ">");
		}
	}

	/**
	 * Sums per-node call counts rather than counting nodes: two nodes called 3 and 4 times give 7;
	 * an empty list gives 0.
	 */
	protected int getTotalCalls(List<CallNode> calls) 
	{
		int totalCalls = 0;
		for (CallNode node : calls) 
		{
			totalCalls += node.getNumCalls();
		}
		return totalCalls;
	}

	/**
	 * Sums node times into an int; an empty list gives 0.
	 */
	protected int getTotalTime(List<CallNode> calls) 
	{
		int totalTime = 0;
		for (CallNode node : calls) 
		{
			totalTime += node.getTime();
		}
		return totalTime;
	}
			
	/**
	 * Builds the attribute text shared by nested and flat call elements; text fields are escaped
	 * and numbers written as they are.
	 */
	private String getAttributes(CallNode node, PrintStream ps)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(" method=\"" + encodeXml(node.getMethod()) + "\"");
		int numCalls = node.getNumCalls();
		sb.append(" numCalls=\"" + numCalls + "\"");
		sb.append(" minTime=\"" + node.getMinTime() + "\"");
		sb.append(" maxTime=\"" + node.getMaxTime() + "\"");
		sb.append(" totalTime=\"" + node.getTime() + "\"");
		sb.append(" avgTime=\"" + node.getAvgTime() + "\""); 
		sb.append(" class=\"" + encodeXml(node.getClassName()) + "\"");
		sb.append(" description=\"" + encodeXml(node.getDescription()) + "\"");
		return sb.toString();
	}
	
	/**
	 * Log lines must be grouped by server and thread and ordered in time: a new ServerNode starts
	 * whenever the server differs from the previous line and a new ThreadNode whenever the thread
	 * differs, so a server or thread that reappears later gets a second node.
	 */
	private List<ServerNode> getServerNodes()
	{
		List<ServerNode> serverNodes = new ArrayList<ServerNode>();
		
		Stack<CallNode> stack = new Stack<CallNode>();
		CallNode currentCallRoot = null;
		ServerNode currentSN = null;
		ThreadNode currentTN = null;

		ThreadNode prevTN = null;
		LogLine prevLine = null;
				
		for (LogLine line : logLines)
		{
			String server = line.getServer();
			String thread = line.getThread();
			String status = line.getStatus();
			
			if (currentSN == null || !currentSN.getServer().equals(server)) 
			{
				currentSN = new ServerNode(server);
				serverNodes.add(currentSN);
				// Clearing the thread forces a new ThreadNode for the first line of the new server
				// even when the thread name repeats.
				currentTN = null;
			}
			
			if (currentTN == null || !currentTN.getThread().equals(thread))
			{
				// The finished thread ends at the timestamp of the last line seen before this
				// switch.
				if (prevTN != null) {
					prevTN.setEndTimestamp(prevLine.getTimestamp());
				}
				currentTN = new ThreadNode(thread);
				currentTN.setStartTimestamp(line.getTimestamp());				
				currentSN.addThreadNode(currentTN);

				// Each thread gets a root node with null class, method and description; only its
				// children, the thread's top-level calls, are written out.
				currentCallRoot = new CallNode(null, null, null);
				currentTN.setCallRoot(currentCallRoot);
				prevTN = currentTN;
			}
			
			// START pushes an open node; lines with any status other than START or FINISH only
			// affect grouping and timestamps.
			if (status.equals("START"))
			{
				CallNode node = new CallNode(line.getClassName(), line.getMethod(), line.getDescription()); 
				node.setStartTimestamp(line.getTimestamp());
				stack.push(node);
			}
			else if (status.equals("FINISH"))
			{
				// FINISH closes the most recently opened call, so STARTs and FINISHs must nest; a
				// FINISH with an empty stack makes Stack.pop throw EmptyStackException. The stack
				// is not reset when the thread changes.
				CallNode node = stack.pop();
				node.setTime(line.getTime());				
				node.setEndTimestamp(line.getTimestamp());
				// The parent is the still-open enclosing call, or the thread's root when no call
				// is open.
				node.setParent(stack.isEmpty() ? currentCallRoot : stack.peek());				
			}
			prevLine = line;
		}
		// The last thread has no later switch, so it ends at the final line's timestamp; an empty
		// log returns an empty list.
		if (prevTN != null && prevLine != null) prevTN.setEndTimestamp(prevLine.getTimestamp());
		return serverNodes;
	}

	protected String encodeXml(String in) 
	{
		// A null input yields an empty string. Quotes and apostrophes are escaped so the result
		// fits in attribute values as well as text, for example a<b"c becomes a&lt;b&quot;c.
		int length = (in == null) ? 0 : in.length ();
		StringBuffer out = new StringBuffer (length);

		for (int i = 0; i < length; ++i) {
			char ch = in.charAt (i);
			switch (ch) {
				case '<': out.append ("&lt;"); break;
				case '>': out.append ("&gt;"); break;
				case '&': out.append ("&amp;"); break;
				case '\'': out.append ("&#39;"); break;
				case ']': out.append ("&#93;"); break;
				case '"': out.append ("&quot;"); break;
				default: out.append (ch);
			}
		}
		return out.toString ();
	}		
}
