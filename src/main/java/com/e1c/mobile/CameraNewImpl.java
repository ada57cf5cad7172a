/*
 * Connects a capture activity to the camera2 API, either to take one still photo (mode 0) or to
 * feed a MediaRecorder (any other mode). initCamera records the settings and adds the preview
 * view. onResume then starts a background handler thread and opens the camera, and the open
 * callback asks the preview to prepare on the UI thread. createPreviewSession starts a repeating
 * preview request and marks the camera running. takePhoto starts an autofocus and auto-exposure
 * state machine in captureCallback, which ends in a JPEG delivered to onImageAvailable; there it
 * is rotated or stamped if needed and written to the activity's native stream. onPause releases
 * the device under cameraLock and stops the thread.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Keep;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.widget.FrameLayout;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * This class implements bridge to camera2 API.
 *
 * Only for Android version >= L(5.0)
 */
@SuppressLint("NewApi")
public class CameraNewImpl implements ImageReader.OnImageAvailableListener, CaptureActivity.CameraDelegate {
    /**
     * States of the still-capture sequence, in the order a photo passes through them. NONE is also
     * the idle state, in which the callback drives manual autofocus retriggering when continuous
     * picture AF is unavailable.
     */
    private static final int CAPTURE_STATE_NONE             = 0;
    private static final int CAPTURE_STATE_AF_START         = CAPTURE_STATE_NONE + 1;
    private static final int CAPTURE_STATE_PRECAPTURE_START = CAPTURE_STATE_AF_START + 1;
    private static final int CAPTURE_STATE_PRECAPTURE_WAIT  = CAPTURE_STATE_PRECAPTURE_START + 1;
    private static final int CAPTURE_STATE_CAPTURE_READY    = CAPTURE_STATE_PRECAPTURE_WAIT + 1;

