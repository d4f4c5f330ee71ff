/*
 * The prompt's outcome: success answers every queued request true, an error (the prompt closed)
 * false. A single failed attempt leaves the prompt open and answers nothing.
 */
package unnamed;

import android.hardware.biometrics.BiometricPrompt;

import top.dorridor.mhat.MainActivity;

public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final AuthState state;
    public final MainActivity activity;

    public BiometricAuthCallback(AuthState state, MainActivity activity) {
        this.state = state;
        this.activity = activity;
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        MainActivity.deliverAuthResults(state, activity, true);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        MainActivity.deliverAuthResults(state, activity, false);
    }
}
