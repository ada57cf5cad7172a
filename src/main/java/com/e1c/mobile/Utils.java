package com.e1c.mobile;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the Java side: strings from native code, logging, screen facts and files.
 */
class Utils {
    private static final String TAG = "com.e1c.mobile";

    /** ActivityInfo.SCREEN_ORIENTATION_* for each Surface.ROTATION_*, on a natural portrait screen. */
    private static final int[] PORTRAIT_ORIENTATIONS = {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE };
    /** The same on a natural landscape screen. */
    private static final int[] LANDSCAPE_ORIENTATIONS = {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT };

    static native String NativeLoadString(String id);

    static void V(String message) {
        Log.v(TAG, message);
    }

    static void log(String message) {
        Log.i(TAG, message);
    }

    static boolean isDebugBuild(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Lower-case hexadecimal MD5 of the UTF-8 bytes, 32 characters. */
    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // BigInteger drops leading zeros and %032x puts them back; a digest starting with 0x0f
            // would otherwise give 31 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | IOException e) {
            // UnsupportedEncodingException is an IOException; MD5 and UTF-8 are both required on
            // every Java platform.
            throw new IllegalStateException(e);
        }
    }

    static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Never null: an empty string when the setting is missing.
        return id != null ? id : "";
    }

    private static Display getDisplay() {
        // Needs App.sActivity, so none of the display helpers works before the activity is
        // created.
        return App.sActivity.getWindowManager().getDefaultDisplay();
    }

    private static DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        getDisplay().getMetrics(metrics);
        return metrics;
    }

    /** The screen's Surface.ROTATION_* index, 0 to 3. */
    static int getRotation() {
        return getDisplay().getRotation();
    }

    static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: 10 dp at density 2.75 is 27.5, giving 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    static boolean isWideScreen() {
        DisplayMetrics metrics = getDisplayMetrics();
        // A square screen counts as not wide.
        return metrics.widthPixels > metrics.heightPixels;
    }

    static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    /** Whether the screen is portrait when it is not turned. */
    static boolean isNaturalPortrait() {
        // Rotations 1 and 3 are quarter turns. A portrait phone at ROTATION_90 is wide, so turned
        // equals wide and it counts as natural portrait.
        boolean turned = getRotation() % 2 == 1;
        return turned == isWideScreen();
    }

    /** The ActivityInfo.SCREEN_ORIENTATION_* of the screen as it is turned now. */
    static int getMultiWindowOrientation() {
        int rotation = getRotation();
        // rotation, 0 to 3, indexes the table directly.
        return isNaturalPortrait() ? PORTRAIT_ORIENTATIONS[rotation] : LANDSCAPE_ORIENTATIONS[rotation];
    }

    /** Null when the asset cannot be read. */
    static Bitmap loadAssetBitmap(Context context, String path) {
        try (InputStream stream = context.getAssets().open(path)) {
            // Also null when the bytes cannot be decoded as an image.
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            log("loadAssetBitmap(" + path + "): " + e);
            return null;
        }
    }

    /**
     * A new file name in the folder under the app's files, made when missing, for example
     * files/multimedia/audio/20261212_233015_123.m4a.
     */
    static String createMediaFilePath(String folder, String extension) {
        File dir = new File(App.sActivity.getFilesDir(), folder);
        // Makes missing parent folders too; an existing folder is left as it is.
        dir.mkdirs();
        // Named by the local clock to the millisecond; Locale.US keeps the digits ASCII.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, name + extension).getAbsolutePath();
    }
}
