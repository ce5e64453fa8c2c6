/*
 * Callback that EventBus calls with each published event whose key the subscriber registered for.
 */
package coau;

public interface Subscriber {
  void onEvent(KeyedEntry event);
}
