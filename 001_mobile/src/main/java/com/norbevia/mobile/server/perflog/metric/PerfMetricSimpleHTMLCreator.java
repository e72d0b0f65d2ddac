package com.norbevia.mobile.server.perflog.metric;

import java.io.File;
import java.io.PrintStream;
import java.util.List;

/*
 * Simpler version of the PerfMetricHTMLCreator without the direct, outside and all calls summary rows.
 * 
 */
public class PerfMetricSimpleHTMLCreator extends PerfMetricHTMLCreator
{
    
    public PerfMetricSimpleHTMLCreator(File outputFile, List<LogLine> logLines) 
    {
    	super(outputFile, logLines);
    }
    
	/*
	 * @see com.norbevia.mobile.server.perflog.metric.PerfMetricHTMLCreator#processCallNodeChildren(java.io.PrintStream, com.norbevia.mobile.server.perflog.metric.CallNode, java.lang.String)
	 */
	@Override
	protected void processCallNodeChildren(PrintStream ps, CallNode node, String id)
	{
		List<CallNode> children = node.getChildren();
		if (!children.isEmpty())
		{
			int index = 0;
			for (CallNode child : children)
			{
				String subId = id + ID_DELIMITER + ++index;
				processCallNode(ps, child, subId);
			}			
		}
	}

}
