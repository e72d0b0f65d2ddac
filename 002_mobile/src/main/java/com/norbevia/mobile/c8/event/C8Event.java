/*
 * Holds one scheduled report event and offers three Comparator singletons for sorting lists of
 * these events. The comparators are picked by the integer identifiers 1, 2 and 3. Each comparator
 * reads the event's private fields directly. When an argument is not a C8Event, each comparator
 * returns 0.
 */
package com.norbevia.mobile.c8.event;

import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class C8Event {
  private final String eventID;
  private final String reportSearchPath;
  private final String defaultName;
  private final Calendar eventStartTime;
  /**
   * Raw List kept as the reference the constructor received.
   */
  private final List recipients;
  private final String storeID;
  
  public C8Event(String eventID, String defaultName, String reportSearchPath, String storeID, Calendar eventStartTime, List recipients) {
    super();
    this.eventID = eventID;
    this.defaultName = defaultName;
    this.reportSearchPath = reportSearchPath;
    this.storeID = storeID;
    this.eventStartTime = eventStartTime;
    this.recipients = recipients;
  }
  
  
  public String getEventID() {
    return eventID;
  }



  public String getStoreID() {
    return storeID;
  }



  public String getReportSearchPath() {
    return reportSearchPath;
  }

  public Calendar getStartTime() {
    return eventStartTime;
  }
  
  public List getRecipients() {
    return recipients;
  }
  
  /**
   * The private constructor limits instances to the anonymous subclasses declared here, each with
   * a fixed identifier that fromIdentifier maps back.
   */
  public static abstract class C8EventComparator implements Comparator {
    private final int identifier;

    private C8EventComparator(int identifier) {
      super();
      this.identifier = identifier;
    }
    
    public int getIdentifier() {
      return identifier;
    }
    
    /**
     * Any identifier other than 1, 2 or 3 returns null, so callers must check the result before
     * sorting with it.
     */
    public static C8EventComparator fromIdentifier(int identifier) {
      switch (identifier) {
        case 1:
          return NAME_ASCENDING;
        case 2:
          return DATE_DESCENDING;
        case 3:
          return DATE_ASCENDING;
      }
      
      return null;
    }
    
    /**
     * Sorts by report search path, with a null path placed before any non-null one. Equal paths
     * fall back to earlier start time first, so paths "a" at 200 ms and "a" at 100 ms compare as
     * 1.
     */
    public static C8EventComparator NAME_ASCENDING = new C8EventComparator(1) {
      public int compare(Object lhsO, Object rhsO) {
        if (lhsO instanceof C8Event && rhsO instanceof C8Event) {
          C8Event lhs = (C8Event)lhsO;
          C8Event rhs = (C8Event)rhsO;

          int ret = 0;
          
          if (lhs.reportSearchPath == null) {
            return rhs.reportSearchPath == null ? 0 : -1;
          }
          
          if (rhs.reportSearchPath == null) {
            return 1;
          }
          
          ret = lhs.reportSearchPath.compareTo(rhs.reportSearchPath);
          if (ret == 0)
          {
            return longCompare(lhs.eventStartTime.getTimeInMillis(), rhs.eventStartTime.getTimeInMillis());
          }
          else
          {
            return ret;
          }
        }

        return 0;
      }
    };
    
    /**
     * Earliest start first, with a null start time placed after every non-null one. Equal times
     * are ordered by search path, e.g. both at 100 ms with "b" and "a" gives a positive result.
     */
    public static C8EventComparator DATE_ASCENDING = new C8EventComparator(3) {
      public int compare(Object lhsO, Object rhsO) {
        if (lhsO instanceof C8Event && rhsO instanceof C8Event) {
          C8Event lhs = (C8Event)lhsO;
          C8Event rhs = (C8Event)rhsO;
          
          if (lhs.eventStartTime == null) {
            return rhs.eventStartTime == null ? 0 : 1;
          }
          
          if (rhs.eventStartTime == null) {
            return -1;
          }

          if (lhs.eventStartTime.getTimeInMillis() < rhs.eventStartTime.getTimeInMillis())
            return -1;
          if (lhs.eventStartTime.getTimeInMillis() > rhs.eventStartTime.getTimeInMillis())
            return 1;
          
          return lhs.reportSearchPath.compareTo(rhs.reportSearchPath);
        }
        
        return 0;
      }
    };
    
    /**
     * Latest start first, and here a null start time sorts before any non-null one. Ties on time
     * still use ascending search path.
     */
    public static C8EventComparator DATE_DESCENDING = new C8EventComparator(2) {
      public int compare(Object lhsO, Object rhsO) {
        if (lhsO instanceof C8Event && rhsO instanceof C8Event) {
          C8Event lhs = (C8Event)lhsO;
          C8Event rhs = (C8Event)rhsO;
          
          if (lhs.eventStartTime == null) {
            return rhs.eventStartTime == null ? 0 : -1;
          }
          
          if (rhs.eventStartTime == null) {
            return 1;
          }

          if (lhs.eventStartTime.getTimeInMillis() < rhs.eventStartTime.getTimeInMillis())
            return 1;
          if (lhs.eventStartTime.getTimeInMillis() > rhs.eventStartTime.getTimeInMillis())
            return -1;

          return lhs.reportSearchPath.compareTo(rhs.reportSearchPath);
        }
        
        return 0;
      }
    };
    
    /**
     * Compares rather than subtracts, so the sign is correct even when the millisecond difference
     * does not fit in an int.
     */
    private static int longCompare(long lhs, long rhs) {
      if (lhs < rhs)
        return -1;
      if (lhs > rhs)
        return 1;
      return 0;
    }
  }

  public String getDefaultName() {
    return defaultName;
  }
  
}
