/*
 * Finds and binds authentication executor services and broadcasts auth results back to clients. A
 * single instance owns a HandlerThread named "respool", whose Handler receives the register
 * broadcast and runs the delayed readiness call. init must run first: it initializes
 * CoAuthResPoolLibUtil, keeps a weak reference to the Context and registers
 * ResourceBroadcastReceiver for the startreg action. notifyExecutorsToRegister binds each matching
 * service that handles that action and asks the listed system components to register through an
 * AuthExecutorRegistry binder. It then schedules the readiness call five seconds later.
 */
package coau;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.hihonor.coauthservice.coauthrespool.utils.CoAuthResPoolLibUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class ResourceManager {

    /**
     * Held weakly so this singleton does not keep the Context alive; each use re-reads it and
     * stops once it has been cleared.
     */
    public WeakReference<Context> contextRef;

    public static final ResourceManager instance = new ResourceManager();

    /**
     * Stays null only if the worker thread has no Looper; registerReceiver then delivers on the
     * main thread and the readiness post is skipped.
     */
    public Handler handler;

    public HandlerThread workerThread;

    /**
     * Each target names a class, a static method on it taking one IBinder, and a bizType passed to
     * AuthExecutorRegistry.createFromName to build that binder.
     */
    public static List<RegisterTarget> registerTargets = new ArrayList<>(Collections.singletonList(
        new RegisterTarget("com.hihonor.facerecognition.FaceRecognizeManager", "registerSecureRegistryCallback", "FACE")));

    public ResourceManager() {
        // The thread must be started before getLooper, which waits until its Looper exists.
        workerThread = new HandlerThread("respool");
        workerThread.start();
        if (workerThread.getLooper() != null) {
            handler = new Handler(workerThread.getLooper());
        }
    }

    /**
     * Handles a startreg broadcast by passing the package named in its "package" extra to that
     * package's ExecutorConnection as a register request.
     */
    public static class ResourceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.isNull(context) || Objects.isNull(intent)) {
                LogUtil.error("RES_POOL|ResourceManager", "onReceive: context or intent is null");
                return;
            }
            String packageName = intent.getStringExtra("package");
            if (packageName == null) {
                LogUtil.error("RES_POOL|ResourceManager", "onReceive: packageName is null");
                return;
            }
            LogUtil.info("RES_POOL|ResourceManager", "ResourceBroadcastReceiver: onReceive:" + packageName);
            ExecutorConnection connection = ExecutorConnection.obtain(packageName);
            // A null connection makes the broadcast be dropped after logging.
            if (!Objects.isNull(connection)) {
                connection.handleRegisterRequest(packageName);
            }
        }
    }

    public static ResourceManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        LogUtil.info("RES_POOL|ResourceManager", "init: jni init");
        CoAuthResPoolLibUtil.init();
        contextRef = new WeakReference<>(context);
        IntentFilter broadcastIntent = new IntentFilter("hihonor.security.startreg");
        LogUtil.info("RES_POOL|ResourceManager", "init: ResourceManager init broadcast receiver");
        // Only senders that hold the co-auth permission can reach this receiver, and onReceive
        // runs on the worker thread.
        context.registerReceiver(new ResourceBroadcastReceiver(), broadcastIntent, "com.hihonor.permission.coauth.USE_AUTH", handler);
    }

    public void startWithoutComponent() {
        // A null component makes isMatch accept every eligible service.
        notifyExecutorsToRegister(null);
    }

    public final void notifySystemDependentToRegister() {
        LogUtil.info("RES_POOL|ResourceManager", "notifySystemDependentToRegister: begin to notify system dependent executor");
        for (RegisterTarget item : registerTargets) {
            try {
                LogUtil.info("RES_POOL|ResourceManager", "notifySystemDependentToRegister: module is " + item.moduleName);
                // Builds the binder for bizType and passes it to the named static method; by
                // default this is registerSecureRegistryCallback with bizType FACE.
                Class<?> mod = Class.forName(item.moduleName);
                AuthExecutorRegistry binder = AuthExecutorRegistry.createFromName(item.bizType);
                Method method = mod.getMethod(item.methodName, IBinder.class);
                method.invoke(null, binder);
            } catch (SecurityException e) {
                LogUtil.error("RES_POOL|ResourceManager", "notifySystemDependentToReg: failed to call registerManager(Not permitted)");
            } catch (ClassNotFoundException e) {
                LogUtil.error("RES_POOL|ResourceManager", "notifySystemDependentToReg: failed to call registerManager(Class not found)");
            } catch (NoSuchMethodException e) {
                LogUtil.error("RES_POOL|ResourceManager", "notifySystemDependentToReg: failed to call registerManager(Method not found)");
            } catch (IllegalAccessException | InvocationTargetException e) {
                LogUtil.error("RES_POOL|ResourceManager", "notifySystemDependentToReg: failed to call registerManager(invoke exception)");
            }
        }
    }

    /**
     * A system caller is one whose first package for the uid is installed with FLAG_SYSTEM; an
     * unknown package, an empty name or a missing PackageManager gives false.
     */
    public final boolean isSystemCaller(int callingUid, Context context) {
        if (context == null) {
            return false;
        }
        PackageManager pkgManager = context.getPackageManager();
        String packageName = getCallerPackageName(callingUid, context);
        if (pkgManager == null || packageName == null || packageName.isEmpty()) {
            return false;
        }
        boolean isSystemCaller = false;
        try {
            ApplicationInfo info = pkgManager.getApplicationInfo(packageName, 0);
            isSystemCaller = info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error("RES_POOL|ResourceManager", "NameNotFoundException in checkCallingPermission");
        }
        return isSystemCaller;
    }

    public boolean hasCallingPermission() {
        if (Objects.isNull(contextRef)) {
            LogUtil.error("RES_POOL|ResourceManager", "notifyExecutorsToReg: contextReference is null");
            return false;
        }
        Context context = contextRef.get();
        if (Objects.isNull(context)) {
            LogUtil.error("RES_POOL|ResourceManager", "notifyExecutorsToReg: context is null");
            return false;
        }
        boolean permission = true;
        // A binder caller without the co-auth permission still passes if it is a system app;
        // before init, or after the Context is cleared, the result is false.
        if (context.checkCallingPermission("com.hihonor.permission.coauth.USE_AUTH") != PackageManager.PERMISSION_GRANTED) {
            permission = isSystemCaller(Binder.getCallingUid(), context);
        }
        return permission;
    }

    public void notifyExecutorsToRegister(final ComponentName componentName) {
        Context context = contextRef.get();
        if (Objects.isNull(context)) {
            LogUtil.error("RES_POOL|ResourceManager", "notifyExecutorsToReg: context null");
            return;
        }
        PackageManager pm = context.getPackageManager();
        if (Objects.isNull(pm) || pm == null) {
            LogUtil.error("RES_POOL|ResourceManager", "notifyExecutorsToReg: infoList is null");
            return;
        }

        // Used both to query services and as the template copied for each bind, so every bound
        // intent carries the startreg action plus an explicit component.
        final Intent intent = new Intent("hihonor.security.startreg");
        // traverse resolveInfo and connect available executors
        Consumer<ResolveInfo> connect = info -> {
            ServiceInfo serviceInfo = info.serviceInfo;
            if (ResourceManager.isMatch(serviceInfo, componentName)) {
                ComponentName target = new ComponentName(serviceInfo.packageName, serviceInfo.name);
                Intent targetIntent = new Intent(intent);
                targetIntent.setComponent(target);
                // generate a connection
                ExecutorConnection connection = ExecutorConnection.obtain(serviceInfo.packageName);

                try {
                    LogUtil.info("RES_POOL|ResourceManager", "notifyExecutorsToReg: start to connect executors: " + serviceInfo.packageName);
                    context.bindService(targetIntent, connection, Context.BIND_AUTO_CREATE);
                } catch (SecurityException e) {
                    connection.onBindFailed();
                }
            }
        };

        // query all services that handle the register action
        List<ResolveInfo> infoList = pm.queryIntentServices(intent, 0);
        // Binds are requested in query order; each one completes later through its connection.
        infoList.forEach(connect);

        // notify system-dependent executors to register
        notifySystemDependentToRegister();

        // report auth resources as ready after 5 seconds
        if (handler != null) {
            // Runs on the worker thread 5000 ms after this call, and each call schedules its own
            // run.
            handler.postDelayed(CoAuthResPoolLibUtil::authResReady, TimeUnit.SECONDS.toMillis(5));
        }
    }

    /**
     * Broadcasts one auth outcome as four extras that only receivers holding the co-auth
     * permission get; nothing is sent before init or after the Context is cleared.
     */
    public void sendResultBroadcast(String inputAuthId, String inputCallerId, int inputCancelReason, int inputResultCode) {
        LogUtil.info("RES_POOL|ResourceManager", "sendBroadcast inputCallerId = " + inputCallerId + ", cancelReason = " + inputCancelReason + ", resultCode = "
            + inputResultCode);
        if (Objects.isNull(contextRef)) {
            LogUtil.error("RES_POOL|ResourceManager", "sendBroadcast: contextReference is null");
            return;
        }
        Context context = contextRef.get();
        if (Objects.isNull(context)) {
            LogUtil.error("RES_POOL|ResourceManager", "sendBroadcast: context is invalid");
            return;
        }
        Intent intent = new Intent("com.hihonor.coauthservice.client");
        intent.putExtra("AUTH_ID", inputAuthId);
        intent.putExtra("CALLER_ID", inputCallerId);
        intent.putExtra("CANCEL_REASON", inputCancelReason);
        intent.putExtra("RESULT_CODE", inputResultCode);
        context.sendBroadcast(intent, "com.hihonor.permission.coauth.USE_AUTH");
    }

    /**
     * Example: a service in package p that declares the co-auth permission matches when matches is
     * null or names package p; the class name in matches is not compared.
     */
    public static boolean isMatch(ServiceInfo serviceInfo, ComponentName matches) {
        LogUtil.info("RES_POOL|ResourceManager", "isMatch: info permission is " + serviceInfo.permission);
        if (serviceInfo.packageName == null) {
            LogUtil.error("RES_POOL|ResourceManager", "isMatch: packageName is null");
            return false;
        }
        // only services protected by the co-auth permission match
        if (!"com.hihonor.permission.coauth.USE_AUTH".equals(serviceInfo.permission)) {
            LogUtil.info("RES_POOL|ResourceManager", "isMatch fail");
            return false;
        }
        if (matches == null) {
            LogUtil.info("RES_POOL|ResourceManager", "isMatch: matches is null");
            return true;
        }

        return serviceInfo.packageName.equals(matches.getPackageName());
    }

    /**
     * For a shared uid this returns the first package listed; when none is found it returns an
     * empty string, which isSystemCaller treats as not a system caller.
     */
    public final String getCallerPackageName(int callingUid, Context context) {
        String packageName = "";
        if (Objects.isNull(context) || context.getPackageManager() == null) {
            LogUtil.error("RES_POOL|ResourceManager", "getPackageName context or package manager is null");
            return packageName;
        }
        String[] pkgs = context.getPackageManager().getPackagesForUid(callingUid);
        if (pkgs != null && pkgs.length != 0) {
            return pkgs[0];
        } else {
            LogUtil.error("RES_POOL|ResourceManager", "getPackageName pkg is invalid");
            return packageName;
        }
    }

    /**
     * Plain holder read by notifySystemDependentToRegister; its fields are public and mutable.
     */
    public static class RegisterTarget {
        public RegisterTarget(String moduleName, String methodName, String bizType) {
            this.moduleName = moduleName;
            this.methodName = methodName;
            this.bizType = bizType;
        }

        public String moduleName;
        public String methodName;
        public String bizType;
    }
}
