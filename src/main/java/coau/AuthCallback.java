package coau;

/**
 * Common supertype of authentication callbacks; it declares no members of its own.
 */
public interface AuthCallback {
}
