/*
 * Runs App under Robolectric and checks four things. After setup and after a recreate, sActivity
 * is the live instance. A work item dispatched through UIThread comes back as a native call
 * carrying its number. Listeners hear pause, resume and the whole recreate sequence in order. A
 * credential-screen result is handed on to Biometrics, which then finishes a pending verification
 * with code 0.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Before
    public void setUp() {
        NativeCore.reset();
    }

    @Test
    public void startRunsWorkAndHandsOnLifecycleAndCredentialResult() throws Exception {
        ActivityController<App> controller = Robolectric.buildActivity(App.class).setup();
        // onCreate stores the instance it runs on, so the controller's activity and the static
        // field must be the same object.
        assertSame(controller.get(), App.sActivity);

        UIThread.dispatchWorkItem(5);
        NativeCore.Call work = NativeCore.await("UIThread.workItemCallback", 2000);
        assertNotNull(work);
        // The int 5 must come back as the long 5L in the first argument of the recorded callback.
        assertEquals(5L, work.args[0]);

        final List<String> events = new ArrayList<>();
        App.LifecycleListener listener = new App.LifecycleListener() {
            public void onRecreate() { events.add("recreate"); }
            public void onDestroy() { events.add("destroy"); }
            public void onPause() { events.add("pause"); }
            public void onResume() { events.add("resume"); }
            public void onStart() { events.add("start"); }
            public void onStop() { events.add("stop"); }
        };
        App.sActivity.addLifecycleListener(listener);
        // pause().resume() adds pause and resume. recreate() then pauses, stops and destroys the
        // old activity. The new one is created with saved state, so onCreate's saved-state branch
        // adds recreate before start and resume. The listener list is static, so it survives the
        // new instance.
        controller.pause().resume();
        controller.recreate();
        App.sActivity.removeLifecycleListener(listener);
        assertEquals("[pause, resume, pause, stop, destroy, recreate, start, resume]", events.toString());
        // recreate() made a new activity, and its onCreate replaced sActivity.
        assertSame(controller.get(), App.sActivity);

        // A credential result reaches Biometrics through App: the pending verification finishes.
        org.robolectric.Shadows.shadowOf(App.sActivity.getSystemService(android.app.KeyguardManager.class))
                .setIsDeviceSecure(true);
        org.robolectric.Shadows.shadowOf(App.sActivity.getSystemService(android.app.KeyguardManager.class))
                .setIsKeyguardSecure(true);
        // Verification method 1 opens the credential screen. Idling the main looper lets that
        // start be recorded before the test reads it.
        Biometrics.beginVerification(1, "check", 77);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent started = org.robolectric.Shadows.shadowOf(App.sActivity).getNextStartedActivityForResult().intent;
        assertNotNull(started);
        // receiveResult goes through App.onActivityResult with the request code the screen was
        // started with, 4000. RESULT_OK then finishes the verification with code 0.
        org.robolectric.Shadows.shadowOf(App.sActivity).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(0, NativeCore.last("Biometrics.verificationFinished").args[0]);
    }
}
