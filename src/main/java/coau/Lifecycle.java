/*
 * Declares two nested enums of lifecycle events and states, with states ordered from destroyed to
 * resumed.
 */
package coau;

public abstract class Lifecycle {
    public enum LifecycleEvent {
        ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY, ON_ANY
    }

    public enum State {
        DESTROYED,
        INITIALIZED,
        CREATED,
        STARTED,
        RESUMED
    }
}
