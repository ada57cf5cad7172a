/*
 * Drives Biometrics on a Robolectric App against shadowed keyguard, fingerprint and
 * biometric-prompt services, and reads its answers from recorded native calls. A result string is
 * one call's arguments with the trailing request id dropped. For example, "0 null" is success with
 * no message, and a third word is the data read back. Code 1 follows a cancel; code 2 is a failure
 * with a message id. The tests cover storing, reading and deleting a secret under each protection,
 * verification by prompt and by credential screen, capability answers per hardware and SDK level,
 * and the fingerprint dialog used below Android P.
 */
package com.e1c.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BiometricsTest {
    private App app;

    @Before
    public void setUp() {
        // Installed before the activity is built. The delete test later reads this store's keys
        // map to see that the key went with the secret.
        DeviceKeyStore.install();
        app = Robolectric.buildActivity(App.class).setup().get();
        // Reset after setup, so that only calls made by the test itself are found.
        NativeCore.reset();
    }

    /**
     * Joins every argument but the last with single spaces, and fails when no call of that name
     * was recorded. For example, putDataComplete with arguments 0, null, 11L gives "0 null"; the
     * request id 11 is left out.
     */
    private static String result(String name) {
        NativeCore.Call call = NativeCore.last(name);
        assertNotNull(name + " was not called", call);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < call.args.length - 1; i++) {
            text.append(i > 0 ? " " : "").append(call.args[i]);
        }
        return text.toString();
    }

    private void grantBiometric() {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.USE_BIOMETRIC);
    }

    /**
     * Both flags are set. With only the keyguard secure, verification method 1 still fails with
     * code 2, as the verification test shows.
     */
    private void secureKeyguard() {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    /**
     * Fingerprint permission, detected hardware and one enrolled fingerprint. With these, the
     * supported biometric method becomes 1 and protection 2 is accepted.
     */
    private void fingerprintHardware() {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
    }

    private ShadowFingerprintManager fingerprints() {
        return Shadow.extract(app.getSystemService(FingerprintManager.class));
    }

    /**
     * Idles first so that a start still queued on the main looper is recorded. The request code
     * must be 4000, the only code App.onActivityResult hands to Biometrics.
     */
    private void answerCredentialScreen(int resultCode) {
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(4000, started.requestCode);
        shadowOf(app).receiveResult(started.intent, resultCode, null);
    }

    @Test
    public void storedSecretIsEncryptedAndReadBack() {
        Biometrics.beginPutData("pin", "4321", 0, 0, 11);
        assertEquals("0 null", result("Biometrics.putDataComplete"));
        String stored = app.getPreferences(Context.MODE_PRIVATE).getString("pin", "");
        // Protection 0 keeps an encoded string beginning with "0,", and the plain secret must not
        // appear in it.
        assertTrue(stored, stored.startsWith("0,"));
        assertFalse(stored.contains("4321"));
        Biometrics.beginGetData("pin", "prompt", 12);
        assertEquals("0 null 4321", result("Biometrics.getDataComplete"));

        // A second put under the same id replaces the value, here with protection 1.
        Biometrics.beginPutData("pin", "8765", 1, 0, 13);
        Biometrics.beginGetData("pin", "prompt", 14);
        assertEquals("0 null 8765", result("Biometrics.getDataComplete"));
    }

    @Test
    public void unknownIdAndUnsupportedProtectionFail() {
        Biometrics.beginGetData("missing", "prompt", 12);
        // An unknown id fails with code 2, a message id and null data.
        assertEquals("2 IDS_SECURE_STORAGE_DATA_NOT_FOUND null", result("Biometrics.getDataComplete"));
        // Protection 5 is refused and nothing is stored. Protection 2 is also refused here,
        // because no biometric permission has been granted yet.
        Biometrics.beginPutData("pin", "4321", 5, 0, 11);
        assertEquals("2 IDS_PROTECTION_METHOD_NOT_SUPPORTED", result("Biometrics.putDataComplete"));
        assertFalse(Biometrics.containsKey("pin"));
        Biometrics.beginPutData("pin", "4321", 2, 0, 11);
        assertEquals("2 IDS_PROTECTION_METHOD_NOT_SUPPORTED", result("Biometrics.putDataComplete"));
    }

    @Test
    public void biometricSecretIsReadAfterThePromptAndCancelGivesOne() {
        grantBiometric();
        Biometrics.beginPutData("pin", "4321", 2, 0, 11);
        assertEquals("0 null", result("Biometrics.putDataComplete"));
        Biometrics.beginGetData("pin", "prompt", 12);
        // A biometric-protected read waits for the prompt. No completion exists until the session
        // succeeds and the main looper runs.
        assertEquals(null, NativeCore.last("Biometrics.getDataComplete"));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertEquals("0 null 4321", result("Biometrics.getDataComplete"));

        Biometrics.beginGetData("pin", "prompt", 13);
        // A user cancel gives code 1 with no message and no data, not the failure code 2.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "no");
        ShadowLooper.idleMainLooper();
        assertEquals("1 null null", result("Biometrics.getDataComplete"));
    }

    @Test
    public void passcodeSecretIsReadAfterTheCredentialScreen() {
        secureKeyguard();
        Biometrics.beginPutData("pin", "4321", 2, 1, 11);
        // Protection 2 with a second argument of 1 stores a string beginning with "3,", and
        // reading it opens the credential screen.
        assertTrue(app.getPreferences(Context.MODE_PRIVATE).getString("pin", "").startsWith("3,"));
        Biometrics.beginGetData("pin", "prompt", 12);
        answerCredentialScreen(Activity.RESULT_OK);
        assertEquals("0 null 4321", result("Biometrics.getDataComplete"));

        Biometrics.beginGetData("pin", "prompt", 13);
        // A canceled credential screen ends the read with code 1 and no data.
        answerCredentialScreen(Activity.RESULT_CANCELED);
        assertEquals("1 null null", result("Biometrics.getDataComplete"));
    }

    @Test
    public void deleteRemovesTheSecretAndAnUnknownIdFails() {
        Biometrics.beginPutData("pin", "4321", 0, 0, 11);
        assertTrue(Biometrics.containsKey("pin"));
        Biometrics.beginDeleteData("pin", 15);
        assertEquals("0 null", result("Biometrics.deleteDataComplete"));
        assertFalse(Biometrics.containsKey("pin"));
        // The delete also drops the key from the key store.
        assertFalse(DeviceKeyStore.keys.containsKey("pin"));
        // Deleting the same id again fails as not found.
        Biometrics.beginDeleteData("pin", 16);
        assertEquals("2 IDS_SECURE_STORAGE_DATA_NOT_FOUND", result("Biometrics.deleteDataComplete"));
    }

    @Test
    public void verificationReportsPromptAndPasscodeResults() {
        // Without the biometric permission, method 0 is refused at once.
        Biometrics.beginVerification(0, "who", 21);
        assertEquals("2 IDS_VERIFICATION_METHOD_NOT_SUPPORTED", result("Biometrics.verificationFinished"));

        grantBiometric();
        Biometrics.beginVerification(0, "who", 22);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertEquals("0 null", result("Biometrics.verificationFinished"));
        Biometrics.beginVerification(0, "who", 23);
        // A lockout error ends with code 2, and the prompt's error text becomes the message.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        ShadowLooper.idleMainLooper();
        assertEquals("2 locked", result("Biometrics.verificationFinished"));

        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        // Only the keyguard is secure here, so the verification fails. Only the code is checked.
        Biometrics.beginVerification(1, "who", 25);
        ShadowLooper.idleMainLooper();
        assertEquals("2", result("Biometrics.verificationFinished").split(" ")[0]);

        secureKeyguard();
        Biometrics.beginVerification(1, "who", 24);
        answerCredentialScreen(Activity.RESULT_OK);
        assertEquals("0 null", result("Biometrics.verificationFinished"));
        // Request 25 must be answered exactly once. The later credential flow for request 24 must
        // not finish it a second time.
        assertEquals(1, NativeCore.calls("Biometrics.verificationFinished").stream().filter(call -> call.args[2].equals(25L)).count());
    }

    @Test
    public void capabilitiesFollowTheHardware() {
        // With no fingerprint hardware, no biometric method is supported and neither verification
        // works. Protection 2 is refused while protection 1 is still accepted.
        assertEquals(0, Biometrics.getSupportedBiometricVerificationMethod());
        assertFalse(Biometrics.isVerificationMethodSupported(0));
        assertFalse(Biometrics.isVerificationMethodSupported(1));
        assertFalse(Biometrics.isProtectionMethodSupported(2, 0));
        assertTrue(Biometrics.isProtectionMethodSupported(1, 0));

        fingerprintHardware();
        assertEquals(1, Biometrics.getSupportedBiometricVerificationMethod());
        assertTrue(Biometrics.isVerificationMethodSupported(0));
        assertTrue(Biometrics.isProtectionMethodSupported(2, 0));

        // At SDK 22, protection 1 is no longer accepted.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        assertFalse(Biometrics.isProtectionMethodSupported(1, 0));
    }

    @Test
    public void fingerprintDialogBelowAndroidPShowsErrorsAndReportsSuccess() {
        // SDK 27 selects the fingerprint dialog instead of the system prompt.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        fingerprintHardware();
        Biometrics.beginVerification(0, "Touch the sensor", 31);
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) app.getFragmentManager().findFragmentByTag("");
        assertTrue(fragment.getDialog().isShowing());
        TextView description = fragment.getDialog().findViewById(R.id.fingerprint_description);
        TextView error = fragment.getDialog().findViewById(R.id.fingerprint_error);
        ImageView icon = fragment.getDialog().findViewById(R.id.fingerprint_icon);
        // The description shows the caller's prompt text, the error line shows the touch hint, and
        // the icon has a drawable.
        assertEquals("Touch the sensor", description.getText().toString());
        assertEquals("IDS_TOUCH_SENSOR", error.getText().toString());
        assertNotNull(icon.getDrawable());

        // A failed touch shows the not-recognized message. After 2000 ms of main-looper time, the
        // touch hint returns.
        fingerprints().authenticationFails();
        ShadowLooper.idleMainLooper();
        assertEquals("IDS_FINGERPRINT_NOT_RECOGNIZED", error.getText().toString());
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("IDS_TOUCH_SENSOR", error.getText().toString());

        // A recognized fingerprint removes the dialog fragment and reports success.
        fingerprints().authenticationSucceeds();
        ShadowLooper.idleMainLooper();
        assertFalse(fragment.isAdded());
        assertEquals("0 null", result("Biometrics.verificationFinished"));
    }
}
