/*
 * The prompt's negative button: every queued authenticate request gets false.
 */
package unnamed;

import android.content.DialogInterface;

import top.dorridor.mhat.MainActivity;

public final class BiometricCancelListener implements DialogInterface.OnClickListener {
    public final AuthState state;
    public final MainActivity activity;

    public BiometricCancelListener(AuthState state, MainActivity activity) {
        this.state = state;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.deliverAuthResults(state, activity, false);
    }
}
