// Stand-in for the dispatcher SDK class com.norbevia.pogo.handlers.tracking.ConversationContextRoundTripHelper: reads a conversation context sent back by a client as a pps_tracking string.
package com.norbevia.pogo.handlers.tracking;

public class ConversationContextRoundTripHelper
{
    private String affinityStrength;
    private String id;
    private String nodeId;
    private String processId;
    private String status;

    public ConversationContextRoundTripHelper()
    {
    }

    /**
     * Reads "affinityStrength;id;nodeId;processId;status", e.g. "5;42;&lt;pp64guid&gt;;1;working";
     * fields missing at the end stay null.
     */
    public void parseTrackingString(String tracking)
    {
        String[] fields = tracking.split(";", -1);
        affinityStrength = field(fields, 0);
        id = field(fields, 1);
        nodeId = field(fields, 2);
        processId = field(fields, 3);
        status = field(fields, 4);
    }

    private static String field(String[] fields, int index)
    {
        return index < fields.length ? fields[index] : null;
    }

    public String getAffinityStrength()
    {
        return affinityStrength;
    }

    public String getId()
    {
        return id;
    }

    public String getNodeId()
    {
        return nodeId;
    }

    public String getProcessId()
    {
        return processId;
    }

    public String getStatus()
    {
        return status;
    }
}
