/*
 * Starts MainActivity in its host the way Android does (through the launcher intent) and sends a
 * few method calls on its channels as the Dart side would, printing each reply. Run with
 * mvn -B test -Dtest=StartMain
 */
package top.dorridor.mhat;

import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unnamed.MethodCall;
import unnamed.MethodResult;

@RunWith(RobolectricTestRunner.class)
public class StartMain {

    @Test
    public void start() throws Exception {
        // The launch intent comes from the package manager, as a launcher would get it, so the
        // activity starts under the same intent Android would give it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("top.dorridor.mhat");
        // setup() runs create, start, resume and visible in order, so configureFlutterEngine,
        // called from onCreate, has registered every channel handler before the first send.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        send(activity, "top.dorridor.mhat/security", "available", Map.of());
        send(activity, "top.dorridor.mhat/security", "elapsedRealtime", Map.of());
        // This call goes through args, not Map.of, because it carries twelve key/value pairs and
        // Map.of stops at ten.
        send(activity, "top.dorridor.mhat/media", "renderSellerReceipt", args(
                "shop", "Golden Tea Shop", "shopPhone", "09 123 456", "orderNoLabel", "Order", "orderNo", "A-17",
                "item", "Milk tea", "qty", "2", "priceLabel", "Price", "price", "3,000 Ks",
                "totalLabel", "Total", "total", "3,000 Ks", "payment", "Paid in cash", "thankYou", "Thank you"));
        send(activity, "top.dorridor.mhat/media", "shareExcelExport", Map.of("records",
                java.util.List.of(java.util.List.of("Date", "Amount"), java.util.List.of("2026-12-16", 3000))));
    }

    /**
     * Entries alternate key then value. An odd count throws ArrayIndexOutOfBoundsException at i +
     * 1, and a repeated key keeps its last value.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new java.util.HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void send(MainActivity activity, String channel, String method, Map<String, ?> arguments) throws Exception {
        // A one-element array lets the anonymous MethodResult store the reply while the local
        // reference stays effectively final.
        Object[] reply = new Object[1];
        activity.invokeMethod(channel, new MethodCall(method, arguments), new MethodResult() {
            public void success(Object result) { reply[0] = "success " + result; }
            public void error(String code, String message, Object details) { reply[0] = "error " + code + ": " + message; }
            public void notImplemented() { reply[0] = "notImplemented"; }
        });
        // The loop polls at most 500 times, 10 ms apart (about 5 s). Each pass idles the main
        // looper, so replies that a handler posts to the UI thread get delivered.
        for (int i = 0; reply[0] == null && i < 500; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // A method that never replies in time prints "-> null".
        System.out.println(method + " -> " + reply[0]);
    }
}
