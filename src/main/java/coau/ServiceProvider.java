package coau;

/**
 * ServiceProvider is responsible for providing service
 */
@Deprecated
public interface ServiceProvider extends ServiceBase {
    /**
     * Get the handle of the service
     *
     * @return ServiceHandle handle
     */
    ServiceHandle getHandle();
}
