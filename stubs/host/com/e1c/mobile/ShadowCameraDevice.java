// Camera device stand-in (see CameraDevices): a legacy camera with a flash that opens only when
// the device has it, focuses at once
// and whose takePicture hands the JPEG callback a real JPEG of the picture size that was set.
// Callbacks come on the main looper, as on a device.
package com.e1c.mobile;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    @RealObject
    private Camera camera;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraId < 0 || cameraId >= getNumberOfCameras()) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.getSupportedFlashModes().isEmpty()) {
            ShadowCamera.ShadowParameters shadow = Shadow.extract(parameters);
            shadow.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON,
                    Camera.Parameters.FLASH_MODE_AUTO);
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        handler.post(() -> {
            if (hasRequestedAutoFocus()) {
                // Focus always succeeds here; a device camera may pass false.
                invokeAutoFocusCallback(true, camera);
            }
        });
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        byte[] data = CameraDevices.jpeg(size.width, size.height, false);
        // The raw callback is never called, unlike on a device camera.
        handler.post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(data, camera);
            }
        });
    }
}
