package coau;

/**
 * An event on the EventBus, routed by its topic key.
 */
public class KeyedEntry {
    public final String key;

    public KeyedEntry(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * The topic is the routing key.
     */
    public String getTopic() {
        return this.key;
    }
}
