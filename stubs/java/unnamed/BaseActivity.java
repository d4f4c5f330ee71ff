/*
 * Stand-in for the Flutter host activity and its method channels, which cannot be had here. It
 * keeps one handler per channel name, lets a subclass register them from configureFlutterEngine
 * (called from onCreate), and plays the Dart side through invokeMethod. A channel or method that
 * nobody answers gets notImplemented.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends Activity {
    public final Map<String, MethodCallHandler> handlers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine();
    }

    public void configureFlutterEngine() {
    }

    public void setMethodCallHandler(String channel, MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** What the Dart side does: sends call on channel and waits for one reply on result. */
    public void invokeMethod(String channel, MethodCall call, MethodResult result) {
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