    private CaptureActivity captureActivity;
    private CameraPreview preview;
    private String cameraId;
    private Size[] videoSizes;
    private CameraDevice cameraDevice;
    private boolean flashSupported;
    private boolean focusSupported;
    private boolean continuousAfSupported;
    private boolean running;
    private boolean backFacing;
    /**
     * One permit, taken in openCamera before the device is requested and given back in each device
     * state callback or on failure. release also takes it, so closing the device waits for an open
     * that is still in flight.
     */
    private Semaphore cameraLock = new Semaphore(1);
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewRequestBuilder;
    /**
     * Written by takePhoto, cancelAutoFocus and runPrecaptureSequence, and read and advanced by
     * captureCallback on the background handler thread.
     */
    private int captureState = CAPTURE_STATE_NONE;
    /**
     * Bound to the looper of the thread that builds this object; it is used only to post delayed
     * autofocus retries.
     */
    private Handler mainHandler = new Handler();
    /**
     * Camera device callbacks, capture results and image-available events are delivered here; it
     * is null outside the onResume to onPause window.
     */
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    // For mode == 0
    private ImageReader imageReader;
    /**
     * 0 selects still photos through imageReader; any other value records video through videoSizes
     * and attachRecorder.
     */
    private int mode;
    /**
     * Stored as a byte because the JPEG_QUALITY request key takes a Byte. In video mode, any
     * nonzero value selects the low quality recorder profile.
     */
    private byte jpegQuality;
    /**
     * If either requested dimension is zero, openCamera picks the largest JPEG size and never
     * calls chooseSize.
     */
    private int requestedWidth;
    private int requestedHeight;
    private boolean monochrome;
    /**
     * 0 means flash off and 1 means flash always; any other value means automatic flash. See
     * applyFlashMode.
     */
    private int flashMode;
    /**
     * When true, onImageAvailable always decodes and re-encodes the photo so that a text stamp can
     * be drawn on it.
     */
    private boolean showOverlay;
    // Handling of autofocus when CONTROL_AF_MODE_CONTINUOUS_PICTURE is not available
    private Runnable focusRetryRunnable = new Runnable() {
        @Override
        public void run() {
            cancelAutoFocus();
        }
    };
    // CaptureCallback for handling auto-focus
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        // Runs once per completed frame on the background thread. The branch taken depends on
        // captureState, and it may call captureStillPicture, runPrecaptureSequence or the AF
        // helpers, which in turn change captureState.
        private void handleCaptureResult(CaptureResult result) {
            Integer afResult;
            switch (captureState) {
            case CAPTURE_STATE_AF_START:
                afResult = result.get(CaptureResult.CONTROL_AF_STATE);
                // No reported AF state means focus cannot be waited on, so the photo is taken at
                // once. captureState stays AF_START here.
                if (afResult == null) {
                    captureStillPicture();
                    break;
                }
                // PASSIVE_SCAN counts as settled only for fixed-focus lenses. Any other state,
                // such as ACTIVE_SCAN, leaves the state unchanged, so the next frame is checked
                // again.
                if (afResult == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                        || afResult == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                        || afResult == CaptureResult.CONTROL_AF_STATE_INACTIVE
                        || (afResult == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN && !focusSupported)) {
                    Integer aeResult = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Exposure that is already settled, or not reported, skips the precapture
                    // metering step.
                    if (aeResult == null || aeResult == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        captureState = CAPTURE_STATE_CAPTURE_READY;
                        captureStillPicture();
                    } else {
                        runPrecaptureSequence();
                    }
                }
                break;
            // Any AE state other than PRECAPTURE, including no state, means metering has ended and
            // the still can be taken.
            case CAPTURE_STATE_PRECAPTURE_WAIT:
                Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
                if (ae == null || ae != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    captureState = CAPTURE_STATE_CAPTURE_READY;
                    captureStillPicture();
                }
                break;
            case CAPTURE_STATE_PRECAPTURE_START:
                ae = result.get(CaptureResult.CONTROL_AE_STATE);
                // Moves to WAIT only once the device shows that the precapture trigger took
                // effect. FLASH_REQUIRED or no AE state also counts.
                if (ae == null || ae == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                        || ae == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                    captureState = CAPTURE_STATE_PRECAPTURE_WAIT;
                }
                break;
            case CAPTURE_STATE_NONE:
                // The manual refocus loop runs only on lenses that can focus but lack continuous
                // picture AF.
                if (continuousAfSupported || !focusSupported) break;
                afResult = result.get(CaptureResult.CONTROL_AF_STATE);
                // Only a change from the previous frame's AF state acts, so the many repeating
                // frames that report the same state do not retrigger on every frame.
                if (afResult != null && !afResult.equals(lastAfState)) {
                    switch (afResult) {
                    case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                    case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                        // Retriggering focus
                        triggerAutoFocus();
                        mainHandler.postDelayed(focusRetryRunnable, 2000);
                        break;
                    case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                        cancelAutoFocus();
                        break;
                    }
                }
                // Saved even when null, so the next non-null state always counts as a change.
                lastAfState = afResult;
                break;
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            // Partial results are ignored; only completed results advance the state machine.
            handleCaptureResult(result);
        }
    };
    /**
     * AF state of the previous completed frame while in CAPTURE_STATE_NONE. It starts as null.
     */
    private Integer lastAfState;
    /**
     * Orders sizes by pixel count. The long multiply keeps large sensors from overflowing int, and
     * signum reduces the difference to -1, 0 or 1. For example, 4000x3000 (12,000,000) against
     * 1920x1080 (2,073,600) gives 1.
     */
    static class SizeAreaComparator implements Comparator {
        public int compareArea(Size lhs, Size rhs) {
            return Long.signum((long)lhs.getWidth() * lhs.getHeight() - (long)rhs.getWidth() * rhs.getHeight());
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareArea((Size)lhs, (Size)rhs);
        }
    }

    @Keep
    public CameraNewImpl() {
    }

