package coau;

/**
 * Something that has a Lifecycle. ReportFragment forwards the host activity's events to it only
 * when that Lifecycle is a LifecycleRegistry.
 */
public interface LifecycleProvider {
    /**
     * Returns the Lifecycle of this provider.
     *
     * @return the lifecycle
     */
    Lifecycle getLifecycle();
}
