/*
 * Static, stateless helpers that write values as SQL literals and convert between java.sql date
 * types and Calendar.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMStringHelper2;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Methods used to manipulate jdbc data.
 */
public class DBHelper
{
	private final static char QUOTE = '\'';

	/**
	 * This method escapes a string's single-quotes and returns
	 * a string that can be used in a SQL statement.
	 */
	public static String quoteString(String in)
	{
		// A null input counts as empty and yields the literal ''. Each single quote is doubled, so
		// it's becomes 'it''s'.
		int length = (in == null) ? 0 : in.length();
		// DB-TODO: optimize
		StringBuffer out = new StringBuffer(2 + length);

		out.append(QUOTE);
		for (int i = 0; i < length; i++)
		{
			char ch = in.charAt(i);
			switch (ch)
			{
				case QUOTE :
					out.append("''");
					break;
				default :
					out.append(ch);
					break;
			}
		}
		out.append(QUOTE);
		return out.toString();
	}

	public static String quoteTimestamp(Calendar dt)
	{
		// example: {ts '2004-03-23 14:44:44'}
		String fmt = "{ts '" + CMStringHelper2.formatDateTime(dt) + "'}";
		return fmt;
	}

	public static String quoteDate(Calendar dt)
	{
		// example: {d '2004-03-23'}
		String fmt = "{d '" + CMStringHelper2.formatDate(dt) + "'}";
		return fmt;
	}
	
	public static String quoteTime(Calendar dt)
	{
		// example: {t '14:44'}
		String fmt = "{t '" + CMStringHelper2.formatTime(dt) + "'}";
		return fmt;
	}
	
	public static Calendar dateToCalendar(Date dt){
		if(dt == null)
			return null;
		
		// The Calendar uses the default time zone and locale, but is set to the same millisecond
		// instant. As in the other converters, null in gives null out.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dt.getTime());
		return cal;
	}
	
	public static Calendar tsToCalendar(Timestamp ts){
		if(ts == null)
			return null;
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ts.getTime());
		return cal;
	}
	
	public static Date calendarToDate(Calendar cal){
		if(cal == null)
			return null;
		
		// Keeps the calendar's full millisecond value, so any time of day is carried into the
		// java.sql.Date unchanged.
		Date date = new Date(cal.getTimeInMillis());
		return date;
	}
}
