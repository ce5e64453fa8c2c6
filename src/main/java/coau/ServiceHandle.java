package coau;

/**
 * Handle through which a ServiceProvider's service is reached; it declares no members of its own.
 */
public interface ServiceHandle {
}
