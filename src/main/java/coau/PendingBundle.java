/*
 * Pairs a key, handled by KeyedEntry, with a Bundle that getExtras returns unchanged.
 */
package coau;

import android.os.Bundle;

public class PendingBundle extends KeyedEntry {
    public Bundle extras;

    public PendingBundle(String key, Bundle extras) {
        super(key);
        this.extras = extras;
    }

    public Bundle getExtras() {
        return this.extras;
    }
}
