/*
 * Keeps a process-wide map from executor id string to ExecutorInfo, shared by every static method
 * here. createOrUpdate inserts an entry only when the id is new and then hands the processor to
 * onConnected, so a reconnect reuses the existing entry. Cleaning by component or package
 * disconnects the matching entries but leaves them in the map; only remove deletes an entry.
 */
package coau;

import android.content.ComponentName;

import com.hihonor.coauthservice.pool.IExecutorProcessor;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ResourcePool {
    public static ConcurrentHashMap<String, ExecutorInfo> pools = new ConcurrentHashMap<>(5);

    public static void createOrUpdate(final ExecutorInfo.ExecutorSpec meta, final IExecutorProcessor executorProcessor) {
        LogUtil.info("RES_POOL|ResourcePool", "createOrUpdate start");
        if (Objects.isNull(meta) || executorProcessor == null) {
            LogUtil.error("RES_POOL|ResourcePool", "createOrUpdate: createOrUpdate failed with null meta or executors");
            return;
        }
        // compute is atomic per key, so concurrent calls for one id create at most one
        // ExecutorInfo, and an existing entry keeps its original meta.
        ExecutorInfo resourceEntry = pools.compute(meta.getEidString(), (key, entry) -> entry == null ? (new ExecutorInfo(executorProcessor, meta)) : entry);
        if (!Objects.isNull(resourceEntry)){
            resourceEntry.onConnected(executorProcessor);
        }
    }

    public static Optional<ExecutorInfo> get(String eid) {
        return Optional.ofNullable(pools.get(eid));
    }

    public static void remove(String eid) {
        pools.remove(eid);
    }

    public static void cleanByComponent(final ComponentName componentName) {
        if (Objects.isNull(componentName)) {
            LogUtil.error("RES_POOL|ResourcePool", "clean: clean failed with null componentName");
            return;
        }
        cleanByPackage(componentName.getPackageName());
    }

    public static void cleanByPackage(final String packageName) {
        if (Objects.isNull(packageName)) {
            LogUtil.error("RES_POOL|ResourcePool", "clean: clean failed with null string name");
            return;
        }
        pools.forEach((key, entry) -> {
            ComponentName component = entry.getComponentName();
            // Matching is by package name only, so every executor of that package is disconnected
            // whatever its class name.
            if (component != null && component.getPackageName().equals(packageName)) {
                entry.onDisconnected();
            }
        });
    }
}
