/*
 * A class with only a public no-argument constructor.
 */
package coau;

import java.util.HashMap;

public class MapHolder {
    public MapHolder() {
        new HashMap<>();
    }
}
