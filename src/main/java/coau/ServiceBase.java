package coau;

/**
 * Common supertype of services; it declares no members of its own.
 */
public interface ServiceBase {
}
