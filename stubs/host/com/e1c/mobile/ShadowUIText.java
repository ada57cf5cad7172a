// Native core stand-in for UIText (see NativeCore): draws the text that NativeCore.texts holds
// for the view's native pointer, through the GraphicsImpl it is handed.
package com.e1c.mobile;

import android.graphics.Color;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(UIText.class)
public class ShadowUIText extends ShadowViewGroup {
    @Implementation
    protected static void NativeOnDraw(long ptr, GraphicsImpl gr, int width, int height) {
        NativeCore.record("UIText.NativeOnDraw", ptr, width, height);
        String text = NativeCore.texts.get(ptr);
        if (text != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(height * 0.6f);
            gr.canvas.drawText(text, 0, height * 0.7f, paint);
        }
    }
}
