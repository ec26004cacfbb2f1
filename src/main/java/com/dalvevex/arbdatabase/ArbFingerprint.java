/*
 * Runs fingerprint authentication on Android M and later and reports to two listeners: OnSetMes
 * for setup problems and OnSetFingerprint for authentication results. excute fetches the keyguard
 * and fingerprint services and sends a message for missing hardware, missing permission, no
 * enrolled fingerprints or an insecure lock screen. When the lock screen is secure, it creates an
 * AES key in the Android keystore, initializes an AES/CBC/PKCS7 cipher with that key and wraps the
 * cipher in a CryptoObject. The inner FingerprintHandler receives the system callbacks and relays
 * them through its own listener to this object's setFingerprint. Set both listeners before calling
 * excute, because setup messages are sent synchronously while it runs.
 */
package com.dalvevex.arbdatabase;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.dalvevex.arbactivity.ArbCompatActivity;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class ArbFingerprint {
    //Declare a string variable for the key we’re going to use in our fingerprint authentication
    private String KEY_NAME = "golden_accounting";

    //Create a Cipher instance
    private Cipher cipher;

    //Add the KeyStore
    private KeyStore keyStore;

    //Add a KeyGenerator
    private KeyGenerator keyGenerator;

    /**
     * Services and crypto objects are fields filled in by excute, generateKey and initCipher;
     * initCipher relies on keyStore having been set by generateKey.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;

    /**
     * Builds the key and cipher and starts authentication; results arrive later through the
     * OnSetFingerprint listener.
     */
    public void excute(final ArbCompatActivity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);

        // When the manager exists but reports no hardware, the message is sent and execution
        // continues; only a null manager stops here.
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            showMes("Your device doesn't support fingerprint authentication");
            if (fingerprintManager == null)
                return;
        }

        //Check whether the user has granted your app the USE_FINGERPRINT permission//
        if ( activity.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED ) {
            //If your app doesn't have this permission, then display the following text//
            showMes("Please enable the fingerprint permission");
        }

        //Check that the user has registered at least one fingerprint//
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            //If the user hasn’t configured any fingerprints, then display the following message//
            showMes("No fingerprint configured. Please register at least one fingerprint in your device's Settings");
        }

        //Check that the lockscreen is secured//
        if (!keyguardManager.isKeyguardSecure()) {
            // With an insecure lock screen only a message is sent; no key is made, no
            // authentication starts and OnSetFingerprint is never called.
            showMes("Please enable lockscreen security in your device's Settings");
        } else {
            try {
                // generateKey swallows its own failures. If it leaves keyStore unset or stores no
                // key under the name, initCipher returns false and nothing more happens, with no
                // callback.
                generateKey();
            } catch (Exception e) {

            }

            if (initCipher()) {
                //If the cipher is initialized successfully, then create a CryptoObject instance//
                cryptoObject = new FingerprintManager.CryptoObject(cipher);

                // FingerprintHandler starts the authentication (via startAuth) and forwards its results//
                FingerprintHandler helper = new FingerprintHandler(activity);
                // This is a two-step relay: the handler's listener calls this object's
                // setFingerprint, which then calls the outer mOnSetFingerprint.
                helper.setOnSettFingerprint(new OnSetFingerprint() {
                    @Override
                    public void onSetFingerprint(boolean isSuccess, String message) {
                        setFingerprint(isSuccess, message);
                    }
                });
                // authenticate returns at once; the outcome arrives later through the handler's
                // callback methods.
                helper.startAuth(fingerprintManager, cryptoObject);
            }
        }
    }
    //Create the generateKey method that we’ll use to gain access to the Android keystore and generate the encryption key//
    private void generateKey() {
        // KeyGenParameterSpec exists only from API 23, so the method guards itself as well as
        // relying on the caller's check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        try {
            //Obtain a reference to the Keystore using the standard Android keystore container identifier (“AndroidKeystore”)//
            keyStore = KeyStore.getInstance("AndroidKeyStore");

            //Generate the key//
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            //Initialize an empty KeyStore//
            keyStore.load(null);

            //Initialize the KeyGenerator//
            keyGenerator.init(new
                    KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)

                    //Configure this key so that the user has to confirm their identity with a fingerprint each time they want to use it//
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());

            //Generate the key//
            keyGenerator.generateKey();

        } catch (Exception exc) {
        }
    }

    //Create a new method that we’ll use to initialize our cipher//
    public boolean initCipher() {
        // Two separate try blocks: the first returns false if the transformation is unavailable,
        // the second if loading the key or initializing the cipher fails.
        try {
            //Obtain a cipher instance and configure it with the properties required for fingerprint authentication//
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (Exception e) {
            return false;
        }

        try {
            // AndroidKeyStore keys take no password, hence the null. A missing key makes
            // cipher.init throw, which gives false.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME,
                    null);
            // The key was built to require user authentication, so the cipher is meant to be used
            // only after a fingerprint is accepted.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception exc) {
            return false;
        }
    }

    /**
     * Sends a message only if an OnSetMes listener has been registered; otherwise the message is
     * dropped.
     */
    public void showMes(String mes){
        setMes(mes);
    }

    public OnSetMes mOnSetMes;
    public void setOnSettMes(OnSetMes onSetMes) {
        mOnSetMes = onSetMes;
    }

    /**
     * Listener exceptions are swallowed, so a failing listener never interrupts excute.
     */
    public void setMes(String result) {
        try {
            if (mOnSetMes != null) {
                mOnSetMes.onSetMes(result);
            }
        } catch (Exception ex) {

        }
    }

    // setFingerprint
    public OnSetFingerprint mOnSetFingerprint;
    public void setOnSettFingerprint(OnSetFingerprint onSetFingerprint) {
        mOnSetFingerprint = onSetFingerprint;
    }

    public void setFingerprint(boolean isSuccess, String message) {
        try {
            if (mOnSetFingerprint != null) {
                mOnSetFingerprint.onSetFingerprint(isSuccess, message);
            }
        } catch (Exception ex) {

        }
    }
    /**
     * An inner class, so each instance is tied to an outer ArbFingerprint; it keeps its own
     * listener, separate from the outer one.
     */
    public class FingerprintHandler extends FingerprintManager.AuthenticationCallback{

        //Add a member variables for the context//
        private Context context;

        //The constructor for this class requires the calling context//
        public FingerprintHandler(Context mContext) {
            context = mContext;
        }

        public void startAuth(FingerprintManager manager,
                              FingerprintManager.CryptoObject cryptoObject) {

            //Create a new CancellationSignal instance//
            cancellationSignal = new CancellationSignal();

            // Without the permission it returns with no callback at all, so the caller never hears
            // a result.
            if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }

            //Start the authentication process by calling the following method//
            manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        }

        private CancellationSignal cancellationSignal;

        //Called when there’s an unrecoverable authentication error
        @Override
        public void onAuthenticationError(int errMsgId,
                                          CharSequence errString) {
            //Display an error message//
            setFingerprint(false,
                    ArbDbGlobal.getLang(R.string.authentication_error));
        }

        //onAuthenticationFailed() callback is triggered when the fingerprint doesn’t match one
        // of the fingerprints supported by the device
        @Override
        public void onAuthenticationFailed() {
            // An unrecognized finger does not end the session; the system keeps listening, so this
            // can fire several times before success or error.
            setFingerprint(false,
                    ArbDbGlobal.getLang(R.string.authentication_failed));
        }

        //onAuthenticationHelp() callback will provide more details about what caused the error.
        //For this callback, we need to display the help text
        @Override
        public void onAuthenticationHelp(int helpMsgId,
                                         CharSequence helpString) {
            // Help is also reported with isSuccess false; the listener can tell it from a failure
            // only by the message, which is the translated help label, a newline, then the system
            // hint.
            setFingerprint(false,
                    ArbDbGlobal.getLang(R.string.authentication_help) + "\n" + helpString);
        }

        //Called when the fingerprint is recognized//
        @Override
        public void onAuthenticationSucceeded(
                FingerprintManager.AuthenticationResult result) {
            // This is the only path that reports true.
            setFingerprint(true,
                    ArbDbGlobal.getLang(R.string.success));
        }

        // setFingerprint
        public OnSetFingerprint mOnSetFingerprint;
        /**
         * excute sets this listener to relay results to the outer object's setFingerprint.
         */
        public void setOnSettFingerprint(OnSetFingerprint onSetFingerprint) {
            mOnSetFingerprint = onSetFingerprint;
        }

        public void setFingerprint(boolean isSuccess, String message) {
            try {
                if (mOnSetFingerprint != null) {
                    mOnSetFingerprint.onSetFingerprint(isSuccess, message);
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Receives the authentication outcome and a translated message.
     */
    public interface OnSetFingerprint {
        void onSetFingerprint(boolean isSuccess, String message);
    }
    /**
     * Receives setup messages in plain English.
     */
    public interface OnSetMes {
        void onSetMes(String message);
    }
}
