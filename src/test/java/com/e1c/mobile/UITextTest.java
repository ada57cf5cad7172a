/*
 * Tests how UIText paints a 200x40 view created with 21. Without a textRenderer it calls
 * UIText.NativeOnDraw with its id and size, and with one it draws the text itself inside the
 * border. Each test renders over white and measures the box of dark pixels.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UITextTest {
    private UIText view;

    @Before
    public void setUp() {
        App app = Robolectric.buildActivity(App.class).setup().get();
        NativeCore.reset();
        view = (UIText) UIText.create(21);
        app.addContentView(view, new ViewGroup.LayoutParams(200, 40));
        ShadowLooper.idleMainLooper();
    }

    /** The box around the dark pixels; an empty one has left past right. */
    private Rect drawn() {
        Bitmap bitmap = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        Rect box = new Rect(200, 40, 0, 0);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 200; x++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    // x + 1 and y + 1 make right and bottom exclusive, as Rect expects, so a
                    // single dark pixel gives a 1x1 box.
                    box.set(Math.min(box.left, x), Math.min(box.top, y), Math.max(box.right, x + 1),
                            Math.max(box.bottom, y + 1));
                }
            }
        }
        return box;
    }

    @Test
    public void withoutRendererTheNativeSideDrawsThroughGraphicsImpl() {
        // Text for id 21 is put into NativeCore.texts so that the native path has something to
        // draw.
        NativeCore.texts.put(21L, "native text");
        assertFalse(drawn().isEmpty());
        NativeCore.Call call = NativeCore.last("UIText.NativeOnDraw");
        assertEquals(21L, call.args[0]);
        assertEquals(200, call.args[1]);
        assertEquals(40, call.args[2]);
    }

    @Test
    public void rendererDrawsItsTextInsideTheBorder() {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(30);
        view.textRenderer = new TextRenderer("WWWWWWWWWWWWWWWWWWWWWWWW", paint);
        view.borderWidth = 6;
        view.textFormat = Gravity.CENTER;
        Rect box = drawn();
        assertFalse(box.isEmpty());
        // The allowed area is the view inset by the 6-pixel border, 200 - 12 by 40 - 12, which is
        // 188x28 from (6, 6); 24 W's at size 30 must stay inside it.
        assertTrue(box.toString(), new Rect(6, 6, 194, 34).contains(box));
        // With a renderer set, no NativeOnDraw call is recorded.
        assertEquals(null, NativeCore.last("UIText.NativeOnDraw"));
    }
}
