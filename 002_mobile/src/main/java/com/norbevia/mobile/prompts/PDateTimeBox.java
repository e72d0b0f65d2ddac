package com.norbevia.mobile.prompts;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The prompting equivalent of {@link DateTimeBox}.
 * A {@link #getValueType() <code>valueType</code>} specifies whether this prompt is to be used to prompt for a <code>DATE</code>, <code>TIME</code>, <code>DATETIME</code> or <code>INTERVAL</code>.
 * <code>DATE</code>, <code>TIME</code>, and <code>DATETIME</code> map to the Java native types given below, whereas <code>INTERVAL</code> maps to a <code>java.util.Date</code>.
 * For each of  <code>DATE</code>, <code>TIME</code>, <code>DATETIME</code>, and <code>INTERVAL</code>, use {@link getDateUI()} for determining the <code>UI</code> below.
 * <PRE>
 * DATE == java.util.Date
 * TIME == java.util.Date
 * DATETIME == java.util.Date
 *
 *
 * UI for DATE:
 *      N/A:  .isAllowTextEditing() == ??
 *      N/A:  .isAllowCalendarPopup() == ?
 *      N/A:  .getTimeUI() == simple,
 *      N/A:  .getClockMode() == ?
 * UI for TIME:
 *      "simple":  combobox for entering hour, minute, second, milliseconds
 *      "spinbox": spinbox for entering hour, minute, second, milliseconds
 *      "textbox" + + .isAllowTextEditing() : a textbox that allows user to type in the time
 *      "textbox" + + .isAllowCalendarPopup() : a textbox with button that allows user to display a popup that allows for entering the time
 *                     + .getClockMode(): == "12-hr" or "24-hr"
 *
 * UI for DATETIME:
 *      "calendar": calendar component
 *      "textbox" + + .isAllowTextEditing() : a textbox that allows user to type in the time
 *      "textbox" + + .isAllowCalendarPopup() : a textbox with button that allows user to display a popup that allows for entering the date
 *                     + .getTimeUI(): to display time component using values specified by getTimeUI()
 *                     + .getClockMode(): == "12-hr" or "24-hr"
 *
 * UI for INTERVAL:
 *      "simple": textbox for entering hour, minute, second, milliseconds
 *      "masked": textbox for entering hour, minute, second, milliseconds
 * </PRE>
 */
public class PDateTimeBox extends com.norbevia.mobile.prompts.Prompt {
	/** <code>valueType=DATE</code> indicates the prompt is to be used to prompt for a date, and the underlying <code>java</code> type is <code>java.util.Date</code>. */
public	static final String DATE="DATE";
	/** <code>valueType=TIME</code> indicates the prompt is to be used to prompt for a time, and the underlying <code>java</code> type is <code>java.util.Date</code>. */
public	static final String TIME="TIME";
	/** <code>valueType=DATETIME</code> indicates the prompt is to be used to prompt for a datetime, and the underlying <code>java</code> type is <code>java.util.Date</code>. */
public	static final String DATETIME="DATETIME";
	/** <code>valueType=INTERVAL</code> indicates the prompt is to be used to prompt for a datetime interval, and the underlying <code>java</code> type is <code>java.util.Date</code>. */
public	static final String INTERVAL="INTERVAL";

    /** Return interval value in days unit. */
public  static final int DAYS = 0;
    /** Return interval value in hours unit. */
public  static final int HOURS = 1;
    /** Return interval value in minutes unit. */
public  static final int MINUTES = 2;
    /** Return interval value in seconds unit. */
public  static final int SECONDS = 3;
    /** Return interval value in milliseconds unit. */
public  static final int MILLISECONDS = 4;
    /** Calendar should be displayed in Gregorian format. */
public	static final String GREGORIAN = "GREGORIAN";
   	/** Calendar should be displayed in Imperial format. */
public	static final String IMPERIAL = "IMPERIAL";

    /** <code>valueType</code> */
    private String valueType;
    /** <code>calendarType</code>. */
    private String calendarType;
    /** Flag indicating whether to display seconds field. Default is false. */
    private boolean displaySeconds;
    /** Flag indicating whether to display milliseconds field. Default is false. */
    private boolean displayMilliSeconds;
    /** First selectable date field. Specified time component defaults to 00:00:0.000 */
    private Date firstDate;
    /** Last selectable date field. Specified time component defaults to 23:59:59.999 */
    private Date lastDate;
    /** DateUI  */
    private String dateUI;
    /** TimeUI  */
    private String timeUI;
    /** ClockMode  */
    private String cmode;

    private static final String DATETIMEFORMAT_USE = "yyyy-MM-ddTHH:mm:ss.SSS";
    private static final String DATETIMEFORMAT2_USE = "yyyy-MM-ddTHH:mm:ss";
    private static final String DATETIMEFORMAT2 = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String DATEFORMAT = "yyyy-MM-dd";
    private static final String TIMEFORMAT = "HH:mm:ss.SSS";

    /**
     * Creates a new PDateTimeBox prompt for the specified valueType.
     */
public	PDateTimeBox(String valueType){
    	this.valueType = valueType;
	}
    /**
     * Creates a new PDateTimeBox prompt
     */
public PDateTimeBox() { };
    /**
     * Returns the tag of this prompt element, which depends on the valueType.
     * @return "PDate", "PTime", "PDTime" or "PIntrvl"
     */
public final String getTag(){
    	if (valueType != null) {
    		// valueType is compared by reference, so it only matches the constants when it was set
    		// through setValueType, which interns it, or passed as the literal constant; any other
    		// string falls through to "PDTime".
    		if (valueType == DATE)
    			return "PDate";
    		else if (valueType == TIME)
    			return "PTime";
    		else if (valueType == DATETIME)
    			return "PDTime";
    		else if (valueType == INTERVAL)
    			return "PIntrvl";
    	}
        return "PDTime";
	}

    /** Sets the valueType. */
public final void setValueType(String valueType){
        // Interning is what makes the == comparisons against DATE, TIME, DATETIME and INTERVAL
        // throughout this class work; a null argument throws NullPointerException here.
        this.valueType = valueType.intern();
    }
    /** Sets the CalendarType. */
public final void setCalendarType(String calendarType){
        // A null calendarType throws NullPointerException from intern().
        this.calendarType = calendarType.intern();
    }
    /** Sets whether seconds should be displayed. */
public final void setDisplaySeconds(boolean displaySeconds){
        this.displaySeconds = displaySeconds;
    }
    /** Sets whether milliseconds should be displayed. */
public final void setDisplayMilliSeconds(boolean displayMilliSeconds){
        this.displayMilliSeconds = displayMilliSeconds;
    }
    /**
     * Sets the first selectable date field.
     */
public final void setFirstDate(Date firstDate){
        this.firstDate = firstDate;
    }
    /**
     * Sets the last selectable date field
     */
public final void setLastDate(Date lastDate){
        this.lastDate = lastDate;
    }

/**
 * Fixed type code for this prompt kind; callers switch on it, so it must stay distinct from the
 * other prompt classes.
 */
public final int type(){ return 3; }

public void setDateUI(String ui){
	dateUI = ui;
}
public String getDateUI(){
	return dateUI;
}

public void setTimeUI(String ui){
	timeUI = ui;
}
public String getTimeUI(){
	return timeUI;
}
public void setClockMode(String ui){
	cmode = ui;
}
public String getClockMode(){
	return cmode;
}

/** Calls {@link #getDefaults() getDefaults} to get a <code>Hashtable</code> of default values, and then converts each value in the hashtable to a <code>Date</code>.
         *  The valueType specifies which string parsing function is to be used to parse the values, and then the parsed value asigned into the <code>Date</code>.
         */
public final Date[] getDefaultsValuesAsDates(){
    	Hashtable selections = getDefaults();
    	// Both a missing and an empty defaults table yield an empty array, never null.
    	if (	selections == null  || (selections != null && selections.size() == 0 ))
    		return new Date[0];
		Date[] result = new Date[selections.size()];
		int i = 0;
		for (Enumeration en = selections.elements(); en.hasMoreElements(); ) {
			// Defaults are stored as strings; the parser is picked per value type, and DATE and
			// DATETIME both go through parseDateTime.
			String value = (String)en.nextElement();
			if (getValueType() == PDateTimeBox.INTERVAL) {
				result[i++] = parseInterval(value);
			} else if (getValueType() == PDateTimeBox.TIME) {
				result[i++] = CMStringHelper.parseTime(value);
			} else {
				result[i++] = CMStringHelper.parseDateTime(value);
			}
		}
		return result;
	}

public final String getValueType(){
        return valueType;
    }

public final String getCalendarType(){
        return calendarType;
    }

public final boolean isDisplaySeconds(){
        return displaySeconds;
    }

public final boolean isDisplayMilliSeconds(){
        return displayMilliSeconds;
    }

public final Date getFirstDate(){
        return firstDate;
    }

public final Date getLastDate(){
       return lastDate;
    }

public boolean isAcceptable(Object value) throws CMException {
	Date[] d;
        // A null value is accepted for optional prompts and rejected with 1404 for required ones.
        if(isNull(value)){
            if(isRequired())
          		  throw new CMException(1404, new String[] {getLabel()});
            else
                return true;
        }
        if (value instanceof Date []) {
        	d = (Date[]) value;
        } else if (value instanceof Date ) {
        	d = new Date[] { (Date) value };
        } else {
            throw new IllegalArgumentException("PDateTimeBox accepts Date[] only");
        }
        // A required range prompt needs exactly two values, start and end.
        if(isRequired() && (d.length==0 || (isRange() && d.length!=2)))
            throw new CMException(1404, new String[] {getLabel()});
        // validate that is there are 2 values in range specified,
        // the first value is before the 2nd value in range. If not
        // then throw an exception
        if (isRange() && getValueType() != INTERVAL && d.length==2 && d[0] != null && d[1] != null && after(d[0], d[1]))
           throw new CMException(1403, new String[] {getLabel(), toString(d[1])});
        // required and valuetype interval and days = 0 and hours = 0 and minutes = 0 and seconds = 0
        // and milliseconds = 0
        if ( isRequired() && getValueType() == INTERVAL && d[0].getTime() == 0)
            throw new CMException(1404, new String[] {getLabel()});
        // validate that each value is between firstDate and lastDate. If not then
        // throw an exception
        if (getFirstDate() != null && getLastDate() != null) {
            // Bounds are checked only when both first and last dates are set; a single bound is
            // ignored.
            for (int i = 0; i < d.length; i++) {
            	if (d[i] != null && (before(d[i], getFirstDate()) || after(d[i], getLastDate()))) {
            		throw new CMException(1400, new String[] {getLabel(), toString(getFirstDate()), toString(getLastDate())});
            	}
            }
        }
        return true;
    }


public Object createAcceptableValueFromString(String p) {
	// Parsing uses parseDate whatever the value type, unlike parse(), which picks a parser per
	// type.
	return CMStringHelper.parseDate(p);
}

    /** Comparison function for dates */
public static boolean after(Date d1, Date d2) {
    	return d1.getTime() > d2.getTime();
    }

    /** Comparison function for dates */
public static boolean before(Date d1, Date d2) {
  	return d1.getTime() < d2.getTime();
}

    /**
     * Converts the object value(s) into a Prompt XML.
     * <blockquote><code><pre>
     *      The format will be like this,
     *      <promptValues>
     *			<useValue>DateTimeString</useValue>
     *			<displayValue>LocalizedString</displayValue>
     *		</promptValues>
     *		...
     *		<values>
     *			<RangePValue>
     *				<inclusive>true</inclusive>
     *				<start>
     *					<inclusive>true</inclusive>
     *					<useValue>DateTimeString</useValue>
     *				</start>
     *				<end>
     *					<inclusive>true</inclusive>
     *					<useValue></useValue>
     *				</end>
     *			</RangePValue>
     *		</values>
     *		or
     *		<SimplePValue>
     *			<inclusive>true</inclusive>
     *			<useValue>DateTimeString</useValue>
     *		</SimplePValue>
     *	</blockquote>
     * </pre></code>
     */
public final String toPromptAnswers(Object value) {
        StringBuffer buff=new StringBuffer();
        buff.append("<values>");
        boolean allEmpty = true;
        // For an optional prompt with no value, an empty values element is still emitted.
        if(isNull(value)){
            // a mandatory prompt without a value yields an empty answer
            if(isRequired())
                return "";
        } else {
            Date[] v;
            if(value instanceof Date){
                v=new Date[]{(Date)value};
            } else {
                v=(Date[])value;
            }
            StringBuffer tempBuff = new StringBuffer();
            int i;
            for(i=0;i<v.length;i++){
                tempBuff.append("<item>");
                PDateTimeBox box = this;
                // range prompts consume the values in start/end pairs
                if(box.isRange() && v.length>i+1){
                    tempBuff.append("<RangePValue>");
                    tempBuff.append("<inclusive>true</inclusive>");
               
                    // Reads the start and advances i to the end, so together with the loop
                    // increment each pair takes two slots.
                    Date start = v[i++];
                    // A null start or one at Long.MIN_VALUE omits the start element and leaves the
                    // range open at that side.
                    if (start!= null && start.getTime() > Long.MIN_VALUE) {
                    	tempBuff.append("<start>");
                    	if (start.toString().length() != 0)
                    		allEmpty = false;
                        tempBuff.append("<inclusive>true</inclusive><useValue>" + toLongString(start) + "</useValue>");
                        tempBuff.append("</start>");
                    } 
                    Date end = v[i];
                    if (end!= null && end.getTime() > Long.MIN_VALUE) {
	                	if (end.toString().length() != 0)
	                		allEmpty = false;
                    	tempBuff.append("<end>");
	                    tempBuff.append("<inclusive>true</inclusive><useValue>" + toLongString(end) + "</useValue>");
	                    tempBuff.append("</end>");
                    }
                    // A null end omits the end element, like a null start, and the range is still closed.
                    tempBuff.append("</RangePValue>");
                } else {
                    Date start = v[i];
                    if (start!= null && start.getTime() > Long.MIN_VALUE) {
	                    if (start.toString().length() != 0)
	                    	allEmpty = false;
             			tempBuff.append("<SimplePValue>");
                    	tempBuff.append("<inclusive>true</inclusive><useValue>" + toLongString(start) + "</useValue>");
                    	tempBuff.append("</SimplePValue>");
               		}
                }
                    tempBuff.append("</item>");
                
            }
            // Optional prompts emit their items only if at least one non-null value was written;
            // required prompts always do.
            if (isRequired())
            	buff.append(tempBuff.toString());
            else
            	if (!allEmpty)
            		buff.append(tempBuff.toString());

        }
        buff.append("</values>");
        buff.append("</promptValues>");
        // The header is inserted last because it depends on allEmpty, which is known only after
        // the loop.
        buff.insert(0, this.createPromptValues(allEmpty));
        return buff.toString();
    }

public static Date toDate(String s) {
        return CMStringHelper.parseDateTime(s);
    }

public String toLongString(Date date) {
        // Truncating first keeps the string consistent with what the prompt displays.
        date = zeroOutFields(date);
        if (getValueType() == INTERVAL)
            return "P" + formatInterval( date, "'DT'h'H'm'M's.SSS'S'" ).toString();
        if (getValueType() == TIME)
            return CMStringHelper.format( date, PDateTimeBox.TIMEFORMAT ).toString();
		if (getValueType() == DATE)
        	return CMStringHelper.format( date, PDateTimeBox.DATEFORMAT ).toString() + "T" + "00:00:00"; 
        if (displayMilliSeconds)
            return CMStringHelper.format( date, PDateTimeBox.DATETIMEFORMAT_USE ).toString();
        // The seconds and no-seconds cases use the same format; seconds are already zeroed by
        // zeroOutFields when they are not displayed.
        if (displaySeconds)
            return CMStringHelper.format( date, PDateTimeBox.DATETIMEFORMAT2_USE ).toString();
        return CMStringHelper.format( date, PDateTimeBox.DATETIMEFORMAT2_USE ).toString();
    }

public String toString(Date date) {
        date = zeroOutFields(date);
        if (getValueType() == INTERVAL)
            return formatInterval( date, "' 'HH:mm:ss.SSS" ).toString();
        if (getValueType() == DATE)
        		return CMStringHelper.format( date, PDateTimeBox.DATEFORMAT ).toString();
        if (getValueType() == TIME)
        		return CMStringHelper.format( date, PDateTimeBox.TIMEFORMAT ).toString();
        return CMStringHelper.format( date, PDateTimeBox.DATETIMEFORMAT2 ).toString();
    }
    
public Date parse(String key)
{
    if (getValueType() == INTERVAL)
        return parseInterval(key);
    if (getValueType() == TIME)
          return CMStringHelper.parseTime( key );
    else
        return CMStringHelper.parseDateTime( key );
}

public Date zeroOutFields(Date d)
{
	// DATE values always lose seconds and milliseconds; range prompts otherwise keep full
	// precision.
	if ( getValueType() == DATE )
        return zeroFields(d, CALENDAR_FIELDS_SEC_MILLI);
	if ( !isRange()  && !displaySeconds)
        return zeroFields(d, CALENDAR_FIELDS_SEC_MILLI);
	if ( (!isRange() ) && !displayMilliSeconds)
		return zeroFields(d, CALENDAR_FIELDS_MILLI);
	return d;
}
    
public static Date parseInterval(String key)
	
	{
		boolean PFormat=false;
		// An empty key throws StringIndexOutOfBoundsException here.
		if(key.charAt(0)=='P')
			PFormat=true;
		if(PFormat){
			String conversion = key;
			conversion = CMStringHelper.replaceAll(conversion,"P","",false);
			// Rewrites the P form into "days hh:mm:ss.SSS", e.g. "P1DT2H3M4.5S" becomes "1
			// 2:3:4.5".
			conversion = CMStringHelper.replaceAll(conversion,"DT"," ",false);
			conversion = CMStringHelper.replaceAll(conversion,"H",":",false);
			// Without an S, M is the final unit and is only dropped; hours, minutes and seconds
			// are then left to parseTime.
			if(key.indexOf("S")!=-1){
				conversion = CMStringHelper.replaceAll(conversion,"M",":",false);
				conversion = CMStringHelper.replaceAll(conversion,"S","",false);
			}
			else
				conversion = CMStringHelper.replaceAll(conversion,"M","",false);
			key = conversion;
		}
		
		int where = key.indexOf(' ');
		Date d;
		// A leading space (where == 0) is not treated as a day separator.
		if (where > 0) {
			String s = key.substring(where).trim();
			d = CMStringHelper.parseTime(s);
			long days = Integer.parseInt( key.substring(0,where).trim() );
			long time = getTimeInMillis(d);
			// e.g. 2 days plus 01:00:00.000 gives 2*86400000 + 3600000 = 176400000 ms.
			d.setTime( days * 86400000L + time ); // 1 day = 86400 sec or 86400000 milliseconds
		} else {
			d = CMStringHelper.parseTime(key);
		}
		return d;
	}	
	
	/**
	 * It treats the date as a 24 hour interval
	 */
public static Date getTimeFromInterval(Date d) {
		// Hours are taken from what is left after whole days, so they stay below 24 for
		// non-negative values.
		long days = getDaysFromInterval( d );		
		long time = d.getTime() - days*86400000L;
		long hours = time / 3600000L;
		String h = "" + hours;
		if (hours < 10 )
			h = "0" + hours;
		time = time - hours * 3600000L;
		long mins = time / 60000L;
		String m = "" + mins;
		if (mins < 10 )
			m = "0" + mins;
		time = time - mins * 60000L;
		long secs = time / 1000L;
		String s = "" + secs;
		if (secs < 10 )
			s = "0" + secs;
		time = time - secs * 1000L;
		// Milliseconds are padded to three digits, e.g. 5 becomes "005".
		String ms = "" + time;
		if ( time < 10)
			ms = "00" + time;
		else if ( time < 100 )
			ms = "0" + time;
		return CMStringHelper.parseTime( h + ":" + m + ":" + s + "." + ms );
	}

	public static String formatInterval( Date d, String timeFormat) {
		int days = (int)getDaysFromInterval( d );
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// The day count is put before the formatted time-of-day, e.g. 1 day 02:00 with "'
		// 'HH:mm:ss.SSS" gives "1 02:00:00.000".
		return days+CMStringHelper.format(getTimeFromInterval(d), timeFormat);
	}

	public static long getDaysFromInterval(Date d) {
        // Integer division truncates toward zero, so negative intervals round toward zero rather
        // than down.
        return d.getTime() / 86400000; // 1 day = 86400 sec or 86400000 milliseconds
	}

	public static String[] intervalToArray(String s) {
        Date def = null;
        String[] values = new String[5];
        // default to empty
        for ( int i=0; i<values.length; i++ )
            values[i] = "";

        // parse the interval string into a date
		if (s == null)
			return values;
		if (s != null && s.length() > 0)
            def = PDateTimeBox.parseInterval(s);

        // if not null, init each field from date
        if (def != null) {
            Date time = getTimeFromInterval(def);
            Calendar c = Calendar.getInstance();
            c.setTime(time);
            for ( int i=0; i<values.length; i++ ) {
                int value=0;
                switch ( i ) {
                    case DAYS:
                        value = (int)getDaysFromInterval(def);
                        break;
                    case HOURS:
                        value = c.get(c.HOUR_OF_DAY);
                        break;
                    case MINUTES:
                        value = c.get(c.MINUTE);
                        break;
                    case SECONDS:
                        value = c.get(c.SECOND);
                        break;
                    case MILLISECONDS:
                        value = c.get(c.MILLISECOND);
                        break;	
                }
                values[i] = Integer.toString( value );
            }
        }

        return values;
    }

    public static long getTimeInMillis(Date d)
    {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
        return
            c.get(c.HOUR_OF_DAY)*3600000 +
            c.get(c.MINUTE)*60000 +
            c.get(c.SECOND)*1000 +
            c.get(c.MILLISECOND);
    }
    
    public static final int[] CALENDAR_FIELDS_SEC_MILLI = { Calendar.SECOND, Calendar.MILLISECOND };
    public static final int[] CALENDAR_FIELDS_MILLI = { Calendar.MILLISECOND };
    
public static Date zeroFields(Date d, int[] fields) {
        // A null field list falls back to clearing both seconds and milliseconds.
        if (fields == null) {
            fields = CALENDAR_FIELDS_SEC_MILLI;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        for (int i=0; i < fields.length; i++) {
            c.set(fields[i], 0);
        }
        return c.getTime();
    }
    
    
    /** { @inheritDoc } */
  public String toString() {
  	    
        return
                super.toString()+

                toStringEntry("displayseconds", isDisplaySeconds()) +
                toStringEntry("displaymilliseconds", isDisplayMilliSeconds()) +
                toStringEntry("clndr", getCalendarType()) +
                toStringEntry("dateui", getDateUI()) + 
                toStringEntry("dvalue", getDefaultValue()) +
                ( getValueType() == TIME ? toStringEntry("cmode", getClockMode()) : "")
                ;
	}

}
