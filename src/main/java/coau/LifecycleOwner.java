package coau;

/**
 * A LifecycleProvider whose Lifecycle is always a LifecycleRegistry, so ReportFragment hands it
 * every event directly.
 */
public interface LifecycleOwner extends LifecycleProvider {
    /**
     * Returns the registry that records this owner's lifecycle state.
     *
     * @return the lifecycle registry
     */
    @Override
    LifecycleRegistry getLifecycle();
}
