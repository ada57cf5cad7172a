// Native core stand-in for UIAdView (see NativeCore).
package com.e1c.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(UIAdView.class)
public class ShadowUIAdView extends ShadowViewGroup {
    /**
     * Only recorded; no native status handling runs.
     */
    @Implementation
    protected void NativeOnAdViewStatusChanged(long nativePtr, int newStatus) {
        NativeCore.record("UIAdView.NativeOnAdViewStatusChanged", nativePtr, newStatus);
    }
}
