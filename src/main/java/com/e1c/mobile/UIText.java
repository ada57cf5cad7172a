/*
 * A text view that draws either through the inherited textRenderer, inside its border on each
 * side, or by handing a wrapped canvas to native code.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.support.annotation.Keep;

class UIText extends UIView {
    public UIText() {
    }

    public static native void NativeOnDraw(long ptr, GraphicsImpl gr, int width, int height);

    @Keep
    public static IView create(long nativePtr) {
        UIText view = new UIText();
        if (sUseLayerType) {
            view.setLayerType(sLayerType, sLayerPaint);
        }

        view.nativePtr = nativePtr;
        return view;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (textRenderer != null) {
            textRenderer.draw(canvas, getWidth() - borderWidth * 2, 
                getHeight() - borderWidth * 2, textFormat, textFlags, borderWidth);
        }
        else {
            GraphicsImpl gr = GraphicsImpl.wrap(canvas);
            // The wrapper is freed right after the native draw returns.
            UIText.NativeOnDraw(nativePtr, gr, this.getWidth(), this.getHeight());
            gr.free();
        }
    }
}
