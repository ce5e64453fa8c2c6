/*
 * Fans out tick and finish events to registered LockTimeListener instances, holding the inherited
 * observer list's lock while each listener runs.
 */
package coau;

import android.database.Observable;

import java.util.ArrayList;
import java.util.Iterator;

public class TimeTickObservable extends Observable<LockTimeListener> {
    public void dispatchTimeTick(TimeTick tick) {
        // This loop walks the live list, so onTimeTick implementations must leave registration
        // unchanged.
        synchronized (this.mObservers) {
            Iterator iter = this.mObservers.iterator();

            while (iter.hasNext()) {
                LockTimeListener listener =
                    (LockTimeListener) iter.next();
                listener.onTimeTick(tick);
            }
        }
    }

    public void dispatchTimeFinish() {
        ArrayList<LockTimeListener> snapshot =
            new ArrayList<LockTimeListener>();
        LockTimeListener listener;
        Iterator iter;
        synchronized (this.mObservers) {
            // Copying first lets onTimeFinish unregister its own listener without disturbing this
            // loop; the lock is reentrant, so that same-thread unregister call does not deadlock.
            snapshot.addAll(this.mObservers);

            iter = snapshot.iterator();

            while (iter.hasNext()) {
                listener =
                    (LockTimeListener) iter.next();
                listener.onTimeFinish();
            }
        }
        snapshot.clear();
    }

    public boolean hasObserver(LockTimeListener listener) {
        // Null is rejected up front, as the base class does when registering.
        if (listener == null) {
            throw new IllegalArgumentException("The observer is null.");
        }

        synchronized (this.mObservers) {
            return this.mObservers.contains(listener);
        }
    }
}
