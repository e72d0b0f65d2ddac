/*
 * Keeps a set of ints as a Vector of inclusive start-stop ranges ordered by start. Every insertion
 * goes to its sorted position, and compress then merges overlapping or adjacent ranges. remove
 * shrinks or splits the range holding an item. getString and parseString convert to and from the
 * comma-separated form, such as 1-3,7.
 */
package com.norbevia.mobile.common;

import java.util.Vector;

/**
 * Utility class for calculating/maintaining a list of ranges, and converting that list to/from strings.
 *
 * Ranges are formatted like this: <start>-<stop>.
 * Multiple elements are comma-delimited, like this:
 * 1,3,7,4
 *
 * Items are compressed into ranges automatically.
 *
 * Note that it is sorted by start INT.
 */
public class RangeList
{
    /**
     * Range objects, kept in order of start by every insertion path.
     */
    Vector ranges;

    public RangeList()
    {
        ranges = new Vector();
    }

    public boolean contains(int item)
    {
        int i = findRangeWithItem(item);
        return i != -1;
    }

    /**
     * An item that is already covered is ignored; otherwise a one-item range is inserted and
     * compress merges it with its neighbours, so adding 4 to 1-3,5-6 gives 1-6.
     */
    public void add(int item)
    {
        int i = findRangeWithItem(item);
        if (i != -1)
        {
            return;
        }

        i = findInsertionPoint(item);
        Range r = new Range(item, item);
        ranges.insertElementAt(r,i);
        compress();
    }

    /**
     * The bounds are put in order first; the new range is inserted by its start, and compress
     * absorbs every range it overlaps or touches, so adding 2-8 to 1-3,5-6,10 gives 1-8,10.
     */
    public void add(int start, int stop)
    {
        if (stop < start)
        {
            int swap = start;
            start = stop;
            stop = swap;
        }

        // Ends that fall in different ranges, or in no range, still need the new range so that
        // compress can merge across the gaps.
        int istart = findRangeWithItem(start);
        int istop = findRangeWithItem(stop);
        
        // already covered only if both ends lie in the same range
        if (istart != -1 && istart == istop)
        {
            return;
        }

        int i = findInsertionPoint(start);
        Range r = new Range(start, stop);
        ranges.insertElementAt(r,i);
        compress();
    }

    /**
     * Removing an end item moves that bound inward, and removing an interior item splits the
     * range, so removing 5 from 3-8 gives 3-4 and 6-8. Removing 5 from 5-5 leaves start 6 above
     * stop 5, and the final check drops that empty range.
     */
    public void remove(int item)
    {
        Range r;
        int i = findRangeWithItem(item);
        if (i == -1)
        {
            return;
        }
        r = getRange(i);
        if (r.start == item)
        {
            r.start++;
        }
        else if (r.stop == item)
        {
            r.stop--;
        }
        else
        {
            Range before = new Range(r.start, item -1);
            Range after = new Range(item+1, r.stop);
            ranges.setElementAt(before,i);
            ranges.insertElementAt(after,i+1);
        }
        // The element at i is read again because the split branch replaced it.
        r = getRange(i);
        if (r.start > r.stop)
        {
            ranges.removeElementAt(i);
        }
    }

    /**
     * A one-item range prints as a single number and any other range as start-stop, joined by
     * commas, so ranges 1-3 and 7-7 give 1-3,7.
     */
    public String getString()
    {
        StringBuffer sb = new StringBuffer();
        int count = ranges.size();

        for(int i = 0; i < count; ++i)
        {
            if (i != 0)
            {
                sb.append(',');
            }
            Range r = getRange(i);
            if (r.start == r.stop)
            {
                sb.append(Integer.toString(r.start));
            }
            else
            {
                sb.append(Integer.toString(r.start));
                sb.append('-');
                sb.append(Integer.toString(r.stop));
            }
        }

        return sb.toString();
    }

