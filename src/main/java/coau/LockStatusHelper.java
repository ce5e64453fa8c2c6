package coau;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Answers the co-auth engine whether this device is locked.
 */
public final class LockStatusHelper {
    private static volatile Context sContext;

    private LockStatusHelper() {
    }

    /**
     * Keeps the context the lock state is read through.
     *
     * @param context the application context
     */
    public static void init(Context context) {
        sContext = context;
    }

    /**
     * Returns the device's lock state.
     *
     * @return 1 while the device is locked, else 0
     */
    public static int getLockStatus() {
        KeyguardManager keyguardManager = sContext == null ? null : sContext.getSystemService(KeyguardManager.class);
        return (keyguardManager != null && keyguardManager.isDeviceLocked()) ? 1 : 0;
    }
}
