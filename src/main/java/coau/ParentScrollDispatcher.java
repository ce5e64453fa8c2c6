package coau;

import android.view.View;
import android.view.ViewParent;

/**
 * Hands nested-scroll calls to a parent. A NestedScrollParent gets them with their scroll type.
 * Any other parent gets the platform ViewParent call, and only for type 0 (touch): the platform
 * has no other type.
 */
public final class ParentScrollDispatcher {
  private ParentScrollDispatcher() {
  }

  /**
   * Asks the parent whether it takes part in the nested scroll.
   *
   * @return true if the parent accepts
   */
  public static boolean onStartNestedScroll(ViewParent parent, View child, View target, int axes, int type) {
    if (parent instanceof NestedScrollParent) {
      return ((NestedScrollParent) parent).onStartNestedScroll(child, target, axes, type);
    }
    if (type == 0) {
      return parent.onStartNestedScroll(child, target, axes);
    }
    return false;
  }

  /**
   * Tells the parent that it has accepted the nested scroll.
   */
  public static void onNestedScrollAccepted(ViewParent parent, View child, View target, int axes, int type) {
    if (parent instanceof NestedScrollParent) {
      ((NestedScrollParent) parent).onNestedScrollAccepted(child, target, axes, type);
    } else if (type == 0) {
      parent.onNestedScrollAccepted(child, target, axes);
    }
  }

  /**
   * Tells the parent that the nested scroll has ended.
   */
  public static void onStopNestedScroll(ViewParent parent, View target, int type) {
    if (parent instanceof NestedScrollParent) {
      ((NestedScrollParent) parent).onStopNestedScroll(target, type);
    } else if (type == 0) {
      parent.onStopNestedScroll(target);
    }
  }

  /**
   * Hands a scroll step to the parent. A NestedScrollParent3 reports what it consumed into
   * consumed; any other parent cannot report, so the unconsumed distances are counted as consumed
   * by it.
   */
  public static void onNestedScroll(ViewParent parent, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
    if (parent instanceof NestedScrollParent3) {
      ((NestedScrollParent3) parent).onNestedScrollWithConsumed(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
      return;
    }
    consumed[0] += dxUnconsumed;
    consumed[1] += dyUnconsumed;
    if (parent instanceof NestedScrollParent) {
      ((NestedScrollParent) parent).onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
    } else if (type == 0) {
      parent.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }
  }

  /**
   * Lets the parent consume part of a scroll before the target does; it writes into consumed.
   */
  public static void onNestedPreScroll(ViewParent parent, View target, int dx, int dy, int[] consumed, int type) {
    if (parent instanceof NestedScrollParent) {
      ((NestedScrollParent) parent).onNestedPreScroll(target, dx, dy, consumed, type);
    } else if (type == 0) {
      parent.onNestedPreScroll(target, dx, dy, consumed);
    }
  }

  /**
   * Hands a fling to the parent.
   *
   * @return true if the parent consumed or reacted to the fling
   */
  public static boolean onNestedFling(ViewParent parent, View target, float velocityX, float velocityY, boolean consumed) {
    return parent.onNestedFling(target, velocityX, velocityY, consumed);
  }

  /**
   * Lets the parent take a fling before the target does.
   *
   * @return true if the parent consumed the fling
   */
  public static boolean onNestedPreFling(ViewParent parent, View target, float velocityX, float velocityY) {
    return parent.onNestedPreFling(target, velocityX, velocityY);
  }
}
