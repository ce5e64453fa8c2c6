/*
 * Sends events to subscribers by the event's key. subscribe registers a listener under a name,
 * publish looks up the list for event.getKey() and calls onEvent on each entry, and unsubscribe
 * removes one entry. All three lock on the EventBus class object, so they share one lock across
 * instances. getInstance returns the single instance that EventBusHolder creates when it is first
 * loaded.
 */
package coau;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventBus {
  public final Map<String, List<Subscriber>> subscribers = new HashMap<>();
  
  public static EventBus getInstance() {
    return EventBusHolder.get();
  }
  
  public void publish(KeyedEntry event) {
    // onEvent callbacks run while this lock is held, so a slow subscriber holds up every other
    // publish, subscribe and unsubscribe call.
    synchronized (EventBus.class) {
      if (event == null)
        return; 
      List<Subscriber> subscriberList = this.subscribers.get(event.getKey());
      // A key that was never subscribed logs an error, but a key whose list is empty returns
      // silently.
      if (subscriberList == null) {
        CoAuthLogger.error("BbsSystem", "subscriberList is null");
        return;
      } 
      for (Subscriber subscriber : subscriberList) {
        if (subscriber != null)
          subscriber.onEvent(event); 
      } 
    } 
  }
  
  public void subscribe(String eventName, Subscriber subscriber) {
    synchronized (EventBus.class) {
      // The empty list is created even when the subscriber is null, and duplicates are skipped by
      // equals.
      this.subscribers.putIfAbsent(eventName, new ArrayList());
      if (subscriber != null && !((List)this.subscribers.get(eventName)).contains(subscriber))
        ((List<Subscriber>)this.subscribers.get(eventName)).add(subscriber); 
    } 
  }
  
  public void unsubscribe(String eventName, Subscriber subscriber) {
    synchronized (EventBus.class) {
      // Unknown names and null subscribers are ignored, and a list emptied by removal stays in the
      // map.
      if (this.subscribers.get(eventName) != null && subscriber != null)
        ((List)this.subscribers.get(eventName)).remove(subscriber); 
    } 
  }
  
  public static class EventBusHolder {
    public static final EventBus instance = new EventBus();
    
    public static EventBus get() {
      return instance;
    }
  }
}
