/*
 * Stand-in for the Flutter method call: a method name and named arguments.
 */
package unnamed;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Map<String, ?> arguments;

    public MethodCall(String method, Map<String, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when it is absent. */
    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
