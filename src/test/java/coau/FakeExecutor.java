package coau;

import android.os.Bundle;

import com.hihonor.coauthservice.pool.IExecutorMessenger;
import com.hihonor.coauthservice.pool.IExecutorProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * An executor as an authenticator app would run it: it keeps the messenger the pool hands it, records each call
 * ("name:id") with its bundle, and answers with {@link #answer}.
 */
public class FakeExecutor extends IExecutorProcessor.Stub {
    /** The messenger the pool handed over, null until then. */
    public IExecutorMessenger messenger;

    /** The calls received, in order. */
    public final List<String> calls = new ArrayList<>();

    /** The bundle of each call. */
    public final List<Bundle> bundles = new ArrayList<>();

    /** What each call answers. */
    public int answer;

    private int record(String call, Bundle bundle) {
        calls.add(call);
        bundles.add(bundle);
        return answer;
    }

    @Override
    public void onMessengerReady(IExecutorMessenger ready) {
        messenger = ready;
    }

    @Override
    public int prepareExecute(long opId, byte[] execProp, Bundle opOptions) {
        return record("prepare:" + opId, opOptions);
    }

    @Override
    public int beginExecute(long srcOpId, byte[] dstExecProp, Bundle parameters) {
        return record("begin:" + srcOpId, parameters);
    }

    @Override
    public int endExecute(long opId, Bundle results) {
        return record("end:" + opId, results);
    }

    @Override
    public int receiveData(long srcOpId, long oppositeOpId, int partnerExecutorType, int level, Bundle messages) {
        return record("data:" + srcOpId + "/" + oppositeOpId, messages);
    }

    @Override
    public int setProperty(Bundle props) {
        return record("set", props);
    }

    @Override
    public Bundle getProperty(Bundle parameters) {
        record("get", parameters);
        Bundle result = new Bundle();
        result.putByteArray("msgData", new byte[] {(byte) answer});
        return result;
    }
}
