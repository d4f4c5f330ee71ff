/*
 * Sign-in option parameters of a credential request; supplied by its caller.
 */
package unnamed;

public interface GoogleIdOptionParams {
}
