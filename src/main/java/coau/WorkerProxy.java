/*
 * Holds named ProxyModule instances for one Context and routes auth start and cancel requests to
 * the module stored as FUSION_SCHEDULER. initModules creates and initializes four modules,
 * replacing any already stored under the same keys. destroyModules destroys every module and then
 * empties the map. A start or cancel before initModules, or after destroyModules, only logs an
 * error.
 */
package coau;

import android.content.Context;
import android.os.Bundle;

import com.hihonor.fusionauth.fusion.IFusionCallback;

import java.util.HashMap;
import java.util.Map;

public class WorkerProxy {
    public Map<String, ProxyModule> modules = new HashMap<>();
    public Context context;

    public WorkerProxy(Context context) {
        this.context = context;
    }

    public void destroyModules() {
        for (Map.Entry<String, ProxyModule> entry : modules.entrySet()){
            entry.getValue().destroy();
        }
        modules.clear();
    }

    public void initModules() {
        modules.put("APK_LOCK_PROXY", new ApkLockProxy(context));
        modules.put("FUSION_SCHEDULER", new FusionScheduler());
        modules.put("HW_COAUTHSERVICE_PROXY", new AuthIntentSubscriber());
        modules.put("UX_CONTROLLER_PROXY", new UxControllerProxy());
        // init runs in HashMap iteration order, which need not match the order of the puts above.
        for (Map.Entry<String, ProxyModule> entry : modules.entrySet()){
            entry.getValue().init();
        }
    }

    public void startAuth(Bundle bundle, IFusionCallback fusionCallback) {
        ProxyModule fs = modules.get("FUSION_SCHEDULER");
        LogUtil.info("WorkerProxy", "startAuth");
        if (fs == null) {
            LogUtil.error("WorkerProxy", "startAuth could not find FUSION_SCHEDULER.");
            return;
        }
        // The bundle and callback travel together to the scheduler in one AuthRequest.
        AuthRequest request = new AuthRequest(bundle, fusionCallback);
        fs.start(request);
    }

    public void cancelAuth(Bundle bundle) {
        ProxyModule fs = modules.get("FUSION_SCHEDULER");
        LogUtil.info("WorkerProxy", "cancelAuth");
        if (fs == null) {
            LogUtil.error("WorkerProxy", "cancel auth could not find FUSION_SCHEDULER.");
            return;
        }
        fs.cancel(bundle);
    }
}
