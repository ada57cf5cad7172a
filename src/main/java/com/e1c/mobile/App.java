package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * The launcher activity. Native code reaches it through sActivity; the listeners hear its
 * lifecycle and stay registered when Android creates the activity again.
 */
public class App extends Activity {
    static App sActivity;

    /**
     * Static, so a listener added to one instance still hears the instance Android creates on a
     * recreate; it stays until it is removed.
     */
    private static final ArrayList<LifecycleListener> sLifecycleListeners = new ArrayList<>();

    interface LifecycleListener {
        void onRecreate();

        void onDestroy();

        void onPause();

        void onResume();

        void onStart();

        void onStop();
    }

    static native void NativeOnLowMemory();

    void addLifecycleListener(LifecycleListener listener) {
        sLifecycleListeners.add(listener);
    }

    void removeLifecycleListener(LifecycleListener listener) {
        sLifecycleListeners.remove(listener);
    }

    /** A copy, so that a listener may unregister itself while it is told. */
    private static LifecycleListener[] listeners() {
        return sLifecycleListeners.toArray(new LifecycleListener[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new instance takes sActivity over, so after a recreate it names the new activity.
        sActivity = this;
        UIThread.start();
        // A saved state means Android created the activity again.
        if (savedInstanceState != null) {
            for (LifecycleListener listener : listeners()) {
                listener.onRecreate();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (LifecycleListener listener : listeners()) {
            listener.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (LifecycleListener listener : listeners()) {
            listener.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Going down (pause, stop, destroy) listeners are told before super; coming up (start,
        // resume) after super.
        for (LifecycleListener listener : listeners()) {
            listener.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (LifecycleListener listener : listeners()) {
            listener.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (LifecycleListener listener : listeners()) {
            listener.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 4000 is handled here; every other result is left to super.
        super.onActivityResult(requestCode, resultCode, data);
        // 4000 is the device-credential confirmation that Biometrics started.
        if (requestCode == 4000) {
            Biometrics.onConfirmCredentialResult(data, resultCode);
        }
    }
}
