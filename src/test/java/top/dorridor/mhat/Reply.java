/*
 * Test helper: sends one method call through a MainActivity channel, as the Dart side does, and
 * records its reply; await waits for worker threads and the UI thread until it has come.
 */
package top.dorridor.mhat;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowLooper;

import unnamed.MethodCall;
import unnamed.MethodResult;

final class Reply implements MethodResult {
    volatile int count;
    Object value;
    String code;
    String message;
    boolean notImplemented;

    static Reply send(MainActivity activity, String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        activity.invokeMethod(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    Reply await() throws InterruptedException {
        for (int i = 0; i < 2000 && count == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        ShadowLooper.idleMainLooper();
        assertEquals("replies", 1, count);
        return this;
    }

    @Override
    public synchronized void success(Object result) {
        count++;
        value = result;
    }

    @Override
    public synchronized void error(String code, String message, Object details) {
        count++;
        this.code = code;
        this.message = message;
    }

    @Override
    public synchronized void notImplemented() {
        count++;
        notImplemented = true;
    }
}
