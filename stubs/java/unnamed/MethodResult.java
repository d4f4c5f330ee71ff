/*
 * Stand-in for the Flutter method-call reply: each call is answered once through one of these.
 */
package unnamed;

public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
