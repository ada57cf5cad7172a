/*
 * Tests UIAdView with the AdView from stubs/ads, which loads nothing and reports onAdLoaded on the
 * next main-looper pass. The ActivityController drives pause, stop, start and recreate to check
 * that the ad follows the activity.
 */
package com.e1c.mobile;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UIAdViewTest {
    private ActivityController<App> controller;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(App.class).setup();
        NativeCore.reset();
    }

    /**
     * Keeps, in order, the second argument of each status call whose first argument equals ptr,
     * compared as a boxed Long.
     */
    private static List<Object> statuses(long ptr) {
        List<Object> result = new ArrayList<>();
        for (NativeCore.Call call : NativeCore.calls("UIAdView.NativeOnAdViewStatusChanged")) {
            if (call.args[0].equals(ptr)) {
                result.add(call.args[1]);
            }
        }
        return result;
    }

    @Test
    public void adIsRequestedLoadedCentredAndFollowsTheActivity() {
        UIAdView view = (UIAdView) UIAdView.create(23);
        view.doADSync("unit-a", true, 400, 100);
        AdView ad = view.adView;
        assertTrue(ad.isLoading());
        ShadowLooper.idleMainLooper();
        assertEquals("[2, 3]", statuses(23).toString());
        assertEquals(1, view.getChildCount());
        // The 320x50 banner at density 1 is centred in 400x100: left is (400 - 320) / 2 = 40 and
        // top is (100 - 50) / 2 = 25.
        assertEquals(40, ad.getLeft());
        assertEquals(25, ad.getTop());
        assertEquals(320, ad.getWidth());

        controller.pause().stop();
        assertTrue(ad.paused);
        // start alone, without resume, is enough to unpause the ad.
        controller.start();
        assertFalse(ad.paused);

        view.doADSync("unit-b", false, 0, 0);
        ShadowLooper.idleMainLooper();
        assertNotSame(ad, view.adView);
        assertEquals("unit-b", view.adView.getAdUnitId());
        assertEquals(1, view.getChildCount());
        assertSame(view.adView, view.getChildAt(0));

        // After recreation the view still holds exactly one child, its current adView.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(1, view.getChildCount());
        assertSame(view.adView, view.getChildAt(0));

        view.detachNative();
        controller.recreate();
        assertNull(view.adView);
    }

    @Test
    public void noWidthRequestsNothingAndAnOversizedAdIsPinnedWithOneLayoutStatus() {
        UIAdView idle = (UIAdView) UIAdView.create(24);
        // A width of 0 makes no request: no unit ID is set, nothing loads and no status is sent.
        idle.doADSync("unit-c", true, 0, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(idle.adView.isLoading());
        assertNull(idle.adView.getAdUnitId());
        assertEquals("[]", statuses(24).toString());

        UIAdView narrow = (UIAdView) UIAdView.create(25);
        narrow.doADSync("unit-d", true, 300, 40);
        ShadowLooper.idleMainLooper();
        // 300x40 is smaller than 320x50, so centring would give (-10, -5); the ad is pinned at (0,
        // 0) instead.
        assertEquals(0, narrow.adView.getLeft());
        assertEquals(0, narrow.adView.getTop());
        // Sized 0 like the first case, the replacement loads nothing, so only one more 2 follows.
        narrow.doADSync("unit-e", false, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("[2, 3, 2]", statuses(25).toString());
    }
}
