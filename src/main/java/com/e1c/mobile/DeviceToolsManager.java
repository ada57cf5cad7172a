package com.e1c.mobile;

import android.os.Looper;

/**
 * Native code enters the device tools from its own threads. Each such thread gets a Looper once,
 * so that platform objects that post their callbacks to the calling thread can be made on it.
 */
class DeviceToolsManager {
    static void ensureInitialized() {
        // Looper.prepare throws when the thread already has a Looper, hence the check.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
    }
}
