/*
 * Lifecycle contract for proxy modules; start and cancel default to doing nothing.
 */
package coau;

import android.os.Bundle;

public interface ProxyModule {
    void init();

    default void start(AuthRequest request) {}

    default void cancel(Bundle bundle) {}

    void destroy();
}
