// Camera device stand-in (see CameraDevices): a camera2 manager that, while a run holds it, keeps
// each camera from reporting itself opened until the run lets it go, as a slow device does.
package com.e1c.mobile;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

@Implements(CameraManager.class)
public class ShadowCameraManager2 extends ShadowCameraManager {
    /** While set, onOpened waits until it is counted down. */
    static volatile CountDownLatch openHeld;

    @Implementation(minSdk = 35, maxSdk = 35)
    @Override
    protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback,
            Executor executor, int uid, int oomScoreOffset, int rotationOverride) {
        final CountDownLatch held = openHeld;
        Executor delivery = held == null ? executor : command -> executor.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException ignored) {
            }
            command.run();
        });
        return super.openCameraDeviceUserAsync(cameraId, callback, delivery, uid, oomScoreOffset, rotationOverride);
    }
}
