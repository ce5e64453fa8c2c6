package coau;

/**
 * The name under which part of the co-auth service logs; every call reaches {@link CoAuthLogger}.
 */
public final class LogUtil extends CoAuthLogger {
    private LogUtil() {
    }
}
