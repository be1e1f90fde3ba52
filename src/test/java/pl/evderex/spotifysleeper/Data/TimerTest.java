/*
 * Walks one Timer through running, sleeping, resetting, running again and stopping, checking which
 * calls hand back the very same object, then moves Robolectric's clock to check the time left.
 */
package pl.evderex.spotifysleeper.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Robolectric is needed so that ShadowSystemClock.advanceBy moves the clock the timers measure
 * from.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    @Test
    public void transitionsKeepTheSameTimerWhereNothingChangesAndTimeFollowsTheElapsedClock() {
        Timer running = new Timer(60000);
        assertSame(running, running.start());

        Timer sleeping = running.goSleep();
        assertTrue(sleeping.isSleeping());
        assertSame(sleeping, sleeping.goSleep());

        Timer resetting = sleeping.reset();
        assertTrue(resetting.isReseting());
        assertSame(resetting, resetting.reset());
        // goSleep on a resetting timer keeps it resetting and returns it unchanged.
        assertSame(resetting, resetting.goSleep());

        Timer restarted = resetting.start();
        // Starting from resetting gives a new running timer that keeps the original 60000 ms.
        assertNotSame(resetting, restarted);
        assertTrue(restarted.isRunning());
        assertEquals(60000, restarted.getOrginalTime());

        Timer stopped = restarted.stop();
        assertTrue(stopped.isStoping());
        assertSame(stopped, stopped.stop());

        ShadowSystemClock.advanceBy(Duration.ofMillis(15000));
        // The first timer counts from when it was made, so 60000 - 15000 = 45000 ms, while a
        // sleeping timer made from it still reports the full 60000.
        assertEquals(45000, running.getRemainingTime());
        assertEquals(60000, running.goSleep().getRemainingTime());
    }
}
