/*
 * Decides whether a lease has run out, using a duration in seconds and a start time in
 * milliseconds kept in VMOptions. The constructor registers the checker for events and loads both
 * values. renewLease stamps a new start time and saves it, and isLeaseExpired compares the elapsed
 * whole seconds with the duration. Some event codes reload both values.
 */
package com.norbevia.mobile.client;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.event.IEvent;
import com.norbevia.mobile.event.IEventListener;
import com.norbevia.mobile.event.IEventManager;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMOptions;

public class LeaseKeyChecker implements IEventListener
{
    private final Class CLASS = LeaseKeyChecker.class;

    private final static long MILLIS_PER_SECOND = 1000L;

    private final VMOptions options;
    /**
     * Stays -1 until loaded; any value of zero or less means the lease never expires.
     */
    private int leaseDurationSeconds = -1;
    private long leaseStartTimeInMillis;

    public LeaseKeyChecker(final IEventManager eventManager, final VMOptions options)
    {
        this.options = options;
        eventManager.addEventListener(this);
        readLeaseDuration();
    }

    public void renewLease() throws CMException
    {
        // Stored in options and saved, so a later readLeaseDuration reloads this start rather than
        // an older one.
        leaseStartTimeInMillis = System.currentTimeMillis();
        options.setLeaseStartTimeMillis(leaseStartTimeInMillis);
        options.save();
        VM.log(CLASS, 1, "lease renewed");
    }

    public boolean isLeaseExpired()
    {
        // A nonpositive duration is read again in case the options now hold one.
        if (leaseDurationSeconds <= 0)
        {
            readLeaseDuration();
        }

        if (leaseDurationSeconds <= 0)
        {
            return false;
        }

        // Integer division truncates: with a duration of 3600 and 3,600,500 ms elapsed, the
        // elapsed time is 3600 s and the lease counts as expired.
        final long elapsedTimeInSeconds = (System.currentTimeMillis() - leaseStartTimeInMillis) / MILLIS_PER_SECOND;
        if (elapsedTimeInSeconds >= leaseDurationSeconds)
        {
            VM.log(CLASS, 2, "lease has expired; lease is " + elapsedTimeInSeconds + "s  old but the device still has connectivity to server.");
            return true;
        }

        return false;
    }

    public void onEvent(final IEvent event)
    {
        switch (event.getCode())
        {
            case 8:
            case 11:
                // Reload the lease settings
                readLeaseDuration();
                break;

            case 10:
                if (options != null)
                {
                    switch (options.getAuthenticationState())
                    {
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void readLeaseDuration()
    {
        // With null options both fields keep their defaults, so isLeaseExpired returns false.
        if (options != null)
        {
            leaseDurationSeconds = options.getLeaseDurationSeconds();
            leaseStartTimeInMillis = options.getLeaseStartTimeMillis();

            VM.log(CLASS, 2, "lease duration set to " + leaseDurationSeconds + "s");
        }
    }
}
