/*
 * Runs native callbacks on Java threads. Timers and work items go to one shared pool of 15
 * threads, and each task holds a native pointer that it passes back to a native callback.
 * Hourglass syncs and ucall go to the activity's UI thread instead. start must run before
 * dispatchTimer or dispatchWorkItem, since both use the executor it creates.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class UIThread {

    private static native void NativeHourglassSync();
    private static native void timerCallback(long ptr);
    private static native void workItemCallback(long ptr);
    private static native void PerformOnSystemThread(long pfn);

    private static class TimerCallbackTask implements Runnable {
        long ptr;

        TimerCallbackTask(long ptr)
        {
            this.ptr = ptr;
        }

        @Override
        public void run() {
            timerCallback(this.ptr);
        }
    }

    private static class WorkItemTask implements Runnable {
        long ptr;

        WorkItemTask(long ptr)
        {
            this.ptr = ptr;
        }

        @Override
        public void run() {
            workItemCallback(this.ptr);
        }
    }

    private static class SystemThreadTask implements Runnable {
        long pfn;

        void set(long pfn) {
            this.pfn = pfn;
        }

        @Override
        public void run() {
            PerformOnSystemThread(this.pfn);
        }
    }


    private static ScheduledThreadPoolExecutor executor;

    @Keep
    public static void dispatchTimer(long manager, long time)
    {
        // One-shot: the callback runs once after time milliseconds.
        executor.schedule(new TimerCallbackTask(manager), time,
            TimeUnit.MILLISECONDS);
    }

    @Keep
    public static void dispatchWorkItem(long pointer)
    {
        executor.execute(new WorkItemTask(pointer));
    }

    public static void exit()
    {
        if (executor != null) {
            try {
                executor.shutdown();
                // Waits at most 10 s for queued tasks; an interrupt ends the wait early and is
                // ignored.
                executor.awaitTermination(10000, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException ex) {

            }
            // Cleared so a later start builds a new pool.
            executor = null;
        }
    }

    public static void start()
    {
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(15);
        }
    }

    @Keep
    public static void syncHourglassOnUIThread() {
        // With no activity, the call is dropped.
        if (App.sActivity != null) {
            App.sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NativeHourglassSync();
                }
            });
        }
    }

    @Keep
    public static void ucall(long pfn) {
        if (App.sActivity != null) {
            SystemThreadTask systemThreadTask = new SystemThreadTask();
            systemThreadTask.set(pfn);
            App.sActivity.runOnUiThread(systemThreadTask);
        }
    }
}
