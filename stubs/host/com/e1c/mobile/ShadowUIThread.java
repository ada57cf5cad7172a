// Native core stand-in for UIThread (see NativeCore).
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UIThread.class)
public class ShadowUIThread {
    /**
     * Each is only recorded; no native timer, work or function runs.
     */
    @Implementation
    protected static void NativeHourglassSync() {
        NativeCore.record("UIThread.NativeHourglassSync");
    }

    @Implementation
    protected static void timerCallback(long ptr) {
        NativeCore.record("UIThread.timerCallback", ptr);
    }

    @Implementation
    protected static void workItemCallback(long ptr) {
        NativeCore.record("UIThread.workItemCallback", ptr);
    }

    @Implementation
    protected static void PerformOnSystemThread(long pfn) {
        NativeCore.record("UIThread.PerformOnSystemThread", pfn);
    }
}
