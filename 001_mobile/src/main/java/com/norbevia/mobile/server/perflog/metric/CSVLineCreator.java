package com.norbevia.mobile.server.perflog.metric;

/**
 * Writes each token as a comma-separated field, and ignores the width and justification arguments.
 */
public class CSVLineCreator extends TXTLineCreator
{
    protected CSVLineCreator(ColWidth colWidth)
    {
        super(colWidth);
    }

    @Override
    protected void appendToken(String token, StringBuffer sb, int maxLen, boolean leftJustified)
    {
        // No comma before the first field, so a line never starts with a separator.
        if (sb.length() != 0)
        {
            sb.append(",");
        }
        
        // double quotes are replaced so they do not break the CSV fields
        sb.append(token.replaceAll("\"", "'"));
    }
}
