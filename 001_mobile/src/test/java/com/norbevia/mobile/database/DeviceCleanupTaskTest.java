package com.norbevia.mobile.database;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norbevia.mobile.server.TestDatabase;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * J43: the task MobileService.init schedules every 12 hours drops, on the server's Derby database,
 * the devices last synced longer ago than the expiry and keeps the others.
 */
class DeviceCleanupTaskTest
{
    @Test
    void deviceOlderThanTheExpiryIsDroppedAndANewerOneKept() throws Exception
    {
        IMobileDatabase database = TestDatabase.get();
        int userID = database.addUser("j43-device-owner").userID;
        // Milliseconds in a day, as a long: 46 * 86,400,000 = 3,974,400,000, which is beyond the
        // int range.
        long day = 24L * 60 * 60 * 1000;
        database.addDevice("j43-old", userID, null, "none");
        database.setLastSynced("j43-old", userID, new Date(System.currentTimeMillis() - 46 * day));
        database.addDevice("j43-new", userID, null, "none");
        database.setLastSynced("j43-new", userID, new Date(System.currentTimeMillis() - 44 * day));

        // With an expiry of 45 days, the device synced 46 days ago is dropped and the one from 44
        // days ago is kept. The one-day margins absorb the time the test itself takes.
        new DeviceCleanupTask(database, 45).run();

        assertNull(database.getDevice("j43-old", userID));
        assertNotNull(database.getDevice("j43-new", userID));
    }
}
