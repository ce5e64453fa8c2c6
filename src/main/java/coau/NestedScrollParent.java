/*
 * Callbacks a parent view receives across one nested scroll: start and accept, pre-scroll with a
 * consumed array to fill, post-scroll with consumed and unconsumed deltas, then stop, each taking
 * a type argument.
 */
package coau;

import android.view.View;

public interface NestedScrollParent extends ScrollParentBase {
  boolean onStartNestedScroll(View child, View target, int axes, int type);

  void onNestedScrollAccepted(View child, View target, int axes, int type);

  void onStopNestedScroll(View target, int type);

  void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type);

  void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type);
}
