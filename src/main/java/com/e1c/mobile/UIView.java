package com.e1c.mobile;

import android.graphics.Paint;
import android.view.ViewGroup;

/**
 * Base of the views that native code creates. The frame size is the size of the last layout.
 */
class UIView extends ViewGroup implements IView {
    static boolean sUseLayerType;
    static int sLayerType;
    static Paint sLayerPaint;

    long nativePtr;

    TextRenderer textRenderer;
    int borderWidth;
    int textFormat;
    int textFlags;

    int frameWidth;
    int frameHeight;

    UIView() {
        // App.sActivity must be set first; it becomes the view's context.
        super(App.sActivity);
        // A ViewGroup skips onDraw otherwise.
        setWillNotDraw(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the size is kept, for example l 10 and r 110 give 100; no child is placed here.
        frameWidth = r - l;
        frameHeight = b - t;
    }

    public void removeFromParent() {
        // Does nothing when the view has no parent.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /** Native code lets go of the view; it no longer reaches that pointer. */
    public void detachNative() {
        nativePtr = 0;
    }
}
