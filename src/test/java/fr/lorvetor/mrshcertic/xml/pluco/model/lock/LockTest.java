/*
 * Checks that refresh replaces a lock's duration and sets its end time to now plus that duration,
 * within clock readings taken before and after the call.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LockTest {

    @Test
    void refreshMovesEndTimeToNowPlusDuration()
    {
        Lock lock = new Lock(1000);
        long before = System.currentTimeMillis();
        lock.refresh(60000);
        assertEquals(60000, lock.getDuration());
        assertTrue(lock.getEndTime() >= before + 60000 && lock.getEndTime() <= System.currentTimeMillis() + 60000);
    }
}
