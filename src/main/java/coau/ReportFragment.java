/*
 * Attaches a headless fragment to an Activity and relays the fragment's lifecycle callbacks to an
 * optional LifecycleCallbacks listener and to the Activity's Lifecycle. injectFragment adds one
 * instance under a fixed tag and runs the transaction at once. Each fragment callback first calls
 * super, then notifies the listener for create, start and resume, then forwards the matching
 * LifecycleEvent. Pause, stop and destroy reach only the Lifecycle, and destroy also drops the
 * listener.
 */
package coau;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

public class ReportFragment extends Fragment {
    public interface LifecycleCallbacks {
        void onCreate();
        void onResume();
        void onStart();
    }

    public LifecycleCallbacks lifecycleCallbacks;

    public static void injectFragment(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        // The tag lookup keeps repeated calls from adding a second fragment to the same Activity.
        Fragment fragment = fragmentManager.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag");

        if (fragment == null) {
            fragmentManager.beginTransaction().add(new ReportFragment(), "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag").commit();
            // Runs the add right away, so the fragment is attached before this method returns.
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Relays only the create callback; a null listener is ignored.
     */
    public final void dispatchEvent(LifecycleCallbacks lifecycleCallbacks) {
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onCreate();
        }
    }

    public final void notifyResume(LifecycleCallbacks lifecycleCallbacks) {
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onResume();
        }
    }

    public final void notifyStart(LifecycleCallbacks lifecycleCallbacks) {
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onStart();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dispatchEvent(lifecycleCallbacks);
        // The listener is told first, and then the Activity's Lifecycle gets ON_CREATE.
        dispatchLifecycleEvent(Lifecycle.LifecycleEvent.ON_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dispatchLifecycleEvent(Lifecycle.LifecycleEvent.ON_DESTROY);
        // Clearing the listener stops later callbacks from reaching it and lets it be collected
        // with the fragment.
        lifecycleCallbacks = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchLifecycleEvent(Lifecycle.LifecycleEvent.ON_PAUSE);
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyResume(lifecycleCallbacks);
        dispatchLifecycleEvent(Lifecycle.LifecycleEvent.ON_RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        notifyStart(lifecycleCallbacks);
        dispatchLifecycleEvent(Lifecycle.LifecycleEvent.ON_START);
    }

    @Override
    public void onStop() {
        super.onStop();
        dispatchLifecycleEvent(Lifecycle.LifecycleEvent.ON_STOP);
    }

    public final void dispatchLifecycleEvent(Lifecycle.LifecycleEvent event) {
        Activity activity = getActivity();
        // A LifecycleOwner activity gets the event on whatever Lifecycle it returns, and a
        // LifecycleProvider gets it only when its lifecycle is a LifecycleRegistry; any other
        // Activity gets nothing.
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner)activity).getLifecycle().handleLifecycleEvent(event);
        } else if (activity instanceof LifecycleProvider) {
            Lifecycle lifecycle = ((LifecycleProvider)activity).getLifecycle();
            if (lifecycle instanceof LifecycleRegistry) {
                ((LifecycleRegistry)lifecycle).handleLifecycleEvent(event);
            }
        }
    }
}
