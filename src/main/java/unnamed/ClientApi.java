/*
 * The API a client connects to; supplied by the caller.
 */
package unnamed;

public interface ClientApi {
}
