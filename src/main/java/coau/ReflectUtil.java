package coau;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods that may be absent on this platform.
 */
public final class ReflectUtil {
    private static final String TAG = "ReflectUtil";

    private ReflectUtil() {
    }

    /**
     * Calls the method declared on clazz with the given name and parameter types, on target (null
     * for a static method).
     *
     * @param target receiver, or null for a static method
     * @param methodName method name
     * @param parameterTypes parameter types
     * @param args arguments
     * @param clazz class that declares the method
     * @return the method's result, or null when it is absent or the call fails
     */
    public static Object invokeMethod(Object target, String methodName, Class[] parameterTypes, Object[] args,
        Class clazz) {
        try {
            Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (NoSuchMethodException e) {
            LogUtil.error(TAG, "no method " + methodName + " in " + clazz.getName());
        } catch (IllegalAccessException | InvocationTargetException e) {
            LogUtil.error(TAG, "invoke " + methodName + " failed");
        }
        return null;
    }
}