    /**
     * Draws bitmap through matrix onto a new bitmap sized to the mapped bounds, and recycles the
     * input on success. An OutOfMemoryError triggers a retry at 0.75 scale: i becomes 1, then 2,
     * and the third failure makes i 3, so the method returns null. That gives three allocation
     * attempts in all. For example, a 90 degree rotation of 4000x3000 first tries 3000x4000, then
     * 2250x3000.
     */
    private Bitmap transformBitmap(Bitmap bitmap, Matrix matrix, boolean addStamp) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap newBitmap = null;
        RectF newRect = new RectF(0, 0, width, height);
        RectF rotatedRect = null;
        for (int i = 0; true; ) {
            // With an identity matrix, rotatedRect stays null and the source size is kept. After a
            // retry, postScale has made the matrix non-identity, so the shrunken size is used.
            if (!matrix.isIdentity()) {
                rotatedRect = new RectF();
                matrix.mapRect(rotatedRect, newRect);
                width = Math.round(rotatedRect.width());
                height = Math.round(rotatedRect.height());
            }
            try {
                newBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());
            } catch (OutOfMemoryError e) {
                if (++i > 2) {
                    return null;
                }
                App.NativeOnLowMemory();
                System.gc();
                // postScale applies after the rotation, so on the next pass the mapped rectangle,
                // and with it width and height, is recomputed smaller.
                matrix.postScale(0.75f, 0.75f);
                continue;
            }
            break;
        }

        newBitmap.setDensity(bitmap.getDensity());
        Canvas canvas = new Canvas(newBitmap);

        // The mapped rectangle can start at negative coordinates: rotating 4000x3000 by 90 degrees
        // about the origin gives left -3000 and top 0. Translating by -left, -top moves the drawn
        // image into the new bitmap.
        if (rotatedRect != null) {
            canvas.translate(-rotatedRect.left, -rotatedRect.top);
            canvas.concat(matrix);
        }
        canvas.drawBitmap(bitmap, 0, 0, null);

        if (addStamp) {
            String stampString = captureActivity.getPhotoStampString();
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.YELLOW);
            paint.setShadowLayer(1, 1, 1, Color.argb(1, 255, 140, 0));

            // Sizes are scaled against a 288 pixel short side. For 3000x4000, the factor is
            // 3000/288 = 10.42, which gives a text size of 125 and an offset of 83 pixels.
            float scaleFactor = (width < height ? width : height) / 288f;
            paint.setTextSize((int) (12 * scaleFactor + 0.5f));
            int offset = (int) (8 * scaleFactor + 0.5f);
            // The layout width leaves the offset on both sides. ALIGN_OPPOSITE pushes the stamp
            // text to the right edge for left-to-right text.
            width = canvas.getWidth() - offset * 2;
            StaticLayout staticLayout = new StaticLayout(stampString, paint, width, Layout.Alignment.ALIGN_OPPOSITE, 1, 0,
                    false);
            // Puts the top of the text block so that its bottom sits offset pixels above the
            // bottom edge of the new bitmap.
            height = height - staticLayout.getHeight() - offset;
            // Drops the rotation so the stamp is drawn upright in output coordinates. The x
            // translation works out to offset, because width already excludes both margins.
            canvas.setMatrix(null);
            canvas.translate(newBitmap.getWidth() - width - offset, height);
            staticLayout.draw(canvas);
        }

        // Detaches the canvas before the source is recycled. Callers must not touch the input
        // bitmap after a non-null return.
        canvas.setBitmap(null);
        bitmap.recycle();

        return newBitmap;
    }

    /**
     * An exact match with the requested size wins at once. Otherwise the choice is the size with
     * aspect ratio within 0.1 of the request and the closest width. If nothing passes the ratio
     * test, the choice falls back to the closest width alone. For example, a 1920x1080 request
     * (1.78) accepts 1280x720 but not 1600x1200 (1.33). Returns null only when sizes is null.
     * Expects requestedHeight to be nonzero.
     */
    private Size chooseSize(Size[] sizes) {
        // Aspect ratio of the request. openCamera calls this only when both requested dimensions
        // are nonzero.
        double ratio = (double) requestedWidth / requestedHeight;
        double bestWidthDiff = Double.MAX_VALUE;
        Size result = null;
        if (sizes == null) {
            return null;
        }
        for (Size size : sizes) {
            int width = size.getWidth();
            int height = size.getHeight();
            if (width == requestedWidth && height == requestedHeight) {
                return size;
            } else {
                double ratioDiff = Math.abs((double) width / height - ratio);
                if (ratioDiff > 0.1) {
                    continue;
                }
                // Strict comparison, so among sizes with equally close widths the first listed
                // wins.
                if (Math.abs(width - requestedWidth) < bestWidthDiff) {
                    bestWidthDiff = Math.abs(width - requestedWidth);
                    result = size;
                }
            }
        }
        if (result == null) {
            bestWidthDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.getWidth() - requestedWidth) < bestWidthDiff) {
                    bestWidthDiff = Math.abs(size.getWidth() - requestedWidth);
                    result = size;
                }
            }
        }
        return result;
    }

    /**
     * Sets the AE mode and the flash mode as a pair on any builder: preview, precapture or still.
     * With no flash unit it changes nothing, and the template defaults stay.
     */
    private void applyFlashMode(CaptureRequest.Builder builder) {
        if (flashSupported) {
            switch (flashMode) {
            case 0: // flash off
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case 1: // flash always on
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
                break;
            default: // automatic flash
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
            }
        }
    }

    /**
     * Keeps the profile's frame size if the recorder-compatible output list contains it exactly.
     * Otherwise it takes the size with the same orientation and the closest pixel count. For
     * example, for 1920x1080 (2,073,600), 1280x720 differs by 1,152,000 and 2560x1440 by
     * 1,612,800, so 1280x720 wins. Square sizes count as portrait. If no size matches the
     * orientation, the profile is left unchanged.
     */
    private void adjustProfileSize(CamcorderProfile profile) {
        if (videoSizes == null) {
            return;
        }
        for (Size size : videoSizes) {
            if (size.getWidth() == profile.videoFrameWidth
                    && size.getHeight() == profile.videoFrameHeight) {
                return;
            }
        }
        boolean landscape = profile.videoFrameWidth > profile.videoFrameHeight;
        long requiredPixels = profile.videoFrameWidth * profile.videoFrameHeight;
        long pixelDiff = 0;
        Size bestSize = null;
        for (Size size : videoSizes) {
            if (landscape != (size.getWidth() > size.getHeight())) {
                continue;
            }
            long absPixelDiff = Math.abs(requiredPixels - size.getWidth() * size.getHeight());
            if (bestSize == null || absPixelDiff < pixelDiff) {
                pixelDiff = absPixelDiff;
                bestSize = size;
            }
        }
        if (bestSize != null) {
            profile.videoFrameWidth = bestSize.getWidth();
            profile.videoFrameHeight = bestSize.getHeight();
        }
    }

    /**
     * Tells the activity to show or hide its controls only on a real change, so repeated calls
     * with the same value do nothing.
     */
    private void setRunning(boolean running) {
        if (this.running != running) {
            this.running = running;
            captureActivity.setControlsShown(running);
        }
    }

    /**
     * listIndex 0 asks for a back camera and 1 for a front camera; any other index accepts the
     * first listed camera. A camera that reports no facing matches only that last case. Returns
     * null if no camera fits, if there is no manager or if access fails.
     */
    private static String findCameraId(int listIndex) {
        CameraManager manager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);
        if (manager != null) {
            Integer desiredFacing = null;
            switch (listIndex) {
            case 0:
                desiredFacing = CameraCharacteristics.LENS_FACING_BACK;
                break;
            case 1:
                desiredFacing = CameraCharacteristics.LENS_FACING_FRONT;
                break;
            }
            try {
                String[] cameraIdList = manager.getCameraIdList();
                for (String cameraId : cameraIdList) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    Integer charFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (desiredFacing == null || charFacing != null && desiredFacing.compareTo(charFacing) == 0) {
                        return cameraId;
                    }
                }
            } catch (CameraAccessException ignored) {
            }
        }
        return null;
    }

    /**
     * For cameras that are not back-facing, a horizontal flip is built and concatenated.
     * setRotate then replaces the whole matrix, so the returned matrix is only the rotation from
     * computeJpegOrientation.
     */
    private Matrix getMatrix() {
        Matrix matrix = new Matrix();
        if (!backFacing) {
            Matrix flipMatrix = new Matrix();
            flipMatrix.setValues(new float[]{
                    -1, 0, 0,
                    0, 1, 0,
                    0, 0, 1});
            matrix.postConcat(flipMatrix);
        }
        matrix.setRotate(computeJpegOrientation());
        return matrix;
    }

    @Keep
    public static int[] getSupportedCameraResolutions(int listIndex) {
        String cameraId = findCameraId(listIndex);
        int[] result = null;
        if (cameraId != null) {
            CameraManager manager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);
            if (manager != null) {
                try {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        Size[] jpegSizes = map.getOutputSizes(ImageFormat.JPEG);
                        result = new int[jpegSizes.length * 2 + 1];
                        result[0] = jpegSizes.length;
                        for (int i = 0; i < jpegSizes.length; ++i) {
                            result[i * 2 + 1] = jpegSizes[i].getWidth();
                            result[i * 2 + 2] = jpegSizes[i].getHeight();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    @Keep
    public static boolean hasSeveralCameras() {
        CameraManager manager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);
        if (manager != null) {
            try {
                return manager.getCameraIdList().length > 1;
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Keep
    public static boolean isCamera2ApiSupported() {
        CameraManager manager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);
        boolean result = false;
        if (manager != null) {
            try {
                String[] cameraIdList = manager.getCameraIdList();
                if (cameraIdList.length > 0) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraIdList[0]);
                    Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                    Utils.V("CameraNewImpl.isCamera2ApiSupported() INFO_SUPPORTED_HARDWARE_LEVEL = " + level);
                    // Any reported level passes this check (LEGACY is 2, above LIMITED and FULL). A
                    // null level, an exception or no cameras all give false.
                    result = level != null;
                }
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    @Keep
    public static boolean isCameraSupported() {
        CameraManager manager = (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);
        boolean result = false;
        if (manager != null) {
            try {
                result = manager.getCameraIdList().length > 0;
            } catch (CameraAccessException ignored) {
            }
        }
        return result;
    }

    @Keep
    public static boolean isSpecificDeviceCameraSupported(int listIndex) {
        return findCameraId(listIndex) != null;
    }

    /**
     * First re-sends the repeating request with the trigger IDLE, so the repeating preview does
     * not carry a START trigger. Then a single START capture is issued. captureState stays NONE,
     * so a lock only restarts this cycle and takes no photo.
     */
    private void triggerAutoFocus() {
        if (captureSession != null) {
            try {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);

                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_START);
                captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A single CANCEL capture resets AF and puts the state back to NONE. The repeating request is
     * then restarted with the trigger set to IDLE, so its frames do not start AF again.
     */
    private void cancelAutoFocus() {
        if (captureSession != null) {
            try {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                applyFlashMode(previewRequestBuilder);
                captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
                captureState = CAPTURE_STATE_NONE;
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets captureState before the capture is sent, so the results of this request are handled as
     * PRECAPTURE_START. It is called from captureCallback when exposure is not yet converged.
     */
    private void runPrecaptureSequence() {
        try {
            applyFlashMode(previewRequestBuilder);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            captureState = CAPTURE_STATE_PRECAPTURE_START;
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void captureStillPicture() {
        // Takes a local copy so that onDisconnected or onError setting the field to null cannot
        // change it between the check and its use.
        final CameraDevice localDevice = cameraDevice;
        if (localDevice == null) {
            return;
        }
        try {
            final CaptureRequest.Builder captureBuilder = localDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the ImageReader surface is a target, so the JPEG arrives through
            // onImageAvailable and not on the preview.
            captureBuilder.addTarget(imageReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            applyFlashMode(captureBuilder);

            captureBuilder.set(CaptureRequest.JPEG_QUALITY, jpegQuality);
            captureBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, monochrome ?
                    CaptureRequest.CONTROL_EFFECT_MODE_MONO : CaptureRequest.CONTROL_EFFECT_MODE_OFF);

            CameraCaptureSession.CaptureCallback stillCaptureCallback
                    = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                }
            };
            // Stops the repeating preview first so that preview frames do not compete with the
            // single still request.
            captureSession.stopRepeating();
            captureSession.capture(captureBuilder.build(), stillCaptureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the field as well as closing, so the null checks in the AF helpers see that no
     * session exists.
     */
    private void closeCaptureSession() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    /**
     * Adds the sensor mounting angle, the activity's photo rotation and 270. For cameras where
     * backFacing is false, it adds another 180 without a modulo, so the result can be up to 539.
     * For example, sensor 90 plus rotation 0 gives 0, then 180. If the sensor reports null, the
     * unboxing throws, and the exception is caught with the value left at 0.
     */
    private int computeJpegOrientation() {
        int jpegOrientation = 0;
        CameraManager manager = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
        if (manager != null) {
            try {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(
                        cameraId);
                jpegOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        jpegOrientation = (jpegOrientation + captureActivity.getPhotoRotation(backFacing) + 270) % 360;
        return !backFacing ? jpegOrientation + 180 : jpegOrientation;
    }

    /**
     * Must run before openCamera, because the device, capture and image callbacks are all
     * registered on backgroundHandler. onResume keeps that order.
     */
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraHandlerThread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely lets queued messages finish before the looper ends, and join waits for the
        // thread to exit. An interrupt is ignored and the fields are still cleared.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException ignored) {
        }
        backgroundThread = null;
        backgroundHandler = null;
    }

    @SuppressLint("MissingPermission")
    private void openCamera(String id) {
        CameraManager manager = (CameraManager)captureActivity.getSystemService(Context.CAMERA_SERVICE);
        if (manager != null) {
            try {
                CameraCharacteristics characteristics = manager
                        .getCameraCharacteristics(id);
                StreamConfigurationMap map = characteristics
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    captureActivity.finishCancelled();
                    return;
                }
                if (mode == 0) {
                    Size pictureSize;
                    Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
                    // Either requested dimension being zero selects the largest JPEG size by area.
                    if (requestedWidth == 0 || requestedHeight == 0) {
                        pictureSize = Collections.max(
                                Arrays.asList(sizes),
                                new SizeAreaComparator());
                    } else {
                        pictureSize = chooseSize(sizes);
                    }
                    // maxImages is 1, so each delivered image must be closed before another can
                    // arrive. onImageAvailable closes it after copying the bytes.
                    imageReader = ImageReader.newInstance(pictureSize.getWidth(),
                            pictureSize.getHeight(), ImageFormat.JPEG, 1);
                    imageReader.setOnImageAvailableListener(this, backgroundHandler);
                    preview.configure(map.getOutputSizes(SurfaceTexture.class), pictureSize);
                } else {
                    videoSizes = map.getOutputSizes(MediaRecorder.class);
                    preview.setSizes(map.getOutputSizes(SurfaceTexture.class));
                }
                Boolean available = characteristics
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                flashSupported = available == null ? false : available;
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera that reports no facing counts as back-facing.
                backFacing = facing == null || facing == CameraMetadata.LENS_FACING_BACK;
                Float minFocus = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                // A minimum focus distance of 0 marks a fixed-focus lens, so the AF state machine
                // treats a passive scan as settled.
                focusSupported = minFocus != null && minFocus > 0;
                int [] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                continuousAfSupported = false;
                if (afModes != null && afModes.length > 0) {
                    for (int afMode : afModes) {
                        if (afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                            continuousAfSupported = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                captureActivity.finishCancelled();
                return;
            }
            try {
                // Waits up to 2500 ms for a release or an earlier open to give back the permit
                // before giving up on the camera.
                if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    captureActivity.finishCancelled();
                    return;
                }
                manager.openCamera(id, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice device) {
                        // onOpened runs on the background thread. preview.prepare is sent to the
                        // UI thread, and the null check skips it if the device was closed before
                        // that ran.
                        cameraLock.release();
                        cameraDevice = device;
                        cameraId = cameraDevice.getId();
                        captureActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (cameraDevice != null) {
                                    preview.prepare();
                                }
                            }
                        });
                    }

                    @Override
                    public void onDisconnected(CameraDevice device) {
                        cameraLock.release();
                        device.close();
                        cameraDevice = null;
                    }

                    @Override
                    public void onError(CameraDevice device, int error) {
                        cameraLock.release();
                        device.close();
                        cameraDevice = null;
                        captureActivity.finishCancelled();
                    }

                },
                        backgroundHandler
                );
            } catch (Exception e) {
                cameraLock.release();
                e.printStackTrace();
                captureActivity.finishCancelled();
                return;
            }
            return;
        }
        // Reached only when the camera manager is unavailable.
        captureActivity.finishCancelled();
    }

    @Override
    public void configureRecorder(MediaRecorder recorder) {
        closeCaptureSession();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        int id = 0;
        try {
            id = Integer.parseInt(cameraId);
        } catch (NumberFormatException ignored) {
        }
        CamcorderProfile profile = CamcorderProfile.get(id, jpegQuality != 0 ?
                CamcorderProfile.QUALITY_LOW : CamcorderProfile.QUALITY_HIGH);
        if (profile == null) {
            // Fall back to the low quality profile of the first camera
            profile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);
            profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
            profile.videoFrameRate = 15;
        }
        adjustProfileSize(profile);
        recorder.setProfile(profile);
        // Tags the video with the activity's current photo rotation for this camera facing; the
        // frames themselves are not rotated.
        recorder.setOrientationHint(captureActivity.getPhotoRotation(backFacing));
    }

    @Override
    public void initCamera(CaptureActivity activity, FrameLayout frameLayout, int listIndex,
                           int mode, int jpegQuality, int resX, int resY, boolean monochrome, int flashMode,
                           boolean showOverlay) {
        captureActivity = activity;
        this.mode = mode;
        this.jpegQuality = (byte)jpegQuality;
        requestedWidth = resX;
        requestedHeight = resY;
        this.monochrome = monochrome;
        this.flashMode = flashMode;
        this.showOverlay = showOverlay;

        preview = new CameraPreview(activity, this);
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        previewParams.gravity = Gravity.CENTER;
        frameLayout.addView(preview, 0, previewParams);

        cameraId = findCameraId(listIndex);
    }

    @Override
    public void attachRecorder(MediaRecorder recorder) {
        Size previewSize = preview.getPreviewSize();
        if (previewSize != null) {
            SurfaceTexture texture = preview.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            try {
                previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                Surface previewSurface = new Surface(texture);
                previewRequestBuilder.addTarget(previewSurface);
                previewRequestBuilder.addTarget(recorder.getSurface());
                cameraDevice.createCaptureSession(Arrays.asList(previewSurface, recorder.getSurface()), new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        captureSession = session;
                        previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                        try {
                            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                        captureActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                captureActivity.resumeRecording();
                            }
                        });
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        captureActivity.finishCancelled();
                    }
                }, backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean canCapture() {
        return running;
    }

    @Override
    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
        if (!running) {
            return;
        }
        try {
            applyFlashMode(previewRequestBuilder);
            // previewRequestBuilder and captureSession are non-null only after a session is
            // configured. The running flag guards this.
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        setRunning(false);
        if (cameraLock == null) {
            return;
        }
        try {
            cameraLock.acquire();
            closeCaptureSession();
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException e) {
        } finally {
            cameraLock.release();
        }
    }

    @Override
    public void switchCamera() {
        if (!running) {
            return;
        }
        CameraManager manager = (CameraManager)captureActivity.getSystemService(Context.CAMERA_SERVICE);
        if (manager != null) {
            try {
                String[] cameraIdList = manager.getCameraIdList();
                if (cameraIdList.length > 1) {
                    for (int i = 0; i < cameraIdList.length; ++i) {
                        if (cameraIdList[i].compareTo(cameraId) == 0) {
                            release();
                            openCamera(cameraIdList[(i + 1) % cameraIdList.length]);
                            break;
                        }
                    }
                }
            } catch (CameraAccessException ignored) {
            }
        }
    }

    /**
     * Requires an open device and a known preview size. In photo mode, the ImageReader surface is
     * added to the session's outputs because captureStillPicture targets it, and a request may
     * only target configured outputs.
     */
    void createPreviewSession() {
        if (cameraDevice == null) {
            return;
        }
        Size previewSize = preview.getPreviewSize();
        if (previewSize != null) {
            try {
                SurfaceTexture texture = preview.getSurfaceTexture();
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                Surface previewSurface = new Surface(texture);
                previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                previewRequestBuilder.addTarget(previewSurface);
                cameraDevice.createCaptureSession(imageReader != null ? Arrays.asList(previewSurface, imageReader.getSurface())
                        : Arrays.asList(previewSurface), new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        // The device may have been released while the session was configuring; in
                        // that case the session is not kept.
                        if (cameraDevice == null) {
                            return;
                        }
                        captureSession = session;
                        try {
                            // Continuous picture AF needs no retriggering. Plain AUTO mode makes
                            // captureCallback run its manual refocus loop. Fixed-focus lenses keep
                            // the template's AF mode.
                            if (continuousAfSupported) {
                                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            } else if (focusSupported) {
                                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                            }
                            applyFlashMode(previewRequestBuilder);
                            captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                        setRunning(true);
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        captureActivity.finishCancelled();
                    }
                }, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void takePhoto() {
        try {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_START);
            captureState = CAPTURE_STATE_AF_START;
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasFlash() {
        return flashSupported;
    }

    @Override
    public void onImageAvailable(ImageReader imageReaderInst) {
        Image image = imageReaderInst.acquireNextImage();
        if (imageReader == null || image == null) {
            return;
        }
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        Matrix matrix = getMatrix();

        NativeFileOutputStream stream;
        byte[] data;
        if (matrix.isIdentity() && !showOverlay) {
            try {
                data = new byte[buffer.remaining()];
            } catch (OutOfMemoryError e) {
                App.NativeOnLowMemory();
                System.gc();
                try {
                    data = new byte[buffer.remaining()];
                } catch (OutOfMemoryError e2) {
                    captureActivity.finishWithFailure();
                    return;
                }
            }
            buffer.get(data);
            // Closing right after copying frees the only ImageReader slot.
            image.close();
            stream = captureActivity.getNativeStream();
            if (stream != null) {
                try {
                    try {
                        stream.write(data);
                        stream.close();
                        captureActivity.finishWithPhoto();
                    } catch (IOException e) {
                        e.printStackTrace();
                        captureActivity.finishUnsupported();
                    }
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            try {
                data = new byte[buffer.remaining()];
            } catch (OutOfMemoryError e) {
                App.NativeOnLowMemory();
                System.gc();
                try {
                    data = new byte[buffer.remaining()];
                } catch (OutOfMemoryError e2) {
                    captureActivity.finishWithFailure();
                    return;
                }
            }
            buffer.get(data);
            image.close();
            Bitmap bitmap;
            // Transform photo
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (OutOfMemoryError e) {
                App.NativeOnLowMemory();
                System.gc();
                try {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (OutOfMemoryError e2) {
                    captureActivity.finishWithFailure();
                    return;
                }
            }
            // Collects the compressed byte array's garbage before transformBitmap allocates the
            // output bitmap.
            System.gc();
            bitmap = transformBitmap(bitmap, matrix, showOverlay);
            // transformBitmap returns null only after three failed allocations; the capture then
            // ends as unsupported.
            if (bitmap == null) {
                captureActivity.finishUnsupported();
                return;
            }
            stream = captureActivity.getNativeStream();
            if (stream != null) {
                try {
                    // The byte quality widens to int here. compress reports failure by returning
                    // false, which ends the capture as unsupported.
                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream)) {
                        stream.flush();
                        captureActivity.finishWithPhoto();
                    } else {
                        captureActivity.finishUnsupported();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    captureActivity.finishUnsupported();
                } finally {
                    bitmap.recycle();
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        release();
        stopBackgroundThread();
    }

    @Override
    public void onResume() {
        startBackgroundThread();
        openCamera(cameraId);
    }
}
