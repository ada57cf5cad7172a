/*
 * Runs CaptureActivity under Robolectric with native graphics, against fake cameras registered for
 * both the camera2 and the legacy Camera API. Each capture's outcome is read from recorded native
 * calls, whose result arguments are the request id, a file path, a MIME type and a code.
 * CaptureActivity.show starts the activity from App, and the tests build it from that intent. Its
 * buttons appear only later, so each step waits for them by polling the main looper. Photos are
 * checked for size, colour and stamp, and audio and video for their output file. Flash, switch,
 * back, focus handling, camera queries and size choices are covered for both implementations.
 */
package com.e1c.mobile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.graphics.Point;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Size;
import android.view.OrientationEventListener;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {
    private App app;

    @Before
    public void setUp() {
        app = Robolectric.buildActivity(App.class).setup().get();
        NativeCore.reset();
        ShadowCamera.clearCameraInfo();
        // Cleared so that each test picks the camera implementation anew from the cameras it
        // registers. The query test clears it again between registrations, and its answers change
        // with each one.
        ReflectionHelpers.setStaticField(CaptureActivity.class, "mCameraImplClass", null);
    }

    /**
     * Polls for up to 5000 ms, running the main looper and sleeping 5 ms per round, so that work
     * posted back from other threads is handled. The final assert fails the test if the condition
     * never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private ActivityController<CaptureActivity> launch() throws InterruptedException {
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        CameraDevices.showPreviews(controller.get().getWindow().getDecorView());
        // The capture button is made only once the camera is ready, so its presence marks the
        // controls as usable.
        waitFor(() -> button(controller, "captureButton") != null);
        return controller;
    }

    private static ImageButton button(ActivityController<CaptureActivity> controller, String name) {
        return ReflectionHelpers.getField(controller.get(), name);
    }

    /** Taps the capture button, waits for the activity to finish and closes it; the native result. */
    private static Object[] tapAndClose(ActivityController<CaptureActivity> controller) throws InterruptedException {
        button(controller, "captureButton").performClick();
        // The activity finishes once the capture is delivered. Destroying it afterwards is what
        // the result call is read after.
        waitFor(() -> controller.get().isFinishing());
        controller.pause().stop().destroy();
        return NativeCore.last("CaptureActivity.NativeOnResult").args;
    }

    private static Bitmap photo() throws IOException {
        // The second argument of the stream call is the path of the file the photo was written to.
        byte[] data = Files.readAllBytes(Paths.get((String) NativeCore.last("CaptureActivity.NativeGetStream").args[1]));
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static void addCamera2Pair() {
        // The back camera offers 640x480 and 1280x720; the front one offers only 640x480. The
        // resolution query for camera 0 therefore lists two sizes.
        CameraDevices.addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, new Size(640, 480), new Size(1280, 720));
        CameraDevices.addCamera2("1", CameraCharacteristics.LENS_FACING_FRONT, new Size(640, 480));
    }

    private static void addLegacyPair() {
        CameraDevices.addLegacyCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraDevices.addLegacyCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private Bitmap takePhoto(boolean monochrome, boolean stamp) throws Exception {
        // Mode 0 asks for a photo of 640x480 under request id 7. The monochrome and stamp flags
        // are passed through from the caller.
        CaptureActivity.show(7, 0, 0, 640, 480, 90, monochrome, 2, stamp);
        // A photo result has no path because the image went through the stream. The MIME type is
        // image/jpeg, and code 0 means success.
        assertEquals("[7, null, image/jpeg, 0]", Arrays.toString(tapAndClose(launch())));
        return photo();
    }

    /** Whether yellow stamp text stands in the lower right quarter. */
    private static boolean stamped(Bitmap photo) {
        // Scans the bottom quarter of rows in the right half. For a 480x640 photo, that is rows
        // 480 to 639 and columns 240 to 479. A pixel counts as yellow when red and green are above
        // 180 and blue is below 100.
        for (int y = photo.getHeight() * 3 / 4; y < photo.getHeight(); y++) {
            for (int x = photo.getWidth() / 2; x < photo.getWidth(); x++) {
                int pixel = photo.getPixel(x, y);
                if (Color.red(pixel) > 180 && Color.green(pixel) > 180 && Color.blue(pixel) < 100) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean grey(Bitmap photo) {
        // Samples every 16th pixel in both directions, 1200 samples on a 480x640 photo. The photo
        // counts as grey only if red and green each stay within 24 of blue at every sample.
        for (int y = 0; y < photo.getHeight(); y += 16) {
            for (int x = 0; x < photo.getWidth(); x += 16) {
                int pixel = photo.getPixel(x, y);
                if (Math.abs(Color.red(pixel) - Color.blue(pixel)) > 24 || Math.abs(Color.green(pixel) - Color.blue(pixel)) > 24) {
                    return false;
                }
            }
        }
        return true;
    }

    private void photosAreTurnedGreyAndStampedAsAsked() throws Exception {
        Bitmap plain = takePhoto(false, false);
        // The request was 640x480, yet the photo is 480 wide and 640 tall, so it was turned
        // upright.
        assertEquals(480, plain.getWidth());
        assertEquals(640, plain.getHeight());
        assertFalse(grey(plain));
        assertFalse(stamped(plain));
        assertTrue(grey(takePhoto(true, false)));
        assertTrue(stamped(takePhoto(false, true)));
    }

    @Test
    public void photoThroughCamera2() throws Exception {
        addCamera2Pair();
        photosAreTurnedGreyAndStampedAsAsked();
    }

    @Test
    public void camera2PhotoWhenTheSurfaceIsReadyBeforeTheCameraOpens() throws Exception {
        // The 1280x720 size is listed first here, yet the photo below must still be 480 wide.
        CameraDevices.addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, new Size(1280, 720), new Size(640, 480));
        CaptureActivity.show(221, 0, 0, 640, 480, 90, false, 0, false);
        // While this latch is held, the camera stays unopened, so the previews become ready first.
        // The finally block releases it even if setup throws, so the open is never held past this
        // block.
        ShadowCameraManager2.openHeld = new CountDownLatch(1);
        ActivityController<CaptureActivity> controller;
        try {
            controller = Robolectric.buildActivity(CaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            CameraDevices.showPreviews(controller.get().getWindow().getDecorView());
            ShadowLooper.idleMainLooper();
        } finally {
            ShadowCameraManager2.openHeld.countDown();
            ShadowCameraManager2.openHeld = null;
        }
        waitFor(() -> button(controller, "captureButton") != null);
        assertEquals("[221, null, image/jpeg, 0]", Arrays.toString(tapAndClose(controller)));
        assertEquals(480, photo().getWidth());
    }

    /** Hands the capture callback a preview frame with that AF state on the camera thread; the AF trigger left for the preview. */
    private static Object frame(Object impl, int afState) throws InterruptedException {
        TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
        ((ShadowCaptureResult) Shadow.extract(result)).set(CaptureResult.CONTROL_AF_STATE, afState);
        CameraCaptureSession.CaptureCallback callback = ReflectionHelpers.getField(impl, "captureCallback");
        Object[] trigger = new Object[1];
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) ReflectionHelpers.getField(impl, "backgroundHandler")).post(() -> {
            callback.onCaptureCompleted(ReflectionHelpers.getField(impl, "captureSession"), null, result);
            trigger[0] = ((CaptureRequest.Builder) ReflectionHelpers.getField(impl, "previewRequestBuilder")).get(CaptureRequest.CONTROL_AF_TRIGGER);
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return trigger[0];
    }

    @Test
    public void camera2WithoutContinuousFocusRefocusesAndTakesNoPhotoUnasked() throws Exception {
        addCamera2Pair();
        CameraCharacteristics characteristics = app.getSystemService(CameraManager.class).getCameraCharacteristics("0");
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics)).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                new int[] { CameraCharacteristics.CONTROL_AF_MODE_AUTO });
        CaptureActivity.show(7, 0, 0, 640, 480, 90, false, 2, false);
        ActivityController<CaptureActivity> controller = launch();
        Object impl = ReflectionHelpers.getField(controller.get(), "mCamMgr");
        // An inactive frame must start a focus run that ends in FOCUSED_LOCKED. A following
        // not-focused frame must leave the trigger idle. No photo may be taken without a tap: the
        // activity keeps running and no stream was asked for.
        frame(impl, CaptureResult.CONTROL_AF_STATE_INACTIVE);
        waitFor(() -> Integer.valueOf(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED).equals(ReflectionHelpers.getField(impl, "lastAfState")));
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, frame(impl, CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED));
        assertFalse(controller.get().isFinishing());
        assertNull(NativeCore.last("CaptureActivity.NativeGetStream"));
        controller.pause().stop().destroy();
    }

    @Test
    public void turningTheDeviceBeforeTheControlsAppearTurnsTheLaterButtons() throws Exception {
        addCamera2Pair();
        CaptureActivity.show(7, 0, 0, 640, 480, 90, false, 2, false);
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Right after setup, the controls do not exist yet.
        assertNull(button(controller, "captureButton"));
        OrientationEventListener listener = ReflectionHelpers.getField(controller.get(), "orientationEventListener");
        // A turn reported before any button exists must still be stored in the shared angle. The
        // test expects 270 for the two 90-degree reports, which buttons made later will use.
        listener.onOrientationChanged(90);
        Thread.sleep(200);
        listener.onOrientationChanged(90);
        assertEquals(270, (int) ReflectionHelpers.getStaticField(CaptureActivity.class, "mPreviousAngle"));
        controller.pause().stop().destroy();
    }

    @Test
    public void legacyFocusMonitorCallsAutoFocusOnlyInModesThatFocusOnRequest() throws Exception {
        addLegacyPair();
        // Both cameras are polled for 2500 ms. Only the one in AUTO focus mode gets autoFocus
        // requests; continuous-picture mode never does.
        Camera[] cameras = { Camera.open(0), Camera.open(1) };
        String[] modes = { Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE };
        PreviewMonitor[] monitors = new PreviewMonitor[2];
        for (int i = 0; i < 2; i++) {
            Camera.Parameters parameters = cameras[i].getParameters();
            parameters.setFocusMode(modes[i]);
            cameras[i].setParameters(parameters);
            monitors[i] = new PreviewMonitor(cameras[i]);
        }
        Thread.sleep(2500);
        assertTrue(shadowOf(cameras[0]).hasRequestedAutoFocus());
        assertFalse(shadowOf(cameras[1]).hasRequestedAutoFocus());
        monitors[0].stop();
        monitors[1].stop();
    }

    @Test
    public void photoThroughLegacyCamera() throws Exception {
        addLegacyPair();
        photosAreTurnedGreyAndStampedAsAsked();
    }

    /** Taps the flash button and answers the flash mode that reached the camera. */
    private static Object flash(ActivityController<CaptureActivity> controller, Function<Object, Object> cameraFlash) {
        // Reads the flash setting from the live camera object after the tap, so it checks what
        // reached the camera and not only the button.
        button(controller, "flashButton").performClick();
        return cameraFlash.apply(ReflectionHelpers.getField(controller.get(), "mCamMgr"));
    }

    @Test
    public void camera2FlashCyclesSwitchOpensTheOtherCameraAndBackCancels() throws Exception {
        addCamera2Pair();
        CaptureActivity.show(7, 0, 0, 640, 480, 90, false, 2, false);
        ActivityController<CaptureActivity> controller = launch();
        Function<Object, Object> aeMode = impl -> ((CaptureRequest.Builder) ReflectionHelpers.getField(impl, "previewRequestBuilder"))
                .get(CaptureRequest.CONTROL_AE_MODE);
        // Three taps cycle the exposure mode from ON to ON_ALWAYS_FLASH to ON_AUTO_FLASH.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, flash(controller, aeMode));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, flash(controller, aeMode));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, flash(controller, aeMode));

        button(controller, "switchButton").performClick();
        Object impl = ReflectionHelpers.getField(controller.get(), "mCamMgr");
        // Switching reopens the camera under id "1". The capture button must be present again
        // before the test goes on.
        waitFor(() -> "1".equals(ReflectionHelpers.getField(impl, "cameraId")) && button(controller, "captureButton") != null);

        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        // Back cancels: no path, no MIME type, and code 1 for request 7.
        assertEquals("[7, null, null, 1]", Arrays.toString(NativeCore.last("CaptureActivity.NativeOnResult").args));
    }

    @Test
    public void legacyFlashCyclesSwitchOpensTheOtherCameraAndNoCameraCancels() throws Exception {
        addLegacyPair();
        CaptureActivity.show(7, 0, 0, 640, 480, 90, false, 2, false);
        ActivityController<CaptureActivity> controller = launch();
        Function<Object, Object> flashMode = impl -> ((Camera) ReflectionHelpers.getField(impl, "camera")).getParameters().getFlashMode();
        // The legacy flash modes cycle from off to on to auto.
        assertEquals("off", flash(controller, flashMode));
        assertEquals("on", flash(controller, flashMode));
        assertEquals("auto", flash(controller, flashMode));
        button(controller, "switchButton").performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        controller.pause().stop().destroy();

        // With no cameras registered, the activity ends on its own with code 1 for request 6.
        ShadowCamera.clearCameraInfo();
        CaptureActivity.show(6, 0, 0, 640, 480, 90, false, 2, false);
        Robolectric.buildActivity(CaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup().pause().stop().destroy();
        assertEquals("[6, null, null, 1]", Arrays.toString(NativeCore.last("CaptureActivity.NativeOnResult").args));
    }

    @Test
    public void audioIsRecordedToANewFileUntilTheSecondTap() throws Exception {
        // Mode 1 asks for audio, with zero size arguments.
        CaptureActivity.show(8, 1, 0, 0, 0, 0, false, 0, false);
        ActivityController<CaptureActivity> controller = launch();
        button(controller, "captureButton").performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(controller.get(), "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        String path = shadowOf(recorder).getOutputPath();
        // The first tap starts the recorder on a new file, named like
        // files/multimedia/audio/<name>.m4a. The second tap stops it, and the result carries that
        // path with audio/mp4.
        assertTrue(path, path.matches(".*/multimedia/audio/[^/]+\\.m4a"));
        Object[] result = tapAndClose(controller);
        assertEquals("[8, " + path + ", audio/mp4, 0]", Arrays.toString(result));
    }

    /** Starts a video, stops it; the native result names the recorded file. */
    private void recordsAVideo() throws Exception {
        CaptureActivity.show(9, 2, 0, 0, 0, 0, false, 0, false);
        ActivityController<CaptureActivity> controller = launch();
        button(controller, "captureButton").performClick();
        // Recording starts after the tap has been handled, so the test waits for the flag instead
        // of reading it at once.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(controller.get(), "isRecording"));
        MediaRecorder recorder = ReflectionHelpers.getField(controller.get(), "recorder");
        String path = shadowOf(recorder).getOutputPath();
        assertTrue(path, path.matches(".*/multimedia/video/[^/]+\\.mp4"));
        assertEquals("[9, " + path + ", video/mp4, 0]", Arrays.toString(tapAndClose(controller)));
    }

    @Test
    public void videoThroughCamera2() throws Exception {
        addCamera2Pair();
        // Registers camcorder profiles for camera 0. Without them, video does not start, as the
        // test below checks.
        CameraDevices.addProfiles(0);
        recordsAVideo();
    }

    @Test
    public void videoThroughLegacyCamera() throws Exception {
        addLegacyPair();
        CameraDevices.addProfiles(0);
        recordsAVideo();
    }

    @Test
    public void videoWithoutCamcorderProfilesDoesNotStart() throws Exception {
        addCamera2Pair();
        CaptureActivity.show(9, 2, 0, 0, 0, 0, false, 0, false);
        ActivityController<CaptureActivity> controller = launch();
        button(controller, "captureButton").performClick();
        ShadowLooper.idleMainLooper();
        // No recorder is made and the activity stays open.
        assertNull(ReflectionHelpers.getField(controller.get(), "recorder"));
        assertFalse(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    private static String cameraAnswers() {
        return CaptureActivity.isCameraSupported() + " " + CaptureActivity.isSpecificDeviceCameraSupported(0) + " "
                + CaptureActivity.isSpecificDeviceCameraSupported(1) + " "
                + Arrays.toString(CaptureActivity.getSupportedCameraResolutions(0));
    }

    @Test
    public void cameraQueriesAnswerFromEitherImplementation() {
        // With no cameras, both implementations answer false for every query and no resolution
        // list.
        assertEquals("false false false null", cameraAnswers());
        assertEquals("false false false null", CameraNewImpl.isCameraSupported() + " "
                + CameraNewImpl.isSpecificDeviceCameraSupported(0) + " " + CameraNewImpl.isSpecificDeviceCameraSupported(1)
                + " " + Arrays.toString(CameraNewImpl.getSupportedCameraResolutions(0)));
        ReflectionHelpers.setStaticField(CaptureActivity.class, "mCameraImplClass", null);
        addLegacyPair();
        // The list starts with the number of sizes followed by width and height pairs. For
        // example, 3 then 320x240, 640x480 and 800x600 for the legacy camera.
        assertEquals("true true true [3, 320, 240, 640, 480, 800, 600]", cameraAnswers());
        ReflectionHelpers.setStaticField(CaptureActivity.class, "mCameraImplClass", null);
        addCamera2Pair();
        assertEquals("true true true [2, 640, 480, 1280, 720]", cameraAnswers());
    }

    @Test
    public void sizeChoicesMatchTheRequest() {
        Size[] sizes = { new Size(1600, 1200), new Size(1280, 720), new Size(640, 480) };
        CameraNewImpl impl = new CameraNewImpl();
        Function<int[], Object> chooseSize = request -> {
            ReflectionHelpers.setField(impl, "requestedWidth", request[0]);
            ReflectionHelpers.setField(impl, "requestedHeight", request[1]);
            return ReflectionHelpers.callInstanceMethod(impl, "chooseSize", ClassParameter.from(Size[].class, sizes));
        };
        // For 1920x1080, 1280x720 is chosen; for 640x480, the exact size; for 1500x300, 1600x1200,
        // the only size covering both sides.
        assertEquals(new Size(1280, 720), chooseSize.apply(new int[] { 1920, 1080 }));
        assertEquals(new Size(640, 480), chooseSize.apply(new int[] { 640, 480 }));
        assertEquals(new Size(1600, 1200), chooseSize.apply(new int[] { 1500, 300 }));

        Camera camera = Shadow.newInstanceOf(Camera.class);
        List<Camera.Size> cameraSizes = new ArrayList<>();
        for (Size size : sizes) {
            cameraSizes.add(camera.new Size(size.getWidth(), size.getHeight()));
        }
        CameraOldImpl old = new CameraOldImpl();
        Function<int[], Camera.Size> findPictureSize = request -> {
            ReflectionHelpers.setField(old, "requestedWidth", request[0]);
            ReflectionHelpers.setField(old, "requestedHeight", request[1]);
            return ReflectionHelpers.callInstanceMethod(old, "findPictureSize", ClassParameter.from(List.class, cameraSizes));
        };
        // The legacy picture-size search must make the same choices for the same requests.
        assertEquals(1280, findPictureSize.apply(new int[] { 1920, 1080 }).width);
        assertEquals(1600, findPictureSize.apply(new int[] { 1500, 300 }).width);

        CameraPreview preview = new CameraPreview(app, impl);
        Size[] previews = { new Size(3840, 2160), new Size(1920, 1080), new Size(1280, 720), new Size(640, 480) };
        // A 1080x1920 view gets 1920x1080, the same size turned. A 1200x900 shape picks 640x480,
        // whose sides keep the same 4:3 ratio.
        assertEquals(new Size(1920, 1080), preview.choosePreviewSize(previews, 1080, 1920));
        assertEquals(new Size(640, 480), preview.choosePreviewSize(previews, 900, 1200));
        // 1920x1080 fitted to a height of 1500 gives a width of 1500 × 1080 / 1920 = 843.75, kept
        // as 843. The same point is expected whichever way round the box is given.
        assertEquals(new Point(843, 1500), preview.computeLayoutSize(new Size(1920, 1080), 1000, 1500));
        assertEquals(new Point(843, 1500), preview.computeLayoutSize(new Size(1920, 1080), 1500, 1000));
    }
}
