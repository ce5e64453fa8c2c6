package coau;

import java.util.HashMap;

/**
 * Map used as a lookup cache (method and class caches shared by nested parcel streams).
 *
 * @param <K> key type
 * @param <V> value type
 */
public class CacheMap<K, V> extends HashMap<K, V> {
  /**
   * Creates an empty cache.
   */
  public CacheMap() {
    super();
  }
}
