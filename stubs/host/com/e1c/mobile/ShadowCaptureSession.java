// Camera device stand-in (see CameraDevices): a camera2 capture session that completes each
// capture request with autofocus locked and exposure converged, and fills each ImageReader that
// the request targets with a real JPEG of the reader's size, grey under the mono effect.
package com.e1c.mobile;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowTotalCaptureResult;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {
    @RealObject
    private CameraCaptureSession session;

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        Integer effect = request.get(CaptureRequest.CONTROL_EFFECT_MODE);
        boolean mono = effect != null && effect == CaptureRequest.CONTROL_EFFECT_MODE_MONO;
        for (Surface surface : request.getTargets()) {
            ImageReader reader = ShadowImageReaderDevice.readerOf(surface);
            if (reader != null) {
                ShadowImageReaderDevice device = Shadow.extract(reader);
                device.deliver(CameraDevices.jpeg(reader.getWidth(), reader.getHeight(), mono));
            }
        }
        // Only onCaptureCompleted is posted, with just the AF and AE states set; a real session
        // also calls onCaptureStarted and fills many more result keys.
        if (callback != null) {
            TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
            ShadowCaptureResult shadow = Shadow.extract(result);
            shadow.set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
            shadow.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED);
            (handler != null ? handler : new Handler(Looper.myLooper()))
                    .post(() -> callback.onCaptureCompleted(session, request, result));
        }
        // Every request gets 1, where a real session returns a unique sequence id per capture.
        return 1;
    }
}
