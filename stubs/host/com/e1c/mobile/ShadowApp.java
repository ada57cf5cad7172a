// Native core stand-in for App (see NativeCore).
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(App.class)
public class ShadowApp extends ShadowActivity {
    @Implementation
    protected static void NativeOnLowMemory() {
        // Only recorded; no native code runs.
        NativeCore.record("App.NativeOnLowMemory");
    }
}
