// Native core stand-in for CaptureActivity (see NativeCore): NativeGetStream opens a new file in
// NativeCore.streamDir and records its path; the photo stamp is the current date and time.
package com.e1c.mobile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(CaptureActivity.class)
public class ShadowCaptureActivity extends ShadowActivity {
    @Implementation
    protected static NativeFileOutputStream NativeGetStream(long nativeHandle) throws IOException {
        NativeCore.streamDir.mkdirs();
        // A new file is made on every call, so no two handles share a stream.
        File file = File.createTempFile("photo-" + nativeHandle + "-", ".jpg", NativeCore.streamDir);
        NativeCore.record("CaptureActivity.NativeGetStream", nativeHandle, file.getPath());
        return new NativeFileOutputStream(file);
    }

    @Implementation
    protected static String NativeGetPhotoStampString(long nativeHandle) {
        // The format and locale are fixed here, not taken from the native core.
        String stamp = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(new Date());
        NativeCore.record("CaptureActivity.NativeGetPhotoStampString", nativeHandle, stamp);
        return stamp;
    }

    @Implementation
    protected static void NativeOnResult(long nativeHandle, String trPath, String trMimeType, int trcode) {
        NativeCore.record("CaptureActivity.NativeOnResult", nativeHandle, trPath, trMimeType, trcode);
    }
}
