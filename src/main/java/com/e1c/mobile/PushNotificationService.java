package com.e1c.mobile;

/**
 * Push notifications are handled by native code; NativeFake only tells whether it is loaded.
 */
class PushNotificationService {
    /**
     * Calling it throws UnsatisfiedLinkError when the native method is not registered.
     */
    static native void NativeFake();
}
