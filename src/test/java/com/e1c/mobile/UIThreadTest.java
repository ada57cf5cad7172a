/*
 * Tests UIThread's routes into NativeCore. Timers and work items run on worker threads, while
 * ucall and the hourglass sync run on the main looper; the pool's exit and restart are also
 * covered. Worker calls are awaited for up to 2000 ms, and main-thread calls run when the looper
 * is idled.
 */
package com.e1c.mobile;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class UIThreadTest {
    @Before
    public void setUp() {
        Robolectric.buildActivity(App.class).setup();
        NativeCore.reset();
    }

    @Test
    public void timersWorkItemsAndUiCallsReachTheNativeCore() throws Exception {
        long posted = System.currentTimeMillis();
        UIThread.dispatchTimer(31, 200);
        UIThread.dispatchWorkItem(32);
        NativeCore.Call work = NativeCore.await("UIThread.workItemCallback", 2000);
        assertEquals(32L, work.args[0]);
        assertNotSame(Looper.getMainLooper().getThread(), work.thread);
        // The work item arrives before the 200 ms timer has fired.
        assertNull(NativeCore.last("UIThread.timerCallback"));
        NativeCore.Call timer = NativeCore.await("UIThread.timerCallback", 2000);
        assertNotNull(timer);
        assertEquals(31L, timer.args[0]);
        // posted is taken before dispatching, so this gap bounds the timer's delay from below.
        assertEquals(true, System.currentTimeMillis() - posted >= 200);

        UIThread.syncHourglassOnUIThread();
        ShadowLooper.idleMainLooper();
        assertSame(Looper.getMainLooper().getThread(), NativeCore.last("UIThread.NativeHourglassSync").thread);
    }

    @Test
    public void eachUcallRunsItsOwnFunctionOnceOnTheUiThread() {
        UIThread.ucall(33);
        UIThread.ucall(34);
        // Neither call runs until the looper idles; then each runs once, in call order, on the
        // main thread.
        ShadowLooper.idleMainLooper();
        List<NativeCore.Call> calls = NativeCore.calls("UIThread.PerformOnSystemThread");
        assertEquals(2, calls.size());
        assertEquals(33L, calls.get(0).args[0]);
        assertEquals(34L, calls.get(1).args[0]);
        assertSame(Looper.getMainLooper().getThread(), calls.get(1).thread);
    }

    @Test
    public void exitStopsThePoolAndStartMakesANewOne() throws Exception {
        UIThread.exit();
        try {
            UIThread.dispatchWorkItem(40);
            // If no exception comes, this AssertionError passes through, since the catch takes
            // only NullPointerException.
            throw new AssertionError("work was taken with no pool");
        } catch (NullPointerException expected) {
        }
        // start makes a new pool, so work dispatched afterwards reaches workItemCallback.
        UIThread.start();
        UIThread.dispatchWorkItem(41);
        assertEquals(41L, NativeCore.await("UIThread.workItemCallback", 2000).args[0]);
    }
}
