/*
 * API 30+ biometric calls: the prompt and the availability check both ask for weak (class 2)
 * biometrics, without device credentials, which the prompt's negative button rules out.
 */
package unnamed;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

public final class BiometricCompat {
    public static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK;

    public static void configureBuilder(BiometricPrompt.Builder builder) {
        builder.setAllowedAuthenticators(AUTHENTICATORS);
    }

    public static int canAuthenticate(BiometricManager manager) {
        return manager.canAuthenticate(AUTHENTICATORS);
    }
}
