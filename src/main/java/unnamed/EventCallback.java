/*
 * Callback handed along with a media event.
 */
package unnamed;

public interface EventCallback {
}
