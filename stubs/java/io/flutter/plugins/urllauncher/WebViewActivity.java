/*
 * Stand-in for the url_launcher plugin's web view activity. It shows no page; it only registers
 * its close receiver through ReminderScheduler's helpers (exported from API 33) and drops it again
 * when destroyed.
 */
package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import unnamed.ReminderScheduler;
import unnamed.WebViewBroadcastReceiver;

public class WebViewActivity extends Activity {
    public static final String ACTION_CLOSE = "io.flutter.plugins.urllauncher.CLOSE";
    public final WebViewBroadcastReceiver receiver = new WebViewBroadcastReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(ACTION_CLOSE);
        if (Build.VERSION.SDK_INT >= 33) {
            ReminderScheduler.registerExportedReceiver(this, receiver, filter);
        } else {
            ReminderScheduler.registerReceiverWithoutFlags(this, receiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
