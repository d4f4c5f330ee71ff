/*
 * The handle a client is registered under in ServiceOwner.entries.
 */
package unnamed;

public interface ClientKey {
}
