/*
 * Drives the legacy android.hardware.Camera API for a capture activity. Static methods report
 * whether cameras exist and which picture sizes they offer, and an instance serves as the
 * activity's camera delegate. initCamera stores the requested options and opens the camera,
 * setting size, quality, flash and focus and adding a preview to the container. takePhoto starts
 * autofocus, whose callback takes the picture, and onPictureTaken writes the JPEG either as it is
 * or after rotating, graying and stamping it. release, called from onPause and switchCamera, frees
 * the camera and preview, and onResume reopens the camera when none is held.
 */
package com.e1c.mobile;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.support.annotation.Keep;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraOldImpl implements Camera.AutoFocusCallback, Camera.PictureCallback,
		CaptureActivity.CameraDelegate {

	/*======================================================================================================================================
	 * Native methods
	 *====================================================================================================================================*/

	@Keep
	public static boolean hasSeveralCameras()
	{
		// True only when a front camera feature is reported and the device counts more than one
		// camera.
		return isSpecificDeviceCameraSupported(Camera.CameraInfo.CAMERA_FACING_FRONT)
				&& Camera.getNumberOfCameras() > 1;
	}

	@Keep
	public static boolean isSpecificDeviceCameraSupported(int cameraId)
	{
		// Ids 0 and 1 map to back and front; any other id becomes back if present, else front,
		// else -1, which falls through to false.
		cameraId = resolveCameraId(cameraId);
		if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
			return App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		return false;
	}

	@Keep
	public static boolean isCameraSupported()
	{
		return Camera.getNumberOfCameras() > 0;
	}

	@Keep
	public static int[] getSupportedCameraResolutions(int cameraId)
	{
		cameraId = CameraOldImpl.resolveCameraId(cameraId);
		int[] resolutions = null;
		Camera camera;
		// The camera is opened only long enough to read its sizes; if a front request fails and
		// the front feature exists, the back camera is queried instead.
		try {
			camera = Camera.open(cameraId);
		} catch (Exception e) {
			try {
				if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					PackageManager packageManager = App.sActivity.getPackageManager();
					if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
						camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
					else
						camera = null;
				}
				else
					camera = null;
			} catch (Exception ex) {
				return resolutions;
			}
		}
		try {
			if (camera != null) {
				List<Camera.Size> resSizes = camera.getParameters().getSupportedPictureSizes();
				if (resSizes != null) {
					// The result holds a count followed by width/height pairs, e.g. sizes 640x480
					// and 1280x720 give {2, 640, 480, 1280, 720}.
					resolutions = new int[resSizes.size() * 2 + 1];
					resolutions[0] = resSizes.size();
					for (int i = 0; i < resSizes.size(); i++) {
						resolutions[2 * i + 1] = resSizes.get(i).width;
						resolutions[2 * i + 2] = resSizes.get(i).height;
					}
				}
				camera.release();
			}
		} catch (Exception ignored) {
			// The camera is released here too, so a failed query does not keep it open.
			camera.release();
		}
		// Null when no camera opened or the size list was null.
		return resolutions;
	}

	/*======================================================================================================================================
	 * Implementation
	 *====================================================================================================================================*/

	static class SizeComparator implements Comparator
	{
		@Override
		public int compare(Object a, Object b)
		{
			return compareArea((Camera.Size) a, (Camera.Size) b);
		}

		public int compareArea(Camera.Size a, Camera.Size b)
		{
			// Areas are computed in long so the subtraction cannot overflow int, and signum
			// reduces the difference to -1, 0 or 1.
			return Long.signum((long) a.width * a.height - (long) b.width * b.height);
		}

	}

	private CaptureActivity activity;
	/**
	 * Zero selects photo configuration in openCamera; other values skip picture size, quality and
	 * flash setup.
	 */
	private int captureMode;
	/**
	 * A zero in either requested dimension means "use the largest supported picture size".
	 */
	private int requestedWidth;
	private int requestedHeight;
	private boolean grayscale;
	private boolean running;
	private boolean watermark;
	private Camera camera;
	private FrameLayout container;
	private CameraPreview2 preview;
	private int jpegQuality;
	/**
	 * Holds a Camera.Parameters flash mode name, reused whenever the camera is reopened.
	 */
	private String flashMode;
	/**
	 * The id last passed to openCamera, used for reopening, switching and choosing rotation and
	 * recorder profile.
	 */
	private int cameraId;
	private PreviewMonitor monitor;

	@Keep
	public CameraOldImpl() {
	}

	/**
	 * The output size is the source bounds mapped through the transform; if allocation runs out of
	 * memory, the native side is told, GC runs and the transform shrinks by 0.75, at most twice,
	 * after which null is returned. For example, 4000x3000 rotated 90 degrees needs 3000x4000,
	 * then 2250x3000 after one retry.
	 */
	private Bitmap transformBitmap(Bitmap src, Matrix transform, boolean grayscale, boolean watermark)
	{
		final int w = src.getWidth();
		final int h = src.getHeight();
		Bitmap dst = null;
		RectF rect = new RectF(0, 0, w, h);
		RectF dstRect = null;
		int attemptsCount = 0;
		int dstW  = w;
		int dstH = h;
		do {
			// For an identity transform dstRect stays null, so the image is drawn untranslated at
			// its own size.
			if (!transform.isIdentity()) {
				dstRect = new RectF();
				transform.mapRect(dstRect, rect);
				dstW = Math.round(dstRect.width());
				dstH = Math.round(dstRect.height());
			}
			Bitmap.Config bitmapConfig;
			if (grayscale) {
				// We don't need alpha or precise colours in gray image
				bitmapConfig = Bitmap.Config.RGB_565;
			}
			else {
				bitmapConfig = Bitmap.Config.ARGB_8888;
			}
			try {
				dst = Bitmap.createBitmap(dstW, dstH, bitmapConfig);
			} catch (OutOfMemoryError ex) {
				if (++attemptsCount <= 2) {
					App.NativeOnLowMemory();
					System.gc();
					transform.postScale(0.75f, 0.75f);
				}
				else {
					return null;
				}
			}
		} while (dst == null);
		dst.setDensity(src.getDensity());
		Canvas canvas = new Canvas(dst);
		Paint paint = null;
		if (grayscale) {
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix.setSaturation(0);
			paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}
		if (dstRect != null) {
			// Rotation maps part of the image to negative coordinates, e.g. 90 degrees sends x in
			// 0..w to -h..0, so shifting by -left/-top brings it back inside the bitmap.
			canvas.translate(-dstRect.left, -dstRect.top);
			canvas.concat(transform);
		}
        canvas.drawBitmap(src, 0, 0, paint);
		if (watermark) {
			String dateTime = activity.getPhotoStampString();
			TextPaint stampPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			stampPaint.setColor(Color.YELLOW);
			stampPaint.setShadowLayer(1.0f, 1.0f, 1.0f, Color.argb(1, 255, 140, 0));
			// Stamp size scales with the shorter side against 288 pixels, e.g. a 1080 short side
			// gives scale 3.75, text size 45 and margin 30.
			float scale = (float)(dstW < dstH ? dstW : dstH) / 288.0f;  // Minimum size - 288
			stampPaint.setTextSize((int)(12.0f * scale + 0.5f));  // 12 - text size
			StaticLayout staticLayout = new StaticLayout(dateTime, stampPaint,
					canvas.getWidth() - 2 * (int)(8.0f * scale + 0.5f),  // 8 - margins
					Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0f, false);
			float startPosY = (float)dstH- staticLayout.getHeight() - (int)(8.0f * scale + 0.5f);  // 8 - margin
			// Clearing the matrix places the stamp in output pixel coordinates rather than in the
			// rotated image space.
			canvas.setMatrix(null);
			// The layout is canvas width minus two margins wide, so this x shift equals one
			// margin; ALIGN_OPPOSITE then pushes the text to the right and startPosY keeps one
			// margin below it.
			canvas.translate(dstW - (canvas.getWidth() - 2 * (int)(8.0f * scale + 0.5f)) - (int)(8.0f * scale + 0.5f), startPosY);  // 8 - margins
			staticLayout.draw(canvas);
		}
		// The canvas lets go of the output, and the source is recycled only on success; a null
		// return leaves src untouched.
		canvas.setBitmap(null);
		src.recycle();
		return dst;
	}

	private void createPreview(Camera.Size pictureSize)
	{
		preview = new CameraPreview2(activity, camera, pictureSize);
		FrameLayout.LayoutParams startParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		startParams.gravity = Gravity.CENTER;
		// Index 0 puts the preview beneath the container's other children; pictureSize is null
		// outside capture mode 0.
		container.addView(preview, 0, startParams);
	}

	/**
	 * The activity is told to show or hide controls only when the state actually changes.
	 */
	private void setRunning(boolean running)
	{
		if (this.running != running) {
			this.running = running;
			activity.setControlsShown(running);
		}
	}

	private static int resolveCameraId(int cameraId)
	{
		switch (cameraId) {
		case 0:
			return Camera.CameraInfo.CAMERA_FACING_BACK;
		case 1:
			return Camera.CameraInfo.CAMERA_FACING_FRONT;
		}
		PackageManager packageManager = App.sActivity.getPackageManager();
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA))
			return Camera.CameraInfo.CAMERA_FACING_BACK;
		else if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
			return Camera.CameraInfo.CAMERA_FACING_FRONT;
		else
			return -1;
	}

	/**
	 * Unknown values fall back to automatic flash.
	 */
	private String flashModeName(int flashMode)
	{
		switch (flashMode) {
		case 0:
			return Camera.Parameters.FLASH_MODE_OFF;
		case 1:
			return Camera.Parameters.FLASH_MODE_ON;
		case 2:
			return Camera.Parameters.FLASH_MODE_AUTO;
		}
		return Camera.Parameters.FLASH_MODE_AUTO;
	}

	/**
	 * Every path that does not reach the early return, whether no cameras, a failed open without
	 * fallback or an exception while configuring, ends with finishCancelled.
	 */
	private void openCamera(int cameraId)
	{
		Camera.Size pictureSize = null;
		camera = null;
		try {
			if (Camera.getNumberOfCameras() > 0) {
				try {
					camera = Camera.open(cameraId);
				} catch (Exception e) {
					if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						PackageManager packageManager = App.sActivity.getPackageManager();
						if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
							camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
					}
				}
				if (camera != null) {
					this.cameraId = cameraId;
					// The preview is rotated 90 degrees for display.
					camera.setDisplayOrientation(90);
					Camera.Parameters cameraParameters = camera.getParameters();
					List<String> focusModes = cameraParameters.getSupportedFocusModes();
					// Picture size, JPEG quality and flash are only configured in capture mode 0;
					// otherwise pictureSize stays null when passed to the preview.
					if (captureMode == 0) {
						List<Camera.Size> pictureSizes = cameraParameters.getSupportedPictureSizes();
						List<String> flashModes = cameraParameters.getSupportedFlashModes();
						cameraParameters.setJpegQuality(jpegQuality);
						if (flashModes != null && flashModes.contains(flashMode))
							cameraParameters.setFlashMode(flashMode);
						// findPictureSize is used only when both requested dimensions are
						// non-zero.
						Camera.Size size = (requestedWidth == 0 || requestedHeight == 0) ?
										Collections.max(pictureSizes, new SizeComparator())
										: findPictureSize(pictureSizes);
						cameraParameters.setPictureSize(size.width, size.height);
						pictureSize = size;
					}
					// Autofocus mode is set only when the camera lists it.
					if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
						cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					camera.setParameters(cameraParameters);
					monitor = new PreviewMonitor(camera);
					createPreview(pictureSize);
					setRunning(true);
					return;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		activity.finishCancelled();
	}

	/**
	 * An exact match ends the search at once; otherwise the size closest in width among those
	 * within 0.1 of the requested aspect ratio wins, and if none is that close, the closest width
	 * overall wins. For 1920x1080 (1.778), 2048x1152 (width difference 128) beats 1280x720 (640),
	 * while 2048x1536 (1.333) is ruled out by ratio. Strict comparison keeps the earlier size on
	 * ties.
	 */
	private Camera.Size findPictureSize(List<Camera.Size> rawResolutions)
	{
		if (rawResolutions == null)
			return null;
		double reqRatio = (double)requestedWidth / (double)requestedHeight;
		double minDiff = Double.MAX_VALUE;
		Camera.Size res = null;
		// First try match aspect ratio
		for (Camera.Size rawResolution : rawResolutions) {
			if (rawResolution.width == requestedWidth && rawResolution.height == requestedHeight) {  // Exact match
				res = rawResolution;
				break;
			}
			double rawRatio = (double)rawResolution.width/(double)rawResolution.height;
			if (Math.abs(rawRatio - reqRatio) <= 0.1) {  // Ratio differs by at most 0.1
				if (Math.abs(rawResolution.width - requestedWidth) < minDiff) {
					res = rawResolution;
					minDiff = Math.abs(rawResolution.width - requestedWidth);
				}
			}
		}
		if (res == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size rawResolution : rawResolutions) {
				if (Math.abs(rawResolution.width - requestedWidth) < minDiff) {
					res = rawResolution;
					minDiff = Math.abs(rawResolution.width - requestedWidth);
				}
			}
		}
		return res;
	}

	/**
	 * Builds the transform onPictureTaken applies; the rotation the activity reports for the
	 * current camera decides it, and an identity result lets the JPEG be written unchanged.
	 */
	private Matrix getMatrix()
	{
		Matrix exifMatrix = new Matrix();
		if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ||
				(!isSpecificDeviceCameraSupported(Camera.CameraInfo.CAMERA_FACING_BACK) &&
						isSpecificDeviceCameraSupported(Camera.CameraInfo.CAMERA_FACING_FRONT))) {
			Matrix flip = new Matrix();
			float[] values = {-1.0f,0,0,0,1.0f,0,0,0,1.0f};
			flip.setValues(values);
			exifMatrix.postConcat(flip);
		}
		exifMatrix.setRotate(activity.getPhotoRotation(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK));
		return exifMatrix;
	}

	/**
	 * Works only while running; the new mode name is stored even when this camera lacks it, so a
	 * later reopen applies it if supported.
	 */
	@Override  // CaptureActivity.CameraDelegate
	public void setFlashMode(int flashMode)
	{
		if (running) {
			Camera.Parameters cameraParameters = camera.getParameters();
			List<String> flashModes = cameraParameters.getSupportedFlashModes();
			this.flashMode = flashModeName(flashMode);
			if (flashModes != null && flashModes.contains(this.flashMode)) {
				cameraParameters.setFlashMode(this.flashMode);
				camera.setParameters(cameraParameters);
			}
		}
	}

	@Override  // CaptureActivity.CameraDelegate
	public boolean canCapture()
	{
		return running;
	}

	/**
	 * The picture itself is taken in onAutoFocus.
	 */
	@Override  // CaptureActivity.CameraDelegate
	public void takePhoto()
	{
		camera.autoFocus(this);
	}

	@Override  // CaptureActivity.CameraDelegate
	public void initCamera(CaptureActivity activity, FrameLayout container, int cameraId, int captureMode, int jpegQuality,
			int resX, int resY, boolean grayscale, int flashMode, boolean watermark)
	{
		this.activity = activity;
		this.container = container;
		this.captureMode = captureMode;
		this.jpegQuality = jpegQuality;
		this.requestedWidth = resX;
		this.requestedHeight = resY;
		this.grayscale = grayscale;
		this.flashMode = flashModeName(flashMode);
		this.watermark = watermark;
		cameraId = CameraOldImpl.resolveCameraId(cameraId);
		openCamera(cameraId);
	}

	/**
	 * Reopens the last used camera after onPause released it.
	 */
	@Override  // CaptureActivity.CameraDelegate
	public void onResume()
	{
		if (camera == null)
			openCamera(cameraId);
	}

	@Override  // CaptureActivity.CameraDelegate
	public void onPause()
	{
		release();
	}

	/**
	 * The monitor is stopped before the camera is released, and each field is nulled so repeated
	 * calls do nothing further.
	 */
	@Override  // CaptureActivity.CameraDelegate
	public void release()
	{
		setRunning(false);
		if (monitor != null) {
			monitor.stop();
			monitor = null;
		}
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (container != null && preview != null) {
			container.removeView(preview);
			preview = null;
		}
	}

	/**
	 * Toggles between back and front only while running; release must come first so the old camera
	 * is freed before the other is opened.
	 */
	@Override  // CaptureActivity.CameraDelegate
	public void switchCamera()
	{
		if (running) {
			release();
			openCamera(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ?
					Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
		}
	}

	/**
	 * A single reported flash mode is treated as no flash.
	 */
	@Override  // CaptureActivity.CameraDelegate
	public boolean hasFlash()
	{
		if (camera != null) {
			List<String> flashModes = camera.getParameters().getSupportedFlashModes();
			return flashModes != null && flashModes.size() > 1;
		}
		return false;
	}

	/**
	 * Only asks the activity to resume recording; the camera was handed over in configureRecorder.
	 */
	@Override  // CaptureActivity.CameraDelegate
	public void attachRecorder(MediaRecorder recorder)
	{
		activity.resumeRecording();
	}

	/**
	 * Android requires the preview stopped and the camera unlocked before MediaRecorder.setCamera,
	 * which is why the monitor and preview stop first.
	 */
	@Override  // CaptureActivity.CameraDelegate
	public void configureRecorder(MediaRecorder mediaRecorder)
	{
		if (monitor != null) {
			monitor.stop();
			monitor = null;
		}
		camera.stopPreview();
		camera.unlock();
		mediaRecorder.setCamera(camera);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		CamcorderProfile camcorderProfile;
		// jpegQuality doubles as the video quality choice: 0 picks a high profile for the current
		// camera, anything else a low one.
		if (jpegQuality == 0) {
			if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
				camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
			} else {
				camcorderProfile = CamcorderProfile.get(Camera.CameraInfo.CAMERA_FACING_FRONT, CamcorderProfile.QUALITY_HIGH);
			}
		}
		else {
			camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
			if (camcorderProfile == null) {
				// When no default low profile exists, the back camera's low profile is used,
				// forced to MPEG-4 at 15 frames per second.
				camcorderProfile = CamcorderProfile.get(Camera.CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_LOW);
				camcorderProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
				camcorderProfile.videoFrameRate = 15;
			}
		}
		mediaRecorder.setProfile(camcorderProfile);
		mediaRecorder.setOrientationHint(activity.getPhotoRotation(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK));
		mediaRecorder.setPreviewDisplay(preview.getHolder().getSurface());
	}

	/**
	 * The picture is taken whether or not focusing succeeded; a failure to take it cancels the
	 * capture.
	 */
	@Override  // Camera.AutoFocusCallback
	public void onAutoFocus(boolean success, Camera camera)
	{
		try {
			this.camera.takePicture(null, null, this);
		} catch (RuntimeException ex) {
			ex.printStackTrace();
			activity.finishCancelled();
		}
	}

	/**
	 * Autofocus and preview are stopped first; with no activity nothing is written.
	 */
	@Override  // Camera.PictureCallback
	public void onPictureTaken(byte[] data, Camera camera)
	{
		Utils.V(this + ".onPictureTaken()");
		camera.cancelAutoFocus();
		camera.stopPreview();
		if (activity == null)
			return;
		Matrix exifMatrix = getMatrix();
		// With no rotation, graying or stamp, the camera's JPEG bytes go to the stream as they
		// are, skipping decode and recompression.
		if (exifMatrix.isIdentity() && !grayscale && !watermark) {
			NativeFileOutputStream stream = activity.getNativeStream();
			// A null stream means nothing is written and no finish call is made.
			if (stream != null) {
				try {
					stream.write(data);
					stream.close();
					activity.finishWithPhoto();
				} catch (IOException ex) {
					ex.printStackTrace();
					activity.finishUnsupported();
				} finally {
					try {
						stream.close();
					} catch (IOException ignored) {
					}
				}
			}
		} else {
			Bitmap bitmap;
			try {
				// Decoding is retried once after a low-memory notice and GC; a second failure ends
				// with finishWithFailure.
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (OutOfMemoryError ex) {
				App.NativeOnLowMemory();
				System.gc();
				try {
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (OutOfMemoryError ex2) {
					activity.finishWithFailure();
					return;
				}
			}
			// GC runs again before transformBitmap allocates the output.
			System.gc();
			bitmap = transformBitmap(bitmap, exifMatrix, grayscale, watermark);
			if (bitmap != null) {
				NativeFileOutputStream stream = activity.getNativeStream();
				if (stream != null) {
					try {
						try {
							// Recompresses at jpegQuality; a false return from compress is
							// reported as unsupported.
							if (bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream)) {
								stream.flush();
								activity.finishWithPhoto();
							} else {
								activity.finishUnsupported();
							}
						} catch (IOException ex) {
							ex.printStackTrace();
							activity.finishUnsupported();
						}
					} finally {
						// The transformed bitmap is recycled and the stream closed whether or not
						// compression succeeded.
						bitmap.recycle();
						try {
							stream.close();
						} catch (IOException ignored) {
						}
					}
				}
			} else {
				activity.finishWithFailure();
			}
		}
	}
}
