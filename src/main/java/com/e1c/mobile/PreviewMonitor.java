/*
 * Keeps re-running autofocus on a legacy camera at growing intervals. The constructor and each
 * focus result start an AutoFocusTask that sleeps retryDelay and then calls start. start asks the
 * camera to focus with this object as the callback, which closes the loop. mActive, guarded by
 * this object's lock, ends the loop once stop clears it. If the current focus mode does not focus
 * on request, start does nothing and the loop ends after the first task.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.os.AsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;

final class PreviewMonitor implements Camera.AutoFocusCallback {

    private static final Collection<String> focusOnRequestModes;
    private final Camera camera;
    private final boolean autoFocusSupported;
    private AutoFocusTask autoFocusTask;
    private boolean mActive;

    /**
     * Sleep before the next focus: 1000, 2000, 3000, then 4000 ms from then on; stop does not
     * reset it.
     */
    private long retryDelay = 1000;

    static {
        // Only modes that focus on request are listed. The continuous modes focus by themselves,
        // and an autoFocus call would lock them.
        focusOnRequestModes = new ArrayList<>(4);
        focusOnRequestModes.add(Camera.Parameters.FOCUS_MODE_AUTO);
        focusOnRequestModes.add(Camera.Parameters.FOCUS_MODE_MACRO);
    }

    PreviewMonitor(Camera camera) {
        this.camera = camera;
        String currentFocusMode = camera.getParameters().getFocusMode();
        autoFocusSupported = focusOnRequestModes.contains(currentFocusMode);
        mActive = true;
        // Starts the first delayed focus without waiting for a camera callback.
        onAutoFocus(false, camera);
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera camera) {
        if (mActive) {
            AutoFocusTask autoFocusTask = this.autoFocusTask =
                    new AutoFocusTask();
            try {
                // The shared AsyncTask thread pool is looked up by reflection; a failure is only
                // printed and leaves no task running, which ends the loop.
                Field f = AsyncTask.class.getField("THREAD_POOL_EXECUTOR");
                Executor executor = (Executor)f.get(AsyncTask.class);
                autoFocusTask.executeOnExecutor(
                    executor, (Object[])null);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    synchronized void start() {
        if (autoFocusSupported) {
            mActive = true;
            try {
                camera.autoFocus(this);
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    synchronized void stop() {
        if (autoFocusSupported) {
            try {
                camera.cancelAutoFocus();
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (autoFocusTask != null) {
            // Interrupts the sleep; the task then waits for this lock and finds mActive false.
            autoFocusTask.cancel(true);
            autoFocusTask = null;
        }
        mActive = false;
    }

    @SuppressLint("StaticFieldLeak")
    private final class AutoFocusTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object ... voids) {
            try {
                Thread.sleep(retryDelay);
                if (retryDelay < 4000) {
                    retryDelay += 1000;
                }
            }
            catch (InterruptedException e) {
            }
            synchronized (PreviewMonitor.this) {
                if (mActive) {
                    start();
                }
            }
            return null;
        }
    }
}
