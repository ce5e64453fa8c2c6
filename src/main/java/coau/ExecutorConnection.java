package coau;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connection to one executor package's registration service, one per package.
 */
public class ExecutorConnection implements ServiceConnection {
    private static final String TAG = "RES_POOL|ExecutorConnection";

    private static final Map<String, ExecutorConnection> CONNECTIONS = new ConcurrentHashMap<>();

    private final String packageName;

    private ExecutorConnection(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Returns the connection of a package, made on first use.
     *
     * @param packageName the executor's package
     * @return the connection
     */
    public static ExecutorConnection obtain(String packageName) {
        return CONNECTIONS.computeIfAbsent(packageName, ExecutorConnection::new);
    }

    /**
     * Binds the package's registration services again, as its register broadcast asks.
     *
     * @param pkg the package that asked
     */
    public void handleRegisterRequest(String pkg) {
        LogUtil.info(TAG, "handleRegisterRequest: " + pkg);
        ResourceManager.getInstance().notifyExecutorsToRegister(new ComponentName(pkg, ""));
    }

    /**
     * Called when the bind was refused.
     */
    public void onBindFailed() {
        LogUtil.error(TAG, "bind failed: " + packageName);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        LogUtil.info(TAG, "connected: " + name);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LogUtil.info(TAG, "disconnected: " + name);
        ResourcePool.cleanByComponent(name);
    }
}
