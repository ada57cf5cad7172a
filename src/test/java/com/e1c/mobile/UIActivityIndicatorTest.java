/*
 * Tests UIActivityIndicator in a Robolectric App activity, with progress checked by sampling
 * pixels of a native-graphics rendering over white and the spinner checked by advancing the main
 * looper's fake clock. Each test starts from a laid-out 100x100 view created with 22.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UIActivityIndicatorTest {
    private UIActivityIndicator view;

    @Before
    public void setUp() {
        App app = Robolectric.buildActivity(App.class).setup().get();
        view = (UIActivityIndicator) UIActivityIndicator.create(22);
        app.addContentView(view, new ViewGroup.LayoutParams(100, 100));
        ShadowLooper.idleMainLooper();
    }

    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Runs every main-looper task that falls due within ms, so 150 ms fires three 50 ms ticks.
     */
    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void progressLightsTheLinesUpToItsIndex() {
        for (int step = 1; step <= 5; step++) {
            view.doAISync(true, 4, true, step / 10f, 1, false, false, false, false, true, Color.BLUE);
        }
        Bitmap bitmap = draw();
        for (int line = 0; line < 12; line++) {
            double angle = line * Math.PI / 6;
            int x = (int) Math.round(50 + Math.sin(angle) * 36);
            int y = (int) Math.round(50 - Math.cos(angle) * 36);
            boolean lit = Color.red(bitmap.getPixel(x, y)) < 128;
            assertEquals("line " + line, line <= 5, lit);
        }
    }

    @Test
    public void animationTicksEvery50msUntilStoppedOrRemoved() {
        view.doAISync(true, 4, false, 0, 1, true, true, false, false, true, Color.BLUE);
        draw();
        idle(150);
        assertEquals(3, view.currentIndex);
        assertEquals(255, view.alphas[2]);
        assertEquals(215, view.alphas[0]);

        view.syncHourglassAI(true, false);
        idle(200);
        assertEquals(0f, view.angularVelocity, 0);
        assertNull(view.handler);

        // A restart resets the index, so one tick gives 1, and after removeFromParent no tick
        // moves it.
        view.syncHourglassAI(true, true);
        draw();
        idle(50);
        assertEquals(1, view.currentIndex);
        view.removeFromParent();
        idle(200);
        assertEquals(1, view.currentIndex);
        assertNull(view.getParent());
    }
}
