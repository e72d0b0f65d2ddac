package com.norbevia.mobile.common;

/**
 * Date/time formatting services. Classes that need to format dates/times
 * should do so using this interface.
 */
public interface ILocaleFormatter
{
    /**
     * Takes a date/time given as milliseconds since Jan 1, 1970 and
     * formats it in the locale's normal way.
     * 
     * @param timestamp the date to render.
     * @return the rendered date. 
     */
    public String formatDateLong(long timestamp);

    /**
     * Takes a time of day given as milliseconds since midnight, Jan 1, 1970
     * (which gives hours, minutes, seconds and fractional seconds) and 
     * formats it in the locale's normal way.
     * 
     * @param timestamp the time to render.
     * @return the rendered time.
     */
    public String formatTime(long timestamp);
}
