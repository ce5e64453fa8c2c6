/*
 * Listens on the single auth-intent topic and, for each message under that key that is a
 * RestoredBundle, hands startCoAuth to the inherited execute method; the bundle's contents are
 * never read.
 */
package coau;

import java.util.Arrays;

/**
 * extends from TopicSubscriber
 */
public class AuthIntentSubscriber extends TopicSubscriber {
    private static final String TOPIC_AUTH_INTENT = "AUTH_INTENT_TOPIC";

    public AuthIntentSubscriber() {
        super(Arrays.asList(TOPIC_AUTH_INTENT));
    }

    @Override
    public void onTopicEvent(KeyedEntry msg) {
        if (msg == null) {
            return;
        }
        // Other keys, and auth-intent entries that are not a RestoredBundle, are dropped without
        // logging.
        switch (msg.getKey()) {
            case TOPIC_AUTH_INTENT:
                if (!(msg instanceof RestoredBundle)) {
                    return;
                }
                onIntentMessage((RestoredBundle) msg);
                break;
            default:
                // nothing
                break;
        }
    }

    public final void onIntentMessage(RestoredBundle msg) {
        execute(this::startCoAuth);
    }

    public final void startCoAuth() {
        LogUtil.info("HwCoAuthServiceProxy", "startCoAuth.");
    }
}
