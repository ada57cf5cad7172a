// Native core stand-in for Biometrics (see NativeCore).
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Biometrics.class)
public class ShadowBiometrics {
    /**
     * Each completion is only recorded; nothing is called back through the given callback pointer.
     */
    @Implementation
    protected static void putDataComplete(int result, String message, long callback) {
        NativeCore.record("Biometrics.putDataComplete", result, message, callback);
    }

    @Implementation
    protected static void getDataComplete(int result, String message, String value, long callback) {
        NativeCore.record("Biometrics.getDataComplete", result, message, value, callback);
    }

    @Implementation
    protected static void deleteDataComplete(int result, String message, long callback) {
        NativeCore.record("Biometrics.deleteDataComplete", result, message, callback);
    }

    @Implementation
    protected static void verificationFinished(int result, String message, long callback) {
        NativeCore.record("Biometrics.verificationFinished", result, message, callback);
    }
}
