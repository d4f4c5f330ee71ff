/*
 * One biometric prompt's state: done once its outcome has been delivered.
 */
package unnamed;

public final class AuthState {
    public boolean done;
}