    /**
     * Splits the text on commas and parses each piece, then inserts the pieces by start and
     * compresses, so 7,1-3,2 ends as 1-3,7. The field is replaced only after every piece parses,
     * so a NumberFormatException leaves the current ranges unchanged. Null or empty text clears
     * the list.
     */
    public void parseString(String string) throws NumberFormatException
    {
        Vector newRanges = new Vector();

        if (string == null || string.length() == 0)
        {
            // leave newRanges empty
            ranges = newRanges;
            return;
        }

        int begin = 0;
        int end = string.indexOf(',',begin+1);
        while (end != -1)
        {
            String section = string.substring(begin,end);
            Range r = parseRange(section);
            if (r != null)
            {
                CMVectorHelper.growBeforeAppend(newRanges);
                newRanges.addElement(r);
            }
            begin = end+1;
            end = string.indexOf(',',begin+1);
        }
        // A trailing comma leaves begin at the string's length, so there is no final section to
        // parse.
        if ( begin < string.length() )
        {
            String section = string.substring(begin);
            Range r = parseRange(section);
            if (r != null)
            {
                newRanges.addElement(r);
            }
        }
        
        ranges = new Vector();
        for (int i = 0; i < newRanges.size(); ++i)
        {
            Range r = (Range)newRanges.elementAt(i);
            ranges.insertElementAt(r, findInsertionPoint(r.start));
        }
        compress();
    }

    /**
     * Returns null for null or blank sections, which parseString skips; a section containing a
     * dash is split at its first dash, so " 4-9 " trims to start 4 and stop 9.
     */
    private Range parseRange(String section) throws NumberFormatException
    {
        if (section == null)
        {
            return null;
        }
        section = section.trim();
        if (section.length() == 0)
        {
            return null;
        }
        int dash = section.indexOf('-');
        Range r;
        if (dash == -1)
        {
            int item = Integer.parseInt(section);
            r = new Range(item, item);
        }
        else
        {
            int start = Integer.parseInt(section.substring(0,dash));
            int stop = Integer.parseInt(section.substring(dash+1));
            // Bounds are not swapped here, so a reversed range such as "9-3" is kept as written.
            r = new Range(start, stop);
        }
        return r;
    }

    private Range getRange(int i)
    {
        Range r;
        r = (Range)ranges.elementAt(i);
        return r;
    }

    /**
     * A linear scan that stops once a range starts past the item, relying on the order by start;
     * it returns -1 when no range covers the item.
     */
    private int findRangeWithItem(int item)
    {
        int count = ranges.size();
        for(int i = 0; i < count; ++i)
        {
            Range r = getRange(i);
            if (item >= r.start && item <= r.stop)
            {
                return i;
            }
            if (r.start > item)
            {
                break;
            }
        }
        return -1;
    }


    /**
     * Returns the index of the first range whose start is at least item, or the list size, so
     * inserting there keeps the order; on a tie the new range goes before the existing one.
     */
    private int findInsertionPoint(int item)
    {
        int i;
        int count = ranges.size();
        for(i = 0; i < count; ++i)
        {
            Range r = getRange(i);
            if (item <= r.start)
            {
                break;
            }
        }
        
        return i;
    }

    /**
     * In a single pass, each range is merged into the last kept range when it starts no more than
     * one past that range's stop, so 1-3 and 4-6 become 1-6. Stops are widened in place on the
     * kept Range objects, and the field is replaced only when a merge happened.
     */
    private void compress()
    {
        Range thisRange;
        Range lastRange;

        int count = ranges.size();
        Vector newRanges = new Vector(count);
        boolean compressed = false;

        if (count <= 1)
        {
            return;
        }
        lastRange = getRange(0);
        newRanges.addElement(lastRange);
        for ( int i = 1; i < count; ++i )
        {
            thisRange = getRange(i);
            if (thisRange.start <= lastRange.stop + 1)
            {
                // Math.max keeps a contained range from shortening a wider one, so 1-5 followed by
                // 2-3 stays 1-5.
                lastRange.stop = Math.max(lastRange.stop, thisRange.stop);
                compressed = true;
            }
            else
            {
                newRanges.addElement(thisRange);
                lastRange = thisRange;
            }
        }
        if ( compressed )
        {
            this.ranges = newRanges;
        }
    }

    /**
     * Bounds are inclusive; a one-item range has start equal to stop.
     */
    private class Range
    {
        public int start;
        public int stop;

        public Range(int start, int stop)
        {
            this.start = start;
            this.stop = stop;
        }
    }
}
