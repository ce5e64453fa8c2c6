package coau;

import android.os.Bundle;
import android.os.RemoteException;

import com.hihonor.fusionauth.fusion.IFusionCallback;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Publishes fusion start and cancel requests to the other modules and relays results to the caller's callback.
 */
public class FusionScheduler extends TopicSubscriber {
    /**
     * The callbacks of running requests, by auth id.
     */
    public static final Map<Long, IFusionCallback> callbacks = new ConcurrentHashMap<>();

    /**
     * Listens for the results of the requests it publishes.
     */
    public FusionScheduler() {
        super(Arrays.asList("AUTH_RESULT_TOPIC"));
    }

    @Override
    public void start(AuthRequest request) {
        Bundle bundle = request.getBundle();
        if (bundle == null) {
            CoAuthLogger.error("FusionScheduler", "start: request is null");
            return;
        }
        if (request.getCallback() != null) {
            callbacks.put(bundle.getLong("AUTH_ID"), request.getCallback());
        }
        publish(new RestoredBundle("AUTH_INTENT_TOPIC", bundle));
    }

    @Override
    public void cancel(Bundle bundle) {
        publish(new PendingBundle("AUTH_CANCEL_TOPIC", bundle));
    }

    /**
     * A result with a template id is the final one of its request, which then forgets the callback.
     */
    @Override
    public void onTopicEvent(KeyedEntry event) {
        if (!(event instanceof ResultEvent) || ((ResultEvent) event).getExtras() == null) {
            return;
        }
        ResultEvent result = (ResultEvent) event;
        Bundle extras = result.getExtras();
        long authId = extras.getLong("AUTH_ID");
        IFusionCallback callback = extras.containsKey("TEMPLATE_ID") ? callbacks.remove(authId) : callbacks.get(authId);
        if (callback == null) {
            return;
        }
        try {
            callback.onAuthResult(result.getResult(), extras);
        } catch (RemoteException e) {
            CoAuthLogger.error("FusionScheduler", "onAuthResult RemoteException");
        }
    }
}
