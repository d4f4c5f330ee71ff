/*
 * Stand-in for the Flutter method-channel handler: answers one call on its channel.
 */
package unnamed;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
