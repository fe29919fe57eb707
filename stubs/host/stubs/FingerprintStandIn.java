// Stand-in for the fingerprint sensor behind Android's BiometricPrompt: a Robolectric shadow that
// holds the pending prompt until the start or a test passes it (handing back the CryptoObject
// that was passed in, as the system does) or fails it with a BiometricPrompt error code.
package stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = BiometricPrompt.class, minSdk = 28)
public class FingerprintStandIn {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        FingerprintStandIn.crypto = crypto;
        FingerprintStandIn.executor = executor;
        FingerprintStandIn.callback = callback;
    }

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        authenticate(null, cancel, executor, callback);
    }

    @Resetter
    public static void reset() {
        callback = null;
    }

    /** Whether a prompt waits for a finger. */
    public static boolean showing() {
        return callback != null;
    }

    public static void pass() {
        BiometricPrompt.AuthenticationCallback answer = take();
        BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(crypto,
                BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        executor.execute(() -> answer.onAuthenticationSucceeded(result));
    }

    public static void fail(int errorCode) {
        BiometricPrompt.AuthenticationCallback answer = take();
        executor.execute(() -> answer.onAuthenticationError(errorCode, "Biometric error " + errorCode));
    }

    private static BiometricPrompt.AuthenticationCallback take() {
        if (callback == null) {
            throw new IllegalStateException("no biometric prompt is showing");
        }
        BiometricPrompt.AuthenticationCallback answer = callback;
        callback = null;
        return answer;
    }
}
