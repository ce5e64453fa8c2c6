package coau;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A proxy module that listens on EventBus topics; its work runs in order on one thread of its own.
 */
public abstract class TopicSubscriber implements ProxyModule, Subscriber {
    /**
     * The topics this module listens on.
     */
    public final List<String> topics;

    /**
     * The thread this module's work runs on.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * @param topics the topics to listen on once initialised
     */
    public TopicSubscriber(List<String> topics) {
        this.topics = topics;
    }

    @Override
    public void init() {
        for (String topic : topics) {
            EventBus.getInstance().subscribe(topic, this);
        }
    }

    /**
     * Stops listening on the topics.
     */
    public void stop() {
        for (String topic : topics) {
            EventBus.getInstance().unsubscribe(topic, this);
        }
    }

    @Override
    public void destroy() {
        stop();
        executor.shutdown();
    }

    @Override
    public void onEvent(KeyedEntry event) {
        onTopicEvent(event);
    }

    /**
     * Handles an event of one of the topics.
     *
     * @param event the event
     */
    public void onTopicEvent(KeyedEntry event) {
    }

    /**
     * Runs work on this module's thread.
     *
     * @param task the work
     */
    public void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Runs work on this module's thread.
     *
     * @param task the work
     */
    public void runTask(Runnable task) {
        execute(task);
    }

    /**
     * Publishes an event on the bus.
     *
     * @param event the event
     */
    public void publish(KeyedEntry event) {
        EventBus.getInstance().publish(event);
    }
}
