// Stand-in for the device's cameras (Robolectric has no camera hardware), with the Shadow*Camera*
// and ShadowImageReaderDevice classes beside it. A run adds the cameras, their characteristics and
// camcorder profiles here, and makes the preview surfaces available as the device would. Every
// picture the cameras take is a real JPEG: its left half red, its right half blue.
package com.e1c.mobile;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayOutputStream;

import static org.robolectric.Shadows.shadowOf;

public final class CameraDevices {
    /** The device's own format that ImageFormat.JPEG outputs are listed under. */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

    private CameraDevices() {
    }

    /** A JPEG of that size, left half red, right half blue, or dark and light grey when mono. */
    static byte[] jpeg(int width, int height, boolean mono) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(mono ? Color.LTGRAY : Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(mono ? Color.DKGRAY : Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static void setFeature(String feature) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(feature, true);
    }

    /** A camera2 camera with a flash and continuous autofocus; sizes serve JPEG, preview and recorder. */
    public static void addCamera2(String id, int facing, Size... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                new int[] { CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE });
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(HAL_PIXEL_FORMAT_BLOB, size).addOutputSize(size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        ShadowCameraManager shadowManager = Shadow.extract(manager);
        shadowManager.addCamera(id, characteristics);
        setFeature(facing == CameraCharacteristics.LENS_FACING_FRONT
                ? PackageManager.FEATURE_CAMERA_FRONT : PackageManager.FEATURE_CAMERA);
        setFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /** A legacy camera with a flash; Robolectric's parameters offer 320x240, 640x480 and 800x600 pictures. */
    public static void addLegacyCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
        setFeature(facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? PackageManager.FEATURE_CAMERA_FRONT : PackageManager.FEATURE_CAMERA);
        setFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /** High and low MPEG-4 profiles for that camera. */
    public static void addProfiles(int cameraId) {
        for (int quality : new int[] { CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_LOW }) {
            int width = quality == CamcorderProfile.QUALITY_HIGH ? 1280 : 320;
            ShadowCamcorderProfile.addProfile(cameraId, quality, ShadowCamcorderProfile.createProfile(
                    30, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000,
                    30, width, width * 3 / 4, MediaRecorder.AudioEncoder.AAC, 128000, 44100, 2));
        }
    }

    /** Gives each camera preview in the view tree its surface, as the device's compositor would. */
    public static void showPreviews(View view) {
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            if (texture.getSurfaceTextureListener() != null && !texture.isAvailable()) {
                SurfaceTexture surface = new SurfaceTexture(0);
                texture.setSurfaceTexture(surface);
                // Always reports 1080x1920, whatever the view's size. On a device, the listener
                // gets the surface's real size.
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 1920);
            }
        } else if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            // A fixed NV21 1080x1920 surface, whatever the view's size. A device reports the
            // surface's real format and size.
            holder.emitSurfaceChanged(ImageFormat.NV21, 1080, 1920);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                showPreviews(group.getChildAt(i));
            }
        }
    }
}
