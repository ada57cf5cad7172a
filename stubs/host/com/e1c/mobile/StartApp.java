// The start: Robolectric, the Android host here, launches App as the launcher would, with the
// stand-ins beside this file. It then plays the native core's first calls and prints what App
// shows and what reached the native core. Run it with the README's start command.
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void launch() throws Exception {
        DeviceKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<App> controller = Robolectric.buildActivity(App.class, intent).setup();
        App app = controller.get();
        System.out.println("launched " + intent.getComponent().getClassName() + ": App.sActivity is "
                + (App.sActivity == app ? "set" : "not set") + ", title \"" + app.getTitle() + "\"");

        // The native core's first calls: work on the pool, then a text in App's window.
        UIThread.dispatchWorkItem(1);
        NativeCore.await("UIThread.workItemCallback", 2000);
        NativeCore.texts.put(2L, "Hello");
        UIView text = (UIView) UIText.create(2);
        app.addContentView(text, new ViewGroup.LayoutParams(300, 60));
        shadowOf(app.getMainLooper()).idle();
        text.draw(new Canvas(Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888)));

        System.out.println("App shows:");
        print(app.getWindow().getDecorView(), "  ");
        controller.pause().stop().destroy();
        System.out.println("App closed");
    }

    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight();
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
