/*
 * Stand-in for the url_launcher plugin's receiver: finishes its WebViewActivity when the close
 * broadcast arrives.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugins.urllauncher.WebViewActivity;

public final class WebViewBroadcastReceiver extends BroadcastReceiver {
    public final WebViewActivity activity;

    public WebViewBroadcastReceiver(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WebViewActivity.ACTION_CLOSE.equals(intent.getAction())) {
            activity.finish();
        }
    }
}
