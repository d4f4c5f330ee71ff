/*
 * Accepts one object.
 */
package unnamed;

public interface ObjectConsumer {
    void accept(Object obj);
}
