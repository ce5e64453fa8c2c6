/*
 * Adds a post-scroll callback whose consumed array lets the parent report what it used.
 */
package coau;

import android.view.View;

public interface NestedScrollParent3 extends NestedScrollParent {
  void onNestedScrollWithConsumed(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed);
}
