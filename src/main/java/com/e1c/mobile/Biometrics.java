/*
 * Stores string values encrypted with AES-CBC under per-id keys in the Android keystore, and runs
 * biometric or device-credential checks for native callers that pass in an opaque callback handle.
 * The Base64 IV and ciphertext are kept with a protection code in the activity's private
 * preferences. Each public begin method does its work, then reports through the matching native
 * completion method with 0 for success, 1 for cancel and 2 for failure. Reads choose a prompt by
 * the stored protection code, switch to the UI thread, and decrypt only after the prompt's
 * AuthCallback reports success. The static pendingCallback holds a device-credential request
 * across startActivityForResult, and FingerprintDialogFragment serves as the prompt from M up to
 * below P.
 */
package com.e1c.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.support.annotation.Keep;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class Biometrics
{
    /**
     * Single slot for the callback waiting on a device-credential confirmation. It is set before
     * the confirmation activity starts and cleared by onConfirmCredentialResult or by a failed
     * start, so only one such confirmation is tracked at a time.
     */
    private static AuthCallback pendingCallback;
    interface AuthCallback
    {
        /**
         * result is 0 on success, 1 when the user canceled and 2 on failure, in which case message
         * may carry the error text; beginGetData and beginVerification turn these into native
         * completions.
         */
        void onResult(int result, String message);
    }

    /**
     * The long callback is the native caller's handle, which each begin method passes back
     * unchanged; result uses the same 0, 1 and 2 codes as AuthCallback.
     */
    private static native void putDataComplete(int result, String message, long callback);
    private static native void getDataComplete(int result, String message, String value, long callback);
    private static native void deleteDataComplete(int result, String message, long callback);
    private static native void verificationFinished(int result, String message, long callback);

    /**
     * Generates a fresh 256-bit AES key, imports it into the keystore under id with access rules
     * taken from the two methods, encrypts the UTF-8 bytes of value, and returns the protection
     * code, a comma and Base64 of IV followed by ciphertext. Encryption uses the in-memory key
     * object, not the keystore entry, so storing never needs a prompt even when later reads do.
     * Example: protectionMethod 2 with verificationMethod 1 gives protection 3, and the result
     * starts with "3,".
     */
    private static String encryptAndStore(String id, String value, int protectionMethod, int verificationMethod) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        byte[] value_byte = value.getBytes("UTF-8");
        KeyStore keyStore = getKeyStore();
        KeyProtection keyProtection = null;
        StringBuffer data = new StringBuffer();

        int protection; // 0 - none, 1 - unlocked device, 2 - biometrics, 3 - device passcode with timeout 5 sec
        // Any protectionMethod other than 1 or 2, including 0, maps to protection 0, which adds no
        // access rule to the key.
        if (protectionMethod == 1)
            protection = 1;
        else if (protectionMethod == 2) //ProtectionMethod.Biometrics
            protection = verificationMethod == 1 ? 3 : 2; //VerificationMethod.DevicePasscode
        else
            protection = 0;

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
        generator.init(256);
        SecretKey secretKey = generator.generateKey();
        // Below M, keyProtection would stay null, but isProtectionMethodSupported refuses every put
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The block mode and padding must match the AES/CBC/PKCS7Padding transformation used
            // for both encryption and decryption, or the keystore refuses to initialize a cipher
            // with this key.
            KeyProtection.Builder builder = new KeyProtection.Builder(
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // Protection 2 requires user authentication for each use of the key, which is why
            // reads hand the cipher to the biometric prompt as a crypto object.
            if (protection == 2)
                builder.setUserAuthenticationRequired(true);
            else if (protection == 3) {
                // Protection 3 lets the key be used for 5 seconds after any user authentication,
                // so reads confirm the device credential first and only then build the cipher.
                builder.setUserAuthenticationRequired(true);
                builder.setUserAuthenticationValidityDurationSeconds(5);
            } else if (protection == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                builder.setUnlockedDeviceRequired(true);
            // Protection 1 gets the unlocked-device rule only from P on; below P, beginGetData
            // enforces it instead by checking that the screen is interactive.
            keyProtection = builder.build();
        }
        // Reusing an id replaces its old key, so data stored earlier under that id can no longer
        // be decrypted; beginPutData then overwrites the preference entry too.
        if (keyStore.containsAlias(id))
        keyStore.deleteEntry(id);
        keyStore.setEntry(id, new KeyStore.SecretKeyEntry(secretKey), keyProtection);
        Cipher encryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The IV goes first. The cipher picks it at init and it is 16 bytes for AES, which is why
        // beginGetData splits off exactly the first 16 bytes.
        os.write(encryptCipher.getIV());
        os.write(encryptCipher.doFinal(value_byte));
        if (data.length() > 0)
            data.append(',');
        data.append(protection).append(',').append(Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP));
        return data.toString();
    }

    /**
     * Loads the keystore key for id and initializes CBC decryption with the stored IV. For a key
     * with a validity window this init fails unless authentication happened recently, so callers
     * choose when to call it.
     */
    private static Cipher createDecryptCipher(KeyStore keyStore, String id, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException {
        SecretKey secretKey = (SecretKey) keyStore.getKey(id, null);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Takes the pending callback out of the shared slot before calling it, so a repeated result
     * finds nothing and reports nothing. RESULT_OK maps to 0 and any other result code to 1.
     */
    public static void onConfirmCredentialResult(Intent data, int resultCode)
    {
        AuthCallback callback = pendingCallback;
        pendingCallback = null;
        if (callback != null)
        {
            callback.onResult(resultCode == Activity.RESULT_OK ? 0 : 1, null);
        }
    }

    /**
     * Starts the system confirm-credential screen, titled with the app label, and leaves callback
     * pending until onConfirmCredentialResult. Below Lollipop, or with no keyguard service, it
     * reports 2 with the not-supported text.
     */
    @SuppressWarnings("deprecation")
    private static void authenticateWithDeviceCredential(String description, AuthCallback callback)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                KeyguardManager keyguardManager = getKeyguardManager();
                if (keyguardManager != null)
                {
                    // A request still pending is reported as canceled before the new one takes the
                    // slot, so the older native caller is not left waiting.
                    AuthCallback pendingCallback = Biometrics.pendingCallback;
                    Biometrics.pendingCallback = callback;
                    if (pendingCallback != null)
                        pendingCallback.onResult(1, null);
                    Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(getTitle(), description);
                    // The method returns with the result still open; it arrives later through
                    // onConfirmCredentialResult.
                    App.sActivity.startActivityForResult(intent, 4000);
                    return;
                }
            }
            catch (Exception e)
            {
                // A confirmation that could not start leaves nothing pending, so a later request
                // does not report this callback a second time.
                if (Biometrics.pendingCallback == callback)
                    Biometrics.pendingCallback = null;
                callback.onResult(2, e.getLocalizedMessage());
                return;
            }
        }
        callback.onResult(2, Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"));
    }

    /**
     * From P it shows the platform prompt, from M to below P the fingerprint dialog fragment, and
     * below M it reports 2. Any exception while building or starting a prompt is reported as 2
     * with its message. A non-null cipher is passed as a crypto object, so a successful scan
     * authorizes that cipher for the caller's decryption.
     */
    @SuppressWarnings("deprecation")
    private static void showBiometricPrompt(Cipher cipher, String description, AuthCallback callback)
    {
        try
        {
            String title = getTitle();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                Activity activity = App.sActivity;
                String cancel = Utils.NativeLoadString("IDS_CANCEL");
                CancellationSignal cancellationSignal = new CancellationSignal();
                BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                     .setTitle(title)
                     .setDescription(description)
                     .setNegativeButton(cancel, activity.getMainExecutor(), new DialogInterface.OnClickListener()
                      {
                          @Override
                          public void onClick(DialogInterface dialog, int which)
                          {
                              // The Cancel button cancels the signal, which stops the running
                              // authentication, and reports 1 right here.
                              cancellationSignal.cancel();
                              callback.onResult(1, null);
                          }
                      });
                BiometricPrompt prompt = builder.build();

                BiometricPrompt.AuthenticationCallback promptCallback = new BiometricPrompt.AuthenticationCallback()
                {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString)
                    {
                        // User and system cancellation count as 1, so the native side can tell
                        // them apart from other errors, which come back as 2 with the platform
                        // text.
                        if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED || errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED)
                            callback.onResult(1, null);
                        else
                            callback.onResult(2, errString.toString());
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)
                    {
                        callback.onResult(0, null);
                    }
                };

                // With a cipher, the authentication is tied to that key operation; a
                // verification-only call without one uses the plain overload.
                if (cipher != null)
                    prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), cancellationSignal, activity.getMainExecutor(), promptCallback);
                else
                    prompt.authenticate(cancellationSignal, activity.getMainExecutor(), promptCallback);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // The fragment starts scanning and shows itself; results reach callback from the
                // fragment's handler or its error callback.
                FingerprintDialogFragment dialogFragment = new FingerprintDialogFragment();
                dialogFragment.setTitle(title);
                dialogFragment.setDescription(description);
                dialogFragment.setCallback(callback);
                dialogFragment.startFingerprintAuth(cipher);
            }
            else
                callback.onResult(2, Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"));
        }
        catch (Exception e)
        {
            callback.onResult(2, e.getLocalizedMessage());
        }
    }

    /**
     * Expects a cipher that is already initialized and, for a key needing authentication, already
     * authorized. Bad padding or a wrong key throws to the caller, which reports 2.
     */
    private static void finishDecrypt(Cipher cipher, byte[] encrypted, long callback) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
        byte[] decrypted = cipher.doFinal(encrypted);
        String result = new String(decrypted, "UTF-8");
        getDataComplete(0, null, result, callback);
    }

    /**
     * Removes the keystore key first and then the preference entry, committing synchronously
     * before reporting 0. An id that is absent from preferences reports 2 with the not-found text,
     * even if a key exists under that alias.
     */
    @Keep
    public static void beginDeleteData(String id, long callback)
    {
        SharedPreferences preferences = App.sActivity.getPreferences(Context.MODE_PRIVATE);
        if (preferences.contains(id))
        {
            try
            {
                KeyStore keyStore = getKeyStore();
                // A preference entry with no matching key is still deleted without error.
                if (keyStore.containsAlias(id))
                    keyStore.deleteEntry(id);

                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(id);
                editor.commit();

                deleteDataComplete(0, null, callback);
                return;
            } catch (Exception e)
            {
                deleteDataComplete(2, e.getLocalizedMessage(), callback);
            }
        }
        else
        {
            deleteDataComplete(2, Utils.NativeLoadString("IDS_SECURE_STORAGE_DATA_NOT_FOUND"), callback);
        }
    }

    /**
     * Parses the stored protection code and Base64 blob, splits off the IV and ciphertext, and
     * decides on the calling thread which check is needed; the prompt and the decryption run on
     * the UI thread. A missing or malformed entry, such as one without a comma or with bad Base64,
     * makes the parse or decode throw and reports 2 with the not-found text.
     */
    @Keep
    public static void beginGetData(String id, String prompt, long callback)
    {
        SharedPreferences preferences = App.sActivity.getPreferences(Context.MODE_PRIVATE);
        String data = preferences.getString(id, "");
        final String[] cache = data.split(",");

        int _protection = 0;
        byte[] cache_crypted_data;
        try
        {
            _protection = Integer.parseInt(cache[0]);
            cache_crypted_data = Base64.decode(cache[1], Base64.DEFAULT);
        }
        catch (Exception e)
        {
            getDataComplete(2, Utils.NativeLoadString("IDS_SECURE_STORAGE_DATA_NOT_FOUND"), null, callback);
            return;
        }

        final int protection = _protection;

        // Below P the key carries no unlocked-device rule, so a screen that is not interactive is
        // refused here; from P the key itself carries that rule.
        if (protection == 1 /* unlocked device */ && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            if (!isScreenInteractive())
            {
                getDataComplete(2, Utils.NativeLoadString("IDS_VERIFICATION_SCREEN_LOCKED"), null, callback);
                return;
            }
        }

        // Keys that need authentication can only be created from M, so biometric data is treated
        // as absent on older systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && protection == 2 /* ProtectionAuthType::Biometrics */)
        {
            getDataComplete(2, Utils.NativeLoadString("IDS_SECURE_STORAGE_DATA_NOT_FOUND"), null, callback);
            return;
        }

        try
        {
            final KeyStore keyStore = getKeyStore();
            // The first 16 bytes are the IV written at store time. A blob shorter than 16 bytes
            // makes the copy throw, and the outer catch reports 2.
            final byte[] iv = new byte[16];
            System.arraycopy(cache_crypted_data, 0, iv, 0, 16);

            byte[] encrypted = new byte[cache_crypted_data.length - 16];
            System.arraycopy(cache_crypted_data, 16, encrypted, 0, encrypted.length);

            // A protection 3 key works only within 5 seconds after authentication, so initializing
            // it now would fail; its cipher is created in the success branch instead. For
            // protections 0, 1 and 2 the cipher is built up front, and for 2 it must exist before
            // the prompt so it can serve as the crypto object.
            final Cipher cipher = protection != 3 ? createDecryptCipher(keyStore, id, iv) : null;

            final AuthCallback authCallback = new AuthCallback()
            {
                @Override
                public void onResult(int result, String message)
                {
                    switch (result)
                    {
                        case 1: /*Canceled*/
                            getDataComplete(1, null, null, callback);
                            break;
                        case 2: /*Failed*/
                            getDataComplete(2, message, null, callback);
                            break;
                        case 0: /*Succeeded*/
                            try
                            {
                                // Uses the prompt-authorized cipher when there is one; otherwise
                                // it builds the cipher now, inside the window opened by the
                                // credential confirmation. Example: protection 3 arrives here with
                                // cipher null.
                                finishDecrypt(cipher != null ? cipher : createDecryptCipher(keyStore, id, iv), encrypted, callback);
                                return;
                            }
                            catch (Exception e)
                            {
                                // Decryption errors, such as a use after the 5-second window has
                                // closed, become failure 2 with the exception text.
                                getDataComplete(2, e.getLocalizedMessage(), null, callback);
                            }
                            break;
                    }
                }
            };

            // The prompts and the credential activity are started from the UI thread because they
            // work with the activity and its views.
            App.sActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    switch (protection)
                    {
                        case 2: /*Biometrics*/
                            showBiometricPrompt(cipher, prompt, authCallback);
                            break;
                        case 3: /*DevicePasscodeWithTimeout*/
                            authenticateWithDeviceCredential(prompt, authCallback);
                            break;
                        // Protections 0 and 1 need no user check, so success is reported directly
                        // and decryption follows on the UI thread.
                        default:
                            authCallback.onResult(0, null);
                            break;
                    }
                }
            });
        }
        catch (Exception e)
        {
            getDataComplete(2, e.getLocalizedMessage(), null, callback);
        }
    }

    /**
     * Refuses any combination that isProtectionMethodSupported rejects, which includes every
     * request below M. Otherwise it encrypts the value and commits the resulting string to
     * preferences under id, then reports 0. Any exception reports 2 with its message and leaves
     * the preference entry unwritten.
     */
    @Keep
    public static void beginPutData(String id, String value, int protectionMethod, int verificationMethod, long callback)
    {
        if (!isProtectionMethodSupported(protectionMethod, verificationMethod))
        {
            putDataComplete(2, Utils.NativeLoadString("IDS_PROTECTION_METHOD_NOT_SUPPORTED"), callback);
            return;
        }
        try
        {
            SharedPreferences preferences = App.sActivity.getPreferences(Context.MODE_PRIVATE);
            String data = encryptAndStore(id, value, protectionMethod, verificationMethod);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(id, data);
            // commit writes synchronously, so the data is saved before success is reported to the
            // native side.
            editor.commit();
            putDataComplete(0, null, callback);
        }
        catch (Exception e)
        {
            putDataComplete(2, e.getLocalizedMessage(), callback);
        }
    }

    /**
     * Runs a standalone check with no key: method 0 shows the biometric prompt without a cipher
     * and method 1 the device-credential screen, and each passes its 0, 1 or 2 result straight to
     * verificationFinished. The version tests are repeated on the UI thread. A method that passed
     * the support check but has no UI on this version reports 2 there, and so does any other
     * method number.
     */
    @Keep
    public static void beginVerification(int method, String description, long callback)
    {
        if (!isVerificationMethodSupported(method))
        {
            verificationFinished(2, Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"), callback);
            return;
        }
        final AuthCallback authCallback = new AuthCallback()
        {
            @Override
            public void onResult(int result, String message)
            {
                verificationFinished(result, message, callback);
            }
        };

        App.sActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && method == 0 /* biometrics */)
                    showBiometricPrompt(null, description, authCallback);
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && method == 1 /* device passcode */)
                    authenticateWithDeviceCredential(description, authCallback);
                else
                    verificationFinished(2, Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"), callback);
            }
        });
    }

    /**
     * Looks only at the preferences entry; it does not check that the keystore key is still
     * present.
     */
    @Keep
    public static boolean containsKey(String id)
    {
        SharedPreferences preferences = App.sActivity.getPreferences(Context.MODE_PRIVATE);
        return preferences.contains(id);
    }

    /**
     * The AndroidKeyStore provider must be loaded, here with a null parameter, before aliases can
     * be read or written; each call returns a newly loaded instance.
     */
    private static KeyStore getKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    /**
     * Reads the secure setting biometrics_prompt_type: -1 maps to 0, 1 and 2 pass through, and any
     * other value becomes 3. If the setting is missing or unreadable, it falls back to 1 when a
     * fingerprint is enrolled and permitted, to 2 when the biometric prompt probe passes, and
     * otherwise to 0. Example: a device without the setting but with enrolled fingerprints returns
     * 1.
     */
    @Keep
    public static int getSupportedBiometricVerificationMethod()
    {
        int type;
        try
        {
            ContentResolver resolver = App.sActivity.getContentResolver();
            type = Settings.Secure.getInt(resolver, "biometrics_prompt_type");
        }
        catch (Exception e)
        {
            if (isFingerprintAvailable())
                return 1;
            if (isBiometricPromptAvailable())
                return 2;
            return 0;
        }
        if (type == -1)
            return 0;

        switch (type)
        {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 3;
        }
    }

    /**
     * Returns the app label for prompt titles; on any failure the title is left empty.
     */
    private static String getTitle()
    {
        String title = "";
        try
        {
            PackageManager packageManager = App.sActivity.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(App.sActivity.getPackageName(), 0);
            title = packageManager.getApplicationLabel(applicationInfo).toString();
        }
        catch (Exception e)
        {
            // ignore
        }
        return title;
    }

    /**
     * Methods 0 and 1 need only the keystore. Method 2 needs a usable verification method and,
     * unless subMethod is 1, proof that a key requiring authentication can be created; unknown
     * methods return false. Example: method 2 with subMethod 1, on a device with a secure lock
     * screen but no fingerprint, returns true through isDeviceSecure.
     */
    @Keep
    public static boolean isProtectionMethodSupported(int method, int subMethod)
    {
        // The platform keystore takes secret key entries only from M on, so no data can be stored
        // below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        if (method == 0 || method == 1)
            return true;
        else if (method == 2)
            return isVerificationMethodSupported(subMethod) && (subMethod == 1 || canCreateAuthBoundKey());

        return false;
    }

    /**
     * Any method counts as supported once fingerprint or the biometric prompt is usable; otherwise
     * only the device passcode, method 1, is supported, and only with a secure keyguard.
     */
    @Keep
    public static boolean isVerificationMethodSupported(int method)
    {
        if (isFingerprintAvailable() || isBiometricPromptAvailable())
            return true;
        else if (method == 1 /* device passcode */)
            return isDeviceSecure();

        return false;
    }

    /**
     * Returns null below Lollipop, which callers treat as no device credential.
     */
    private static KeyguardManager getKeyguardManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return (KeyguardManager) App.sActivity.getSystemService(Context.KEYGUARD_SERVICE);
        return null;
    }

    /**
     * isKeyguardSecure is true when a PIN, pattern or password is set.
     */
    private static boolean isDeviceSecure()
    {
        KeyguardManager keyguardManager = getKeyguardManager();
        if (keyguardManager != null)
            return keyguardManager.isKeyguardSecure();

        return false;
    }

    /**
     * Returns null below M; the fragment reads it when constructed, which happens only from M.
     */
    private static FingerprintManager getFingerprintManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return (FingerprintManager) App.sActivity.getSystemService(Context.FINGERPRINT_SERVICE);
        return null;
    }

    /**
     * Requires the permission, detected sensor hardware and at least one enrolled fingerprint.
     */
    private static boolean isFingerprintAvailable()
    {
        FingerprintManager fingerprintManager = getFingerprintManager();
        if (fingerprintManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        return hasPermission(Manifest.permission.USE_FINGERPRINT) && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }
    
    /**
     * Probes the platform prompt: the signal is canceled before authenticate, and the executor
     * runs callbacks inline on the calling thread, so any error delivered during the call lands in
     * result before the return. It returns true only if no nonzero error code has been recorded by
     * then.
     */
    private static boolean isBiometricPromptAvailable()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && hasPermission(Manifest.permission.USE_BIOMETRIC))
        {
            final Activity activity = App.sActivity;
            CancellationSignal cancellationSignal = new CancellationSignal();
            // filled by the authentication callback: error code and error text
            final Object[] result = { 0, null };

            Executor executor = new Executor()
            {
                @Override
                public void execute(Runnable command)
                {
                    command.run();
                }
            };

            BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                    .setTitle("Test")
                    .setNegativeButton("Test", executor, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .build();

            BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback()
            {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString)
                {
                    result[0] = errorCode;
                    result[1] = errString.toString();
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authResult)
                {
                }
            };

            cancellationSignal.cancel();
            prompt.authenticate(cancellationSignal, executor, callback);

            return Integer.valueOf(0).equals(result[0]);
        }
        return false;
    }

    /**
     * Imports a throwaway AES key that requires user authentication under a fixed alias, then
     * deletes it again. Success means such keys can be created on this device; any exception gives
     * false. Any leftover entry under the alias is removed first so it cannot get in the way of
     * the import.
     */
    private static boolean canCreateAuthBoundKey()
    {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            String alias = "CB290078-8E1B-4773-88DF-4C5B8D88759D";
            try
            {
                KeyStore keyStore = getKeyStore();
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
                generator.init(256);
                SecretKey secretKey = generator.generateKey();
                KeyProtection.Builder builder = new KeyProtection.Builder(
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setUserAuthenticationRequired(true);
                KeyProtection keyProtection = builder.build();
                if (keyStore.containsAlias(alias))
                    keyStore.deleteEntry(alias);
                keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(secretKey), keyProtection);
                keyStore.deleteEntry(alias);
                result = true;
            }
            catch (Exception e) {
                // ignore
            }
        }
        return result;
    }
    
    /**
     * isInteractive replaces isScreenOn from KitKat Watch on; both report whether the screen is
     * on, which gates protection 1 reads below P.
     */
    private static boolean isScreenInteractive()
    {
        PowerManager powerManager = (PowerManager)App.sActivity.getSystemService(Context.POWER_SERVICE);
        return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
    }

    /**
     * Below M, permissions are granted at install, so they count as held.
     */
    private static boolean hasPermission(String name)
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || App.sActivity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows a dialog with the title, description, fingerprint icon and a status line while
     * FingerprintManager scans. It turns scan events into handler messages that animate the icon,
     * show errors for a while and finally report 0, 1 or 2 to callback. Callers set title,
     * description and callback, then call startFingerprintAuth, which starts the scan and shows
     * the fragment.
     */
    @SuppressWarnings("deprecation")
    public static class FingerprintDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
    {
        private Context context;
        private AuthCallback callback;
        private TextView descriptionView;
        private ImageView iconView;
        private TextView errorView;
        private int errorColor;
        private int textColor;
        private String title;
        private String description;
        /**
         * One signal per fragment: the Cancel button cancels it, which ends the scan started in
         * startFingerprintAuth.
         */
        private CancellationSignal cancellationSignal = new CancellationSignal();

        private Dialog dialog;
        private FingerprintManager fingerprintManager = getFingerprintManager();
        /**
         * Icon state: 0 before the dialog is first resumed, 1 while waiting for a touch and 2
         * while an error is shown.
         */
        private int state;

        /**
         * Picks an animated drawable for the known state changes and returns null for all others,
         * such as 1 to 1 or 2 to 2, which updateState treats as no change.
         */
        private Drawable getIconForTransition(int oldState, int newState)
        {
            int drawableId = 0;
            if (oldState == 0 && newState == 1 || oldState == 1 && newState == 2)
                drawableId = R.drawable.fingerprint_dialog_fp_to_error;
            else if (oldState == 2 && newState == 1 || oldState == 1 && newState == 3)
                drawableId = R.drawable.fingerprint_dialog_error_to_fp;
            if (drawableId != 0)
                return context.getDrawable(drawableId);

            return null;
        }

        /**
         * Swaps the icon and records the new state only when a drawable exists for the change, so
         * a repeated error keeps state 2 without restarting the animation. The animation plays
         * only when entering or leaving state 2: onResume goes from 0 to 1 and shows its drawable
         * unstarted, 1 to 2 plays one drawable, and 2 to 1 plays the other.
         */
        private void updateState(int newState)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                Drawable icon = getIconForTransition(state, newState);
                if (icon == null)
                    return;

                AnimatedVectorDrawable animateDrawable = icon instanceof AnimatedVectorDrawable ? (AnimatedVectorDrawable)icon : null;
                iconView.setImageDrawable(icon);
                if (animateDrawable != null && (newState == 2) != (state == 2))
                    animateDrawable.start();
                state = newState;
            }
        }

        /**
         * Built with the no-argument constructor, it runs messages on the looper of the thread
         * that creates the fragment, the UI thread here, so view updates from scan callbacks
         * happen on that thread. Codes: 1 is a passing error, 2 a final failure, 3 completion, and
         * 4 a return to the touch prompt.
         */
        private Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // Passing error: shows the text in red, drops any pending reset and schedules
                    // a new one 2 seconds out, so each repeated miss stays visible for the full 2
                    // seconds.
                    case 1: //Error
                        updateState(2);
                        errorView.setTextColor(errorColor);
                        errorView.setText((CharSequence)msg.obj);
                        removeMessages(4); //ACTION_RETURN_TOUCH_SENSOR
                        sendMessageDelayed(obtainMessage(4), 2000); //ACTION_RETURN_TOUCH_SENSOR
                        break;
                    // Final failure: shows the text, cancels any pending reset so it cannot
                    // overwrite the message, and after 2 seconds completes with result 2 and the
                    // same text.
                    case 2: //Failed
                        updateState(2);
                        errorView.setTextColor(errorColor);
                        errorView.setText((CharSequence)msg.obj);
                        removeMessages(4);
                        sendMessageDelayed(obtainMessage(3, 2, 0, msg.obj), 2000);
                        break;
                    // arg1 carries the result code, 0 on success and 2 after a final failure, and
                    // obj carries the optional message.
                    case 3: //Complete
                        dismiss();
                        callback.onResult(msg.arg1, msg.obj != null ? msg.obj.toString() : null);
                        break;
                    // Restores the normal text color captured in onCreateDialog, together with the
                    // touch prompt.
                    case 4: //ACTION_RETURN_TOUCH_SENSOR
                        updateState(1);
                        errorView.setTextColor(textColor);
                        errorView.setText(Utils.NativeLoadString("IDS_TOUCH_SENSOR"));
                        break;
                }
            }
        };

        /**
         * Only cancels the scan; the canceled error that follows in the authentication callback
         * dismisses the dialog and reports 1.
         */
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (which == DialogInterface.BUTTON_NEGATIVE)
                cancellationSignal.cancel();
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps the callback, signal and handler across configuration
            // changes. Being non-cancelable means only the Cancel button ends the dialog before a
            // result.
            setRetainInstance(true);
            setCancelable(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // The context is cached for getIconForTransition, which needs it after the dialog is
            // created.
            context = getContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title != null ? title : "");
            builder.setNegativeButton(Utils.NativeLoadString("IDS_CANCEL"), this);
            View content = LayoutInflater.from(context).inflate(R.layout.fingerprint_dialog_layout, null);
            descriptionView = content.findViewById(R.id.fingerprint_description);
            iconView = content.findViewById(R.id.fingerprint_icon);
            errorView = content.findViewById(R.id.fingerprint_error);
            errorView.setText(Utils.NativeLoadString("IDS_TOUCH_SENSOR"));
            errorColor = Color.RED;
            // The default color is read before any error recoloring, so message 4 can restore it.
            textColor = errorView.getCurrentTextColor();
            if (description != null)
                descriptionView.setText(description);
            builder.setView(content);
            dialog = builder.create();
            return dialog;
        }

        /**
         * Resets the state to 0 and moves it to 1, so the fingerprint icon is in place each time
         * the dialog comes to the foreground.
         */
        @Override
        public void onResume()
        {
            super.onResume();
            state = 0;
            updateState(1);
        }

        /**
         * The callback must be set first, because every scan event ends in callback.onResult.
         * Scanning begins before the dialog is shown, and a null cipher gives a scan with no
         * crypto object.
         */
        public void startFingerprintAuth(Cipher cipher)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                FingerprintManager.CryptoObject cryptoObject = cipher != null ? new FingerprintManager.CryptoObject(cipher) : null;
                fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback()
                {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString)
                    {
                        super.onAuthenticationError(errorCode, errString);
                        // Cancel codes dismiss the dialog at once and report 1; other errors go
                        // through the handler as a final failure, so the text stays visible for 2
                        // seconds before 2 is reported.
                        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED || errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED)
                        {
                            dismiss();
                            callback.onResult(1, null);
                        }
                        else
                            handler.obtainMessage(2, errorCode, 0, errString).sendToTarget(); //FAILED
                    }

                    @Override
                    public void onAuthenticationFailed()
                    {
                        super.onAuthenticationFailed();
                        // A finger that was read but not matched is a passing error; the scan
                        // continues.
                        handler.obtainMessage(1, Utils.NativeLoadString("IDS_FINGERPRINT_NOT_RECOGNIZED")).sendToTarget(); //ERROR
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
                    {
                        super.onAuthenticationHelp(helpMsgId, helpString);
                        // Help text from the sensor is shown the same way as a miss and is cleared
                        // after 2 seconds.
                        handler.obtainMessage(1, helpString).sendToTarget(); //ERROR
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
                    {
                        super.onAuthenticationSucceeded(result);
                        // Success goes through the handler, so the dismissal and the 0 result
                        // happen on the handler's thread.
                        handler.obtainMessage(3, 0, 0).sendToTarget(); //COMPLETE
                    }
                }, null);

                show(App.sActivity.getFragmentManager(), "");
            }
        }

        /**
         * Must be called before startFingerprintAuth.
         */
        public void setCallback(AuthCallback value)
        {
            callback = value;
        }

        /**
         * Before the dialog exists the value is only stored, and onCreateDialog applies it; after
         * that, the visible view is updated directly.
         */
        public void setDescription(String value)
        {
            description = value;
            if (descriptionView != null)
                descriptionView.setText(value != null ? value : "");
        }

        /**
         * Before the dialog exists the value is only stored for onCreateDialog; after that, the
         * visible dialog's title is updated directly.
         */
        public void setTitle(String value)
        {
            title = value;
            if (getDialog() != null)
                getDialog().setTitle(value != null ? value : "");
        }
    }
}
