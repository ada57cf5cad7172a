/*
 * Hosts a banner AdView for a native view and reports its state to native code through
 * NativeOnAdViewStatusChanged. doADSync supplies the ad unit id and the area to center in, and
 * requestNewAd loads an ad. Once an ad loads, the listener lays out the AdView and adds it as the
 * only child. Activity lifecycle callbacks pause, resume, destroy and rebuild the AdView, and
 * onRecreate loads again when an id and a width are known.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.support.annotation.Keep;
import android.view.Display;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

class UIAdView extends UIView implements App.LifecycleListener {
    AdView adView;

    int availableWidth;
    int availableHeight;
    /**
     * Set once an id is synced; a later id forces a fresh AdView.
     */
    String adUnitId;

    /**
     * Set when a new size is synced; the next layout after a load then reports status 3.
     */
    boolean layoutPending;

    native void NativeOnAdViewStatusChanged(long nativePtr, int newStatus);

    public UIAdView(long nativePtr) {
        this.nativePtr = nativePtr;
        // Keeps the banner from taking focus.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        this.recreateAdView();

        // Registered here and removed in detachNative.
        App.sActivity.addLifecycleListener(this);
        layoutPending = false;
    }

    @Keep
    public static IView create(long nativePtr) {
        return new UIAdView(nativePtr);
    }

    /**
     * The new AdView is not a child until an ad loads.
     */
    private void recreateAdView() {
        this.destroyAdView();

        adView = new AdView(App.sActivity);
        adView.setAdSize(AdSize.BANNER);
    }

    private void destroyAdView() {
        if (adView != null) {
            this.removeView(adView);
            adView.destroy();
            adView = null;
        }
    }

    private void layoutAdView() {
        Display display = App.sActivity.getWindowManager().getDefaultDisplay();
        int widthPixels = display.getWidth();
        int heightPixels = display.getHeight();

        // At most the display width and any height; the banner's own size is then read back.
        adView.measure(
            MeasureSpec.makeMeasureSpec(widthPixels, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(heightPixels, MeasureSpec.UNSPECIFIED));

        int childWidth = adView.getMeasuredWidth();
        int childHeight = adView.getMeasuredHeight();
        // Centers the banner in the synced area, clamped at 0 when it is larger. For a 400×100
        // area and a 320×50 banner, it sits at 40, 25.
        int viewLeft = Math.max(0, (availableWidth - childWidth) / 2);
        int viewTop = Math.max(0, (availableHeight - childHeight) / 2);

        adView.layout(viewLeft, viewTop, viewLeft + childWidth, viewTop + childHeight);
        if (layoutPending)
        {
            NativeOnAdViewStatusChanged(nativePtr, 3);
            layoutPending = false;
        }
    }

    @Override
    public void detachNative() {
        // Unregisters first so no lifecycle callback reaches the destroyed AdView.
        App.sActivity.removeLifecycleListener(this);
        this.destroyAdView();
        super.detachNative();
    }

    @Keep
    public void doADSync(String adUnitId, boolean syncSize, int availableWidth, int availableHeight) {
        if (syncSize) {
            this.availableWidth = availableWidth;
            this.availableHeight = availableHeight;

            layoutPending = true;
        }

        if (adUnitId != null) {
            if (this.adUnitId != null) {
                // An AdView takes its unit id only once, so a changed id needs a new one.
                this.recreateAdView();
            }

            this.adUnitId = adUnitId;
            // Nothing is requested until a positive width has been synced, and a size synced alone
            // does not start a request.
            if (this.availableWidth > 0) {
                this.requestNewAd();
            }
        }
    }

    @Override
    public void onRecreate() {
        this.recreateAdView();

        if (adUnitId == null || availableWidth <= 0) {
            return;
        }

        this.requestNewAd();
    }

    @Override
    public void onDestroy() {
        // Also removes the AdView, so the one built on recreate can become the child.
        this.destroyAdView();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
        // Pausing and resuming follow start and stop, not pause and resume.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStop() {
        if (adView != null) {
            adView.pause();
        }
    }

    @SuppressLint("DefaultLocale")
    @Keep
    public void requestNewAd() {
        // Skips while a load is in flight, so repeated calls do not stack requests.
        if (adView.isLoading())  {
            return;
        }

        // Set only on a fresh AdView, which has no unit id yet; debug builds use a fixed test unit
        // id instead.
        if (adView.getAdUnitId() == null) {
            String adUnitID = adUnitId;
            if (Utils.isDebugBuild(App.sActivity)) {
                adUnitID = "ca-app-pub-3940256099942544/6300978111";
            }
            adView.setAdUnitId(adUnitID);
        }

        AdRequest adRequest;
        if (Utils.isDebugBuild(App.sActivity)) {
            // Debug builds register a fixed device and this device, by its hashed id, as test
            // devices.
            adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice(Utils.md5(Utils.getDeviceId(App.sActivity))
                            .toUpperCase())
                    .build();
        } else {
            adRequest = new AdRequest.Builder()
                    .build();
        }

        // Set on each request, replacing the previous listener.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                NativeOnAdViewStatusChanged(nativePtr, 0);
            }

            @Override
            public void onAdOpened() {
                NativeOnAdViewStatusChanged(nativePtr, 3);

                Utils.log("onAdOpened");
            }

            @Override
            public void onAdLoaded() {
                NativeOnAdViewStatusChanged(nativePtr, 2);
                layoutAdView();

                // After recreateAdView the old view has been removed, so the new one is added here
                // on its first load.
                if (UIAdView.this.getChildCount() == 0) {
                    UIAdView.this.addView(adView);
                }
            }

            @Override
            public void onAdClosed() {
                NativeOnAdViewStatusChanged(nativePtr, 0);

                Utils.log("onAdClosed");
            }

            @Override
            public void onAdClicked() {
                Utils.log("onAdClicked");
            }

            @Override
            public void onAdImpression() {
                Utils.log("onAdImpression");
            }
        });

        adView.loadAd(adRequest);
    }
}
