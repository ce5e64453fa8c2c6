/*
 * Reports a component-usage event through a platform event API that is reached by reflection, at
 * most once per component name in each process. isReportEnabled re-reads a system property on
 * every call while enabled is true. It sets reportable unless the value read is 1 or 6, and
 * nothing here ever sets reportable back to false. reportComponent builds the event with the
 * cached package name and records the component in a finally block, so a failed report is not
 * retried.
 */
package coau;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class HiEventReporter {
    public static Set<String> reportedComponents = new HashSet<>();

    public static String packageName;

    public static boolean reportable = false;

    public static boolean enabled = true;

    public static void detectUserType() {
        try {
            Class<?> clazz = Class.forName("com.hihonor.android.os.SystemPropertiesEx");
            Method method = clazz.getMethod("getInt", String.class, int.class);
            // Reads an int property with a default of 0; any reflection failure leaves reportable
            // unchanged.
            int type = (int) method.invoke(null, "ro.logsystem.usertype", 0);
            if (type != 1) {
                if (type != 6) {
                    reportable = true;
                }
            }
        } catch (ClassNotFoundException e) {
            Log.e("HnHieventUtil", "Can't get class for SystemPropertiesEx.");
        } catch (NoSuchMethodException e) {
            Log.e("HnHieventUtil", "Can't get method for SystemPropertiesEx.");
        } catch (IllegalAccessException | InvocationTargetException e1) {
            Log.e("HnHieventUtil", "Can't get access for SystemPropertiesEx.");
        }
    }

    public static boolean isReportEnabled() {
        if (isEnabled()) {
            detectUserType();
        }
        // Once true, reportable stays true even if later reads return 1 or 6, because
        // detectUserType never clears it.
        return reportable;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void reportComponent(Context context, String componentName) {
        if (!isReportEnabled()) {
            return;
        }
        // The set holds every component already attempted, whether or not its report succeeded.
        if (reportedComponents.contains(componentName)) {
            return;
        }
        try {
            Class<?> hiEventClass = Class.forName("com.hihonor.android.app.HiEvent");
            Object hiEvent = hiEventClass.getConstructor(int.class).newInstance(990029999);
            Method putString = hiEventClass.getMethod("putString", String.class, String.class);
            Method putInteger = hiEventClass.getMethod("putInt", String.class, int.class);
            putString.invoke(hiEvent, "packageName", getPackageName(context));
            putString.invoke(hiEvent, "componentName", componentName);
            putInteger.invoke(hiEvent, "componentType", 0);

            Class<?> hiViewClass = Class.forName("com.hihonor.android.app.HiView");
            Method report = hiViewClass.getMethod("report", hiEventClass);
            report.invoke(null, hiEvent);
        } catch (ClassNotFoundException e) {
            Log.e("HnHieventUtil", "Can't get class for hiview.");
        } catch (NoSuchMethodException e) {
            Log.e("HnHieventUtil", "Can't get method for hiview.");
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.e("HnHieventUtil", "Can't get access for hiview.");
        } catch (InstantiationException e) {
            Log.e("HnHieventUtil", "Can't get instantiation for hiview.");
        } finally {
            Log.i("HnHieventUtil", "First report finish.");
            // This runs even when a reflection step throws, so each component is attempted only
            // once per process.
            reportedComponents.add(componentName);
        }
    }

    public static String getPackageName(Context context) {
        if (packageName == null || "".equals(packageName)) {
            // The name is cached after the first non-empty lookup, and later calls ignore their
            // context argument.
            packageName = context.getPackageName();
        }
        return packageName;
    }
}
