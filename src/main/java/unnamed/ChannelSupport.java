/*
 * Called before each reminder channel is created; there is nothing to prepare on the platform
 * versions the app runs on.
 */
package unnamed;

public final class ChannelSupport {
    public static void prepare() {
    }
}
