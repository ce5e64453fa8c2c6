package coau;

/**
 * Lifecycle that records the state the events handed to it lead to. It starts INITIALIZED.
 */
public class LifecycleRegistry extends Lifecycle {
    /**
     * The state reached by the last handled event.
     */
    public State currentState = State.INITIALIZED;

    /**
     * Moves to the state the event leads to: ON_CREATE and ON_STOP give CREATED, ON_START and
     * ON_PAUSE give STARTED, ON_RESUME gives RESUMED and ON_DESTROY gives DESTROYED. ON_ANY is no
     * step of its own and leaves the state as it is.
     *
     * @param event the lifecycle event
     */
    public void handleLifecycleEvent(LifecycleEvent event) {
        switch (event) {
            case ON_CREATE:
            case ON_STOP:
                currentState = State.CREATED;
                break;
            case ON_START:
            case ON_PAUSE:
                currentState = State.STARTED;
                break;
            case ON_RESUME:
                currentState = State.RESUMED;
                break;
            case ON_DESTROY:
                currentState = State.DESTROYED;
                break;
            default:
                break;
        }
    }
}
