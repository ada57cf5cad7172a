/*
 * Captures a photo, an audio clip or a video on behalf of native code and reports the result back
 * through a native handle. Static entry points called from native code (show and the camera
 * capability queries) pick a camera implementation class by reflection and cache it, and show()
 * packs the request into intent extras. onCreate reads those extras and builds either an audio
 * layout with a chronometer or a camera layout handed to a CameraDelegate, which can call back
 * into the finish methods, setControlsShown, getPhotoRotation and the native accessors. The finish
 * methods only record outputPath, outputMimeType and resultcode; onDestroy passes them to
 * NativeOnResult and then clears the handle. The window stays locked to portrait while an
 * orientation listener turns and repositions the buttons.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.lang.reflect.Method;

public class CaptureActivity extends Activity implements OnClickListener {
	/**
	 * Set in onCreate from Utils.isNaturalPortrait(); when false, rotateButtons adds 90 degrees to
	 * both angles and getPhotoRotation takes its other branch.
	 */
	static private boolean naturalPortrait = true;
	/**
	 * A frame layout that applies its rotation during measurement. For -90 and -270 it swaps the
	 * width and height specs, so children are laid out in the turned frame. onCreate uses it only
	 * from API level N, where multi-window mode can change the orientation.
	 */
	static class RotatableFrameLayout extends FrameLayout {

		public RotatableFrameLayout(Context context) {
			super(context);
		}
		
		/**
		 * Rotation in degrees as last passed to setRotation. Only -90 and -270 swap the measure
		 * specs; 0, -180 and any other value keep them.
		 */
		float mRotation = 0;
		
		@Override
		@SuppressLint("NewApi")
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final float physicalWidth = MeasureSpec.getSize(widthMeasureSpec);
			final float physicalHeight = MeasureSpec.getSize(heightMeasureSpec);
			
			// For a 1000 x 600 spec at -90, children are measured 600 wide and 1000 tall, and both
			// pivot coordinates are set to half the physical height, 300.
			if (mRotation == -90) {
				super.onMeasure(heightMeasureSpec, widthMeasureSpec);
				super.setPivotX(physicalHeight / 2);
				super.setPivotY(physicalHeight / 2);
			} else if (mRotation == -270) {
				super.onMeasure(heightMeasureSpec, widthMeasureSpec);
				super.setPivotX(physicalWidth / 2);
				super.setPivotY(physicalWidth / 2);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				super.setPivotX(physicalWidth / 2);
				super.setPivotY(physicalHeight / 2);
			}
			// super.setRotation is used because the override below only stores the value and
			// requests layout; calling the override here would start another layout pass on every
			// measure.
			super.setRotation(mRotation);			
		}
		
		@SuppressLint("NewApi")
		@Override
		public void setRotation(float r) {
			// Rotation is deferred: the value is stored and a layout is requested, and onMeasure
			// applies it together with the matching spec swap and pivot.
			mRotation = r;
			requestLayout();
		}
	}
	
	// Activity config
	static private int mDisplayRotation = 0;
	/**
	 * Set by the first click and never cleared in this class, so after any tap the orientation
	 * listener stops moving and rotating the buttons.
	 */
	private boolean mTapped = false;
	
	// Mode Codes: 0 - Photocamera, 1 - Microphone, 2 - Videocamera
	

	private static int mPreviousAngle 	= 0;
	/**
	 * Both angles are static, take the values 0, 90, 180 or 270, and are reset in onCreate.
	 * mCurrentAngle is also what getPhotoRotation reads.
	 */
	private static int mCurrentAngle 	= 0;

	/**
	 * Native handle taken from the extras. A value of 0 means nothing is reported, and onDestroy
	 * sets it to 0 after reporting so the result is sent once.
	 */
	private long nativeObjectRef;		
	
	/**
	 * Mode 1 never creates a CameraDelegate, so every mCamMgr call in this class is guarded by
	 * mMode != 1 or by a null check.
	 */
	private int mMode;
	/**
	 * Result codes used by the finish methods: 0 success, 1 cancelled, 2 unsupported, 3 failure.
	 * The default of 3 means an activity destroyed without a finish call reports failure.
	 */
	private int resultcode = 3;
	private String outputPath;
	private String outputMimeType;
	private MediaRecorder recorder;
	/**
	 * recorderPrepared records that prepare() succeeded, so releaseRecorder resets only a prepared
	 * recorder. isRecording records that start() succeeded, so only a started recorder is stopped.
	 */
	private boolean recorderPrepared = false, isRecording;
	
	// Dimension
	private FrameLayout rootLayout;

	// Buttons	
	private ImageButton captureButton, switchButton, flashButton;
	private OrientationEventListener orientationEventListener;

	// Timer
	private Chronometer timer;
	/**
	 * Wall-clock time at which the audio layout was built; the first recording tap uses it to
	 * shift the chronometer base.
	 */
	private long startTime;

	/**
	 * Cycles 0, 1, 2 on each flash tap; updateFlashIcon shows off, on and auto for these values.
	 */
	private int flashMode;
	private boolean photoStamp;
	
	/**
	 * Null in audio mode and when reflection fails to construct an implementation.
	 */
	private CameraDelegate mCamMgr;
	
	// Photo settings
	private int photoWidth, photoHeight;
	private boolean monochrome;
	
	// Photo and video quality
	private int quality;
	
	/**
	 * Contract for the camera backends, which are loaded by reflection. initCamera gives the
	 * backend this activity and the root layout to draw its preview into.
	 */
	public interface CameraDelegate {
		abstract void configureRecorder(MediaRecorder r);
		
		abstract void attachRecorder(MediaRecorder r);
		
		abstract void onPause();
		
		abstract void onResume();
		
		abstract void release();

		abstract void switchCamera();
		
		abstract void takePhoto();
				
		abstract boolean canCapture();
				
		abstract void setFlashMode(int flash);
		
		abstract boolean hasFlash();
		
		abstract void initCamera(
				CaptureActivity activity,
				FrameLayout 	rootLayout,
				int cameraType, 
				int mode, 
				int quality, 
				int photoWidth, 
				int photoHeight, 
				boolean monochrome,
				int flash, 
				boolean photoStamp);
	}

    /**
     * Filled by acquireCameraClass. It stays null when the lookup fails, so the next call tries
     * the lookup again.
     */
    private static Class<?> mCameraImplClass = null;

	/**
	 * Native callbacks keyed by the handle from the intent: an output stream, the photo stamp
	 * text, and the final result delivered from onDestroy.
	 */
	static native NativeFileOutputStream NativeGetStream(long nativeHandle);
	static native String NativeGetPhotoStampString(long nativeHandle);
	static native void NativeOnResult(long nativeHandle, String path, String mimeType, int resultCode);
    
    /**
     * buttonType 0 selects the switch-button corner table and any other value the flash table. At
     * 90 degrees the switch button goes bottom-right and the flash button top-right. Unlisted
     * angles fall back to the 0-degree corners.
     */
    @SuppressLint("RtlHardcoded") 
    private int computeGravity(int cameraOrientation, int buttonType) {
    	
    	if (buttonType == 0) {
			switch (cameraOrientation) {
				case 90:
					return Gravity.BOTTOM | Gravity.RIGHT;
				case 180:
					return Gravity.BOTTOM | Gravity.LEFT;
				case 270:
					return Gravity.TOP | Gravity.LEFT;
				case 0:
					return Gravity.TOP | Gravity.RIGHT;
				default: 
					return Gravity.TOP | Gravity.RIGHT;	
			}
		}
    	
    	switch (cameraOrientation) {
			case 90:
				return Gravity.TOP | Gravity.RIGHT;
			case 180:
				return Gravity.BOTTOM | Gravity.RIGHT;
			case 270:
				return Gravity.BOTTOM | Gravity.LEFT;
			case 0:
				return Gravity.TOP | Gravity.LEFT;
			default:
				return Gravity.TOP | Gravity.LEFT;
		}
    }
    
	/**
	 * Maps only 360 to 0 and returns every other value unchanged, so callers must pass angles
	 * between 0 and 360.
	 */
	private static int normalizeAngle(int angle) {
		if (angle == 360) {
			return 0;
		} 
		return angle;
	}
	
	private void positionSwitchButton(int angle) {
		if (switchButton == null) {
			return;
		}
		FrameLayout.LayoutParams switchButtonLayoutParams = (FrameLayout.LayoutParams) switchButton.getLayoutParams();
		// Passing 0 selects the switch-button corners in computeGravity.
		switchButtonLayoutParams.gravity = computeGravity(angle, 0);
		switchButton.setLayoutParams(switchButtonLayoutParams);
	}
	
	private void positionFlashButton(int angle) {
		if (flashButton == null) {
			return;
		}
		FrameLayout.LayoutParams flashButtonLayoutParams = (FrameLayout.LayoutParams) flashButton.getLayoutParams();
		flashButtonLayoutParams.gravity = computeGravity(angle, 1);
		flashButton.setLayoutParams(flashButtonLayoutParams);
	}
	
	private void rotateButtons(int previousAngle, int currentAngle) {
		
		if (!naturalPortrait) {
			// On devices that are not naturally portrait both angles shift a quarter turn, for
			// example 270 + 90 = 360, which normalizes to 0.
			previousAngle = normalizeAngle(previousAngle + 90);
			currentAngle = normalizeAngle(currentAngle + 90);
		}
		
		// A single Animation instance is shared by every button that runs it below.
		Animation anim = createRotateAnimation(previousAngle, currentAngle);
		
		// The capture and flash buttons turn only in photo mode; in the other modes only the
		// switch button turns.
		if (mMode == 0) {
			if (captureButton != null) {
				captureButton.startAnimation(anim);
			}
			if (flashButton != null) {
				flashButton.startAnimation(anim);
			}	
		}		
		if (switchButton != null) {
			switchButton.startAnimation(anim);
		}
	}
	
	private Animation createRotateAnimation(int previousAngle, int currentAngle) {
		// Replacing 0 with 360 makes 0 -> 270 a 90-degree turn back (360 -> 270) instead of a
		// 270-degree sweep; 270 -> 0 becomes 270 -> 360 for the same reason.
		if (previousAngle == 0 && currentAngle == 270) {
			previousAngle = 360;
		} else  if (previousAngle == 270 && currentAngle == 0) {
			currentAngle = 360;
		}
		
		// Pivots on the centre of each button that runs it, so the shared Animation object needs
		// no button to exist, even while the controls are hidden.
		RotateAnimation animation = new RotateAnimation(previousAngle, currentAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		animation.setDuration(300);
		// Fill-after keeps each button at its final angle once the 300 ms animation ends, so the
		// next animation starts from the angle the previous one left.
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		
		return animation;
	}
	
	/**
	 * Calls the implementation's static method of the same name by reflection; the class argument
	 * passed to invoke is ignored for a static method. Any exception, including a null class,
	 * yields null.
	 */
	@Keep
	public static int[] getSupportedCameraResolutions(int cameraPosition) {
		
		DeviceToolsManager.ensureInitialized();
		
		try {
			Class<?> cls = acquireCameraClass();
			Method method = cls.getDeclaredMethod(
					"getSupportedCameraResolutions", int.class);
			return (int[]) method.invoke(cls, cameraPosition);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns false on any reflection failure, and then addControls adds no switch button.
	 */
	private static boolean hasSeveralCameras() {
		try {
			Class<?> cls = acquireCameraClass();
			Boolean ret = (Boolean) cls.getDeclaredMethod("hasSeveralCameras")
					.invoke(cls);
			return ret.booleanValue();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Delegates to the implementation's static isCameraSupported and returns false on any
	 * reflection failure.
	 */
	@Keep
	public static boolean isCameraSupported() {
		
		DeviceToolsManager.ensureInitialized();
		
		try {
			Class<?> cls = acquireCameraClass();
			Boolean ret = (Boolean) cls.getDeclaredMethod("isCameraSupported")
					.invoke(cls);
			return ret.booleanValue();
		
		} catch (Exception e) {
			return false;
		}
		
	}
	
	/**
	 * Passes the camera position to the implementation's static method and returns false on any
	 * failure.
	 */
	@Keep
	public static boolean isSpecificDeviceCameraSupported(int cameraPosition) {
		
		DeviceToolsManager.ensureInitialized();
		
		try {
			Class<?> cls = acquireCameraClass();
			Boolean ret = (Boolean) cls.getDeclaredMethod(
					"isSpecificDeviceCameraSupported", int.class).invoke(cls,
					cameraPosition);
			return ret.booleanValue();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * On API level M and later, CameraNewImpl is used only when its static isCamera2ApiSupported
	 * returns true; otherwise CameraOldImpl is loaded. An exception is printed and leaves the
	 * cache null, so this call returns null.
	 */
	private static Class<?> acquireCameraClass() {
		if (mCameraImplClass == null) {
			try {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					Class<?> cls = Class.forName("com.e1c.mobile.CameraNewImpl");
					Method method = cls.getDeclaredMethod("isCamera2ApiSupported");
					Boolean result = (Boolean) method.invoke(cls);
					if (result.booleanValue()) {
						mCameraImplClass=cls;
					}
				}
				if (mCameraImplClass == null) {
					mCameraImplClass = Class.forName("com.e1c.mobile.CameraOldImpl");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return mCameraImplClass;
	}

	/**
	 * Instantiates the chosen class through its no-argument constructor. On failure it returns
	 * null, and onCreate then skips initCamera.
	 */
	static CameraDelegate createCameraImpl() {
		try {
			Class<?> camera = acquireCameraClass();
			return (CameraDelegate)camera.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Records the display rotation in a static field before the activity exists, then starts the
	 * activity from App.sActivity. Only photo mode carries the size, monochrome, flash and stamp
	 * extras, video carries camera type and quality, and mode 1 carries just the handle and mode.
	 */
	@Keep
	public static void show(long nativeHandle, int mode, int cameraType, int width, int height, int quality,
			boolean monochrome, int flashlight, boolean photoStamp) {
		
		DeviceToolsManager.ensureInitialized();
		
		// addSwitchButton and addFlashButton multiply this value by 90, so it is read as a count
		// of quarter turns.
		mDisplayRotation = Utils.getRotation();
		Activity activity = App.sActivity;
		Intent intent = new Intent(activity, CaptureActivity.class);
		Bundle bundle = new Bundle();
		bundle.putLong("native", nativeHandle);
		bundle.putInt("mode", mode);
		if (mode == 0) {
			bundle.putInt("camera_type", cameraType);
			bundle.putInt("width", width);
			bundle.putInt("height", height);
			bundle.putInt("quality", quality);
			bundle.putBoolean("monochrome", monochrome);
			bundle.putInt("flashlight", flashlight);
			bundle.putBoolean("photostamp", photoStamp);
		} else if (mode == 2) {
			bundle.putInt("camera_type", cameraType);
			bundle.putInt("quality", quality);
		}
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}

	// ------------------------------------------
	// Internal functions
	// ---------------------------------------------
	private void setupWindow() {

		// requestWindowFeature has to run before any setContentView call; onCreate calls
		// setupWindow before either layout sets its content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	// Returns the requested camera type, or -1 when no camera is needed
	private int readIntentExtras() {

		// Without extras, mMode stays 0 and nativeObjectRef stays 0, and the method returns -1.
		Bundle extras = getIntent().getExtras();
		
		if(extras != null) {		

			nativeObjectRef 	= extras.getLong("native");
			mMode 				= extras.getInt("mode");
			
			if (mMode == 0) {
				
				int cameraType 		= extras.getInt("camera_type");
				photoWidth 			= extras.getInt("width");
				photoHeight 		= extras.getInt("height");
				quality 			= extras.getInt("quality");
				monochrome 			= extras.getBoolean("monochrome");
				flashMode 			= extras.getInt("flashlight");		
				photoStamp 			= extras.getBoolean("photostamp");
				return cameraType;
				
			} else if (mMode == 2) {

				int cameraType 		= extras.getInt("camera_type");
				quality 			= extras.getInt("quality");	
				return cameraType;
			}
		}
		
		return -1;
	}
	
	/**
	 * Builds the microphone screen: a centred image, a chronometer near the bottom and the start
	 * button over a white background. Unlike the camera path, it calls setContentView itself.
	 */
	private void setupAudioLayout() {
		
		ImageView microphoneImage = new ImageView(this);
		int paddingSize = Utils.dpToPx(this, 20);
		if (Utils.isWideScreen()) {
			microphoneImage.setPadding(paddingSize, 0, paddingSize, 0);
		} else {
			microphoneImage.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);	
		}
		microphoneImage.setAdjustViewBounds(true);
		microphoneImage.setImageBitmap(Utils.loadAssetBitmap(this, "mobui/microphone.png"));
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.bottomMargin = Utils.dpToPx(this, 30);
		rootLayout.addView(microphoneImage, layoutParams);
		
		timer = new Chronometer(this);
		// Chronometer counts from its base, an elapsed-realtime value. Storing the layout time
		// here lets onClick move the base forward by the idle time before recording starts.
		startTime = System.currentTimeMillis();
		timer.setTextSize(60);
		timer.setGravity(Gravity.CENTER);
		timer.setTextColor(Color.BLACK);
		
		layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;		
		layoutParams.bottomMargin = Utils.dpToPx(this, 50);
		rootLayout.addView(timer, layoutParams);
		
		// Add button (Start)
		addCaptureButton();
		rootLayout.setBackgroundColor(Color.WHITE);
		setContentView(rootLayout);	
	}

	/**
	 * Each add method does nothing when its button already exists, so repeated
	 * setControlsShown(true) calls do not duplicate buttons.
	 */
	private void addControls() {
		addCaptureButton();
		if(hasSeveralCameras()) {
			addSwitchButton();
		}
		if (hasFlashSupport()) {
			addFlashButton();
		}
	}
	
	/**
	 * Listeners are detached before each view is removed, and the fields are nulled so a later
	 * addControls creates fresh buttons.
	 */
	private void removeControls() {

		if(captureButton != null) {
			captureButton.setOnClickListener(null);
			rootLayout.removeView(captureButton);
			captureButton = null;
		}
		if(switchButton != null) {
			switchButton.setOnClickListener(null);
			rootLayout.removeView(switchButton);
			switchButton = null;
		}
		if (flashButton != null) {
			flashButton.setOnClickListener(null);
			rootLayout.removeView(flashButton);
			flashButton = null;
		}
	}
	
	/**
	 * In mode 1 the button is a 50 dp bar at the bottom with a quarter of the screen width as
	 * margin on each side; in the other modes it is a 60 dp square at the bottom centre.
	 */
	private void addCaptureButton() {
		if(captureButton == null) {
			
			captureButton = new ImageButton(this);				
			switch(mMode) {
				case 0 : {
					captureButton.setImageBitmap(Utils.loadAssetBitmap(this,	"mobui/camera_photo_btn.png"));
					break;
				}
				default: {	
					captureButton.setImageBitmap(Utils.loadAssetBitmap(this,	"mobui/camera_start_btn.png"));
					break;
				}

			}			
			captureButton.setScaleType(ScaleType.FIT_CENTER);
			captureButton.setOnClickListener(this);
			
			LayoutParams layoutParams = null;
			if (mMode == 1) {
				layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dpToPx(this, 50));
				layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				layoutParams.leftMargin = layoutParams.rightMargin = Utils.getScreenWidth() / 4;
			} else {
				final int size = Utils.dpToPx(this, 60);
				layoutParams = new LayoutParams(size, size);
				layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			}
			
			rootLayout.addView(captureButton, layoutParams);			
		}
	}
	
	/**
	 * Needs both the system flash feature and a delegate that reports a flash; a null delegate
	 * gives false.
	 */
	private boolean hasFlashSupport() {
		if (getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			if (mCamMgr != null && mCamMgr.hasFlash()) {
				return true;
			}
		}
		return false;
	}
	
	private void addSwitchButton() {
		
		if(switchButton == null) {
			
			switchButton = new ImageButton(this);
			switchButton.setImageBitmap(Utils.loadAssetBitmap(this, "mobui/camera_change_btn.png"));		
			switchButton.setScaleType(ScaleType.FIT_CENTER);
		
			final int size = Utils.dpToPx(this, 60);
			LayoutParams layoutParams = new LayoutParams(size, size);
			// The initial corner comes from the display rotation recorded in show(); the
			// orientation listener moves the button later.
			layoutParams.gravity = computeGravity(mDisplayRotation * 90, 0);
		
			rootLayout.addView(switchButton, layoutParams);
		
			switchButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {				
					mCamMgr.switchCamera();
				}

			});
		}
	}
	
	private void addFlashButton() {
		if (flashButton == null) {
			flashButton = new ImageButton(this);
			updateFlashIcon();		
			flashButton.setScaleType(ScaleType.FIT_CENTER);
			final int size = Utils.dpToPx(this, 60);
			LayoutParams layoutParams = new LayoutParams(size, size);
			layoutParams.gravity = computeGravity(mDisplayRotation * 90, 1);			
			rootLayout.addView(flashButton, layoutParams);
			
			// Wraps the mode through 0, 1, 2, so a tap at 2 gives 3 % 3 = 0 (off) and passes the
			// new mode to the camera.
			OnClickListener l = new OnClickListener() {
				@Override
				public void onClick(View v) {
					flashMode++;
					flashMode %= 3;
					updateFlashIcon();
					mCamMgr.setFlashMode(flashMode);
				}
			};
			
			flashButton.setOnClickListener(l);
		}
	}
	
	/**
	 * Must run after flashButton is assigned; addFlashButton calls it right after creating the
	 * button.
	 */
	private void updateFlashIcon() {
		switch (flashMode) {
		case 0:
			flashButton.setImageBitmap(Utils.loadAssetBitmap(this, "mobui/camera_flash_off_btn.png"));		
			break;
		case 1:
			flashButton.setImageBitmap(Utils.loadAssetBitmap(this, "mobui/camera_flash_on_btn.png"));		
			break;
		default:
			flashButton.setImageBitmap(Utils.loadAssetBitmap(this, "mobui/camera_flash_auto_btn.png"));		
			break;
		}
	}
	
	/**
	 * The listener is created once and enabled in onStart. Its stableAngle starts from
	 * mPreviousAngle, so the starting angle does not count as a change.
	 */
	private void createOrientationListener() {
		if (null == orientationEventListener) {
			
			orientationEventListener = new OrientationEventListener(this,
					SensorManager.SENSOR_DELAY_UI) {
				long stableTime = 0;
				int stableAngle = mPreviousAngle;
				
				@Override
				public void onOrientationChanged(int orientation) {

					if (mTapped) {
						return;
					}
					
					if (orientation != ORIENTATION_UNKNOWN) {
						// Quantizes the sensor reading into quarter turns counted the other way.
						// For orientation 10, (405 - 10) / 90 = 4 gives 360, which normalizes to
						// 0; for 100, 305 / 90 = 3 gives 270. The boundaries fall at 45 degrees.
						mCurrentAngle = normalizeAngle((405 - orientation) / 90 * 90);
						if (stableAngle != mCurrentAngle) {
							stableTime = System.currentTimeMillis();	
							stableAngle = mCurrentAngle;
						}
					}
					
					// Apply the new angle only after it has been stable for a while
					if (stableTime != 0 && System.currentTimeMillis() - stableTime > 150) {
						// Clearing stableTime means each settled angle is applied once. A new
						// angle takes effect only on a later callback more than 150 ms after it
						// first appeared, provided it has not changed again.
						stableTime = 0;
						if (mPreviousAngle != mCurrentAngle) {
							Utils.log(this + ".onOrientationChanged() mPreviousAngle = " + mPreviousAngle + ", mCurrentAngle = " + mCurrentAngle);
							positionSwitchButton(mCurrentAngle);
							positionFlashButton(mCurrentAngle);
							rotateButtons(mPreviousAngle, mCurrentAngle);
							mPreviousAngle = mCurrentAngle;
						}							
					}
					
				}
			};
		}		
	}
	
	/**
	 * The finish methods only record the outcome and call finish(); the native side receives it
	 * from onDestroy.
	 */
	void finishCancelled() {
		outputPath = null;
		outputMimeType = null;
		resultcode = 1;
		finish();		
	}
	
	void finishWithFailure() {
		outputPath = null;
		outputMimeType = null;
		resultcode = 3;
		finish();
	}
	
	void finishUnsupported() {
		outputPath = null;
		outputMimeType = null;
		resultcode = 2;
		finish();
	}
	
	/**
	 * A photo is reported with a MIME type but no path.
	 */
	void finishWithPhoto() {
		outputPath = null;
		outputMimeType = "image/jpeg";
		resultcode = 0;
		finish();
	}

	/**
	 * Keeps the path set by startAudioRecording. onPause runs before onDestroy and its
	 * releaseRecorder stops the recorder; if stop throws, the path is dropped before it is
	 * reported.
	 */
	void finishWithAudio() {
		outputMimeType = "audio/mp4";
		resultcode = 0;
		finish();
	}
	
	void finishWithVideo() {
		outputMimeType = "video/mp4";
		resultcode = 0;
		finish();
	}
	
	/**
	 * Starts the recorder that startVideoRecording prepared, then reattaches the capture click
	 * listener that startVideoRecording detached.
	 */
	public void resumeRecording() {
		recorder.start();
		isRecording = true;
		captureButton.setOnClickListener(this);
	}
	
	/**
	 * Order matters: stop only a started recorder, reset only a prepared one, then release. A stop
	 * failure nulls outputPath so no file is reported. The keep-screen-on flag set for video is
	 * also cleared here.
	 */
	private void releaseRecorder() {
		if(recorder != null) {
			if(isRecording) {
				try {
					recorder.stop();
				} catch (RuntimeException e) {
					outputPath = null;
				}
				isRecording = false;
			}
			if (recorderPrepared) {
				recorder.reset();
				recorderPrepared = false;
			}
			recorder.release();
			recorder = null;
			final Window w = this.getWindow();
			w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	/**
	 * Detaches the capture button's listener so repeated taps cannot start a second setup, and
	 * keeps the screen on. The delegate configures sources and format before setOutputFile and
	 * prepare, as MediaRecorder requires. Recording itself is not started here.
	 */
	private boolean startVideoRecording() {
		try {
			captureButton.setOnClickListener(null);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			recorder = new MediaRecorder();
			mCamMgr.configureRecorder(recorder);
			outputPath = Utils.createMediaFilePath("multimedia/video", ".mp4");
			recorder.setOutputFile(outputPath);
			recorder.prepare();
			recorderPrepared = true;
			mCamMgr.attachRecorder(recorder);
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			releaseRecorder();
			return false;
		}
	}
	
	/**
	 * Records MPEG-4/AAC audio at 44.1 kHz, 128 kbps, two channels, into a new .m4a file and
	 * starts right away. On failure the recorder is released and false is returned.
	 */
	private boolean startAudioRecording() {
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setAudioSamplingRate(44100);
			recorder.setAudioEncodingBitRate(128000);
			recorder.setAudioChannels(2);
			outputPath = Utils.createMediaFilePath("multimedia/audio", ".m4a");
			recorder.setOutputFile(outputPath);
			recorder.prepare();
			recorder.start();
			isRecording = true;
			captureButton.setOnClickListener(this);
			return true;			
		} catch (Exception e) {
			e.printStackTrace();
			releaseRecorder();
			return false;
		}
	}

	String getPhotoStampString() {
		return NativeGetPhotoStampString(nativeObjectRef);
	}
	
	NativeFileOutputStream getNativeStream() {
		// Returns null when no native handle was supplied, without calling into native code.
		return nativeObjectRef != 0 ? NativeGetStream(nativeObjectRef) : null;
	}
	
	@Override
	public void onClick(View v) {
		// Set on every click, which freezes the orientation-driven button moves for the rest of
		// the activity.
		mTapped = true;
		switch (mMode) {
		case 0:
			if(mCamMgr.canCapture()) {				
				// The listener is detached and the controls are hidden before takePhoto, so a
				// second tap cannot trigger another capture.
				captureButton.setOnClickListener(null);
				captureButton.setVisibility(View.GONE);
				if (switchButton != null) {
					switchButton.setVisibility(View.GONE);
				}
				if (flashButton != null) {
					flashButton.setVisibility(View.GONE);
				}
				mCamMgr.takePhoto();
			}
			break;
		case 1:
			// In audio mode the first tap starts recording and the next one stops the timer and
			// finishes. The actual stop happens in releaseRecorder during onPause.
			if (isRecording) {
				captureButton.setOnClickListener(null);
				captureButton.setVisibility(View.GONE); 
				timer.stop();
				finishWithAudio();
			} else if (v == captureButton) {
				if (startAudioRecording()) {
					captureButton.setImageBitmap(Utils.loadAssetBitmap(this, "mobui/camera_stop_btn.png"));
					// For example, if recording starts 5000 ms after the layout was built, the
					// base moves 5000 ms later, so the display starts from zero.
					timer.setBase(timer.getBase() + System.currentTimeMillis() - startTime);
					timer.start();
				}
			}
			break;
		case 2:
			// Video taps are ignored while the delegate reports it cannot capture. A successful
			// start hides the switch button and shows the stop icon.
			if (mCamMgr.canCapture()) {
				if (isRecording) {
					captureButton.setOnClickListener(null);
					captureButton.setVisibility(View.GONE);
					finishWithVideo();
				} else {
					if (startVideoRecording()) {				
						if (switchButton != null) {
							switchButton.setVisibility(View.GONE);
						}
						captureButton.setImageBitmap(Utils.loadAssetBitmap(this, "mobui/camera_stop_btn.png"));
					}
				}
			}
			break;
		}
	}

	// ------------------------------------
	// Overriding default methods
	// ---------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		try {
			// If this call throws, the activity closes before reading its extras, so
			// nativeObjectRef is still 0 and onDestroy reports nothing.
			PushNotificationService.NativeFake();  // native call; fails when the native library is not available
		} catch(Throwable t) {
			super.finish();
			return;
		}
		
		// The angles are static and survive earlier instances, so they are reset here; devices
		// that are not naturally portrait start from 270.
		mPreviousAngle 	= 0;
		mCurrentAngle 	= 0;		
		// The window is locked to portrait, and rotation is handled by moving and animating the
		// buttons instead.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		naturalPortrait = Utils.isNaturalPortrait();
		if (!naturalPortrait) {
			mPreviousAngle = 270;
		}
		
		setupWindow();
		
		int cameraType = readIntentExtras();
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			rootLayout = new RotatableFrameLayout(this);
		} else {
			rootLayout = new FrameLayout(this);
		}			
		
		if (mMode == 1) {
			
			setupAudioLayout();
			
		} else {
			
			rootLayout.setBackgroundColor(Color.BLACK);
			setContentView(rootLayout);
			
			// The orientation listener is created before the delegate, while the camera path
			// builds its layout.
			createOrientationListener();

		    mCamMgr = createCameraImpl();
		    if(mCamMgr != null) {
		    	mCamMgr.initCamera(this, rootLayout, cameraType, mMode, quality, photoWidth, photoHeight, monochrome, flashMode, photoStamp);
		    }
			
		}
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			// In multi-window mode, each change of the reported orientation rotates the root
			// layout: landscape -90, portrait 0, reverse landscape -270, reverse portrait -180.
			// Unchanged orientations and single-window layouts are ignored.
			rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				private int lastMultiWindowOrientation = -1;
				
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					if (isInMultiWindowMode()) {
						int multiwindowOrientation = Utils.getMultiWindowOrientation();
						if (lastMultiWindowOrientation != multiwindowOrientation) {
							switch (multiwindowOrientation) {
								case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
									rootLayout.setRotation(-90);
									break;
								case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
									rootLayout.setRotation(0);
									break;
								case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
									rootLayout.setRotation(-270);
									break;
								case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
									rootLayout.setRotation(-180);
									break;
							}					
							lastMultiWindowOrientation = multiwindowOrientation;
						}
					}
				}
			});			
		}
	}

	@Override
	protected void onPause() {
		// Releasing first stops any recording before the activity can be destroyed, so the file is
		// complete when onDestroy reports it.
		releaseRecorder();
		if (mMode != 1) {
			if(captureButton != null) {
				captureButton.setOnClickListener(this);
				captureButton.setVisibility(View.GONE);
			}
			if (switchButton != null) {
				switchButton.setVisibility(View.GONE);
			}			
			mCamMgr.onPause();
		}
		super.onPause();
	}
	
	/**
	 * Back cancels: the activity closes with result code 1, as finishCancelled does, with no path
	 * and no MIME type.
	 */
	@Override
	public void onBackPressed() {
		outputPath = null;	
		outputMimeType = null;
		resultcode = 1;
		finish();		
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mMode != 1) {
			// The capture icon is reset because video mode switched it to the stop image; the
			// buttons hidden in onPause are shown again.
			mCamMgr.onResume();
			if (captureButton != null) {
				captureButton.setImageBitmap(Utils.loadAssetBitmap(this,	(mMode == 0 ? "mobui/camera_photo_btn.png" : "mobui/camera_start_btn.png")));
				captureButton.setOnClickListener(this);
				captureButton.setVisibility(View.VISIBLE);
			}
			if (switchButton != null) {
				switchButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sensor updates run only while the activity is visible; onStop disables them.
		if(orientationEventListener != null) {
			orientationEventListener.enable();
		}		
	}

	@Override
	protected void onStop() {
		if(orientationEventListener != null) {
			orientationEventListener.disable();
		}		
		super.onStop();
	}
	
	/**
	 * Adding goes through the idempotent add methods; removing detaches and drops all three
	 * buttons.
	 */
	public void setControlsShown(boolean shown) {
		if(shown) {
			addControls();
		} else {
			removeControls();
		}
	}

	/*
	 * Computes the rotation to be written to the photo's exif from the
	 * current device angle.
	 */
	public int getPhotoRotation(boolean backFacing) {
		// For example, a naturally portrait device at angle 0 gives 90 for the back camera and 270
		// for the front one. Any angle outside 0, 90, 180 and 270 gives 0.
		switch (mCurrentAngle) {
		case 0:	
			if (naturalPortrait) {
				return backFacing ? 90 : 270;
			}
			return 0;
		case 90:	
			if (naturalPortrait) {
				return 0;
			}
			return backFacing ? 270 : 90;
		case 180:
			if (naturalPortrait) {
				return backFacing ? 270 : 90;
			}
			return 180;
		case 270:
			if (naturalPortrait) {
				return 180;
			}
			return backFacing ? 90 : 270;
		default:
			break;
		}
		return 0;
	}

	@Override
	public void onDestroy() {
		// The camera is released before the result is reported. The handle is then zeroed so
		// NativeOnResult runs once, carrying whatever the last finish method recorded, or code 3
		// if none ran.
		if (mCamMgr != null) {
			mCamMgr.release();
			mCamMgr = null;
		}
		super.onDestroy();
		if(nativeObjectRef != 0) { 
			NativeOnResult(nativeObjectRef, outputPath, outputMimeType, resultcode); 
			nativeObjectRef = 0;
		}		
	}
}
