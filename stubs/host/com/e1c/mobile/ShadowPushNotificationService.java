// Native core stand-in for PushNotificationService (see NativeCore): the core is loaded.
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PushNotificationService.class)
public class ShadowPushNotificationService {
    @Implementation
    protected static void NativeFake() {
        NativeCore.record("PushNotificationService.NativeFake");
    }
}
