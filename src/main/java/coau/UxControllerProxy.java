/*
 * Subscribes to the authentication intent and result topics and starts or stops the UI in response
 * to their events. onEvent checks each event's topic and class, then schedules startUi or stopUi
 * through runTask. Both startUi and stopUi only write a log line.
 */
package coau;

import java.util.Arrays;

public class UxControllerProxy extends TopicSubscriber {

    public UxControllerProxy() {
        // These topic names must match the case labels in onEvent.
        super(Arrays.asList(
                "AUTH_INTENT_TOPIC",
                "AUTH_RESULT_TOPIC"));
    }

    @Override
    public void onEvent(KeyedEntry event) {
        // Null events, unknown topics and events of the wrong class for their topic are dropped
        // without logging.
        if (event == null) {
            return;
        }
        switch (event.getTopic()) {
            case "AUTH_INTENT_TOPIC":
                if (!(event instanceof RestoredBundle)) {
                    return;
                }
                onIntentEvent((RestoredBundle) event);
                break;
            case "AUTH_RESULT_TOPIC":
                if (!(event instanceof ResultEvent)) {
                    return;
                }
                onResultEvent((ResultEvent) event);
                break;
            default:
                break;
        }
    }


    public final void onIntentEvent(RestoredBundle event) {
        runTask(() -> {
            startUi(event);
        });
    }

    public final void startUi(RestoredBundle event) {
        LogUtil.info("UxControllerProxy", "start ui here.");
    }

    public final void onResultEvent(ResultEvent event) {
        runTask(() -> {
            stopUi(event);
        });
    }

    public final void stopUi(ResultEvent event) {
        LogUtil.info("UxControllerProxy", "stop ui here.");
    }
}
