/*
 * Child-side helper for nested scrolling, to which a view delegates finding a cooperating ancestor
 * and forwarding scroll and fling deltas. startNestedScroll walks up the parent chain until an
 * ancestor accepts, then stores it in the touch or non-touch slot chosen by type 0 or 1. The
 * dispatch methods forward to that stored parent through ParentScrollDispatcher. stopNestedScroll
 * notifies the parent and clears the slot. Starting and dispatching do nothing while nested
 * scrolling is disabled.
 */
package coau;

import android.view.View;
import android.view.ViewParent;

public class ScrollingChildHelper {
  public ViewParent mNestedScrollingParentTouch;
  public ViewParent mNestedScrollingParentNonTouch;
  public final View mView;
  public boolean mIsNestedScrollingEnabled;
  public int[] mTempNestedScrollConsumed;

  public ScrollingChildHelper(View view) {
    mView = view;
  }

  /**
   * When nested scrolling is currently enabled, any scroll in progress is stopped through
   * ViewHelper before the flag changes, even if the new value is also true.
   */
  public void setNestedScrollingEnabled(boolean enabled) {
    if (mIsNestedScrollingEnabled) {
      ViewHelper.stopNestedScroll(mView);
    }

    mIsNestedScrollingEnabled = enabled;
  }

  public boolean isNestedScrollingEnabled() {
    return mIsNestedScrollingEnabled;
  }

  /**
   * If a parent is already held for this type, returns true without asking any ancestor again.
   */
  public boolean startNestedScroll(int axes, int type) {
    if (hasNestedScrollingParent(type)) {
      // Already in progress
      return true;
    }
    if (isNestedScrollingEnabled()) {
      ViewParent p = mView.getParent();
      View child = mView;
      while (p != null) {
        // child is p's direct child on the path up, while target stays the view this helper
        // belongs to.
        if (ParentScrollDispatcher.onStartNestedScroll(p, child, mView, axes, type)) {
          setNestedScrollingParent(type, p);
          ParentScrollDispatcher.onNestedScrollAccepted(p, child, mView, axes, type);
          return true;
        }
        // A parent that is not a View keeps the previous child, and the walk ends when getParent
        // returns null.
        if (p instanceof View) {
          child = (View) p;
        }
        p = p.getParent();
      }
    }
    return false;
  }

  public void stopNestedScroll(int type) {
    final ViewParent parent = getNestedScrollingParent(type);
    if (parent != null) {
      ParentScrollDispatcher.onStopNestedScroll(parent, mView, type);
      setNestedScrollingParent(type, null);
    }
  }

  public boolean hasNestedScrollingParent(int type) {
    return getNestedScrollingParent(type) != null;
  }

  /**
   * Returns true only when a parent is held and at least one delta is non-zero. offsetInWindow
   * then receives how far the view moved in the window while the parent scrolled, computed as
   * location after minus location before. With all four deltas zero, offsetInWindow is zeroed and
   * false is returned.
   */
  public final boolean dispatchNestedScrollInternal(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type, int[] consumed) {
    if (isNestedScrollingEnabled()) {
      ViewParent parent = getNestedScrollingParent(type);
      if (parent == null) {
        return false;
      }

      if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
        int startX = 0;
        int startY = 0;
        if (offsetInWindow != null) {
          mView.getLocationInWindow(offsetInWindow);
          startX = offsetInWindow[0];
          startY = offsetInWindow[1];
        }

        // Without a caller array the shared scratch array is reset and used, so whatever the
        // parent reports as consumed is discarded.
        if (consumed == null) {
          consumed = getScratchOffset();
          consumed[0] = 0;
          consumed[1] = 0;
        }

        ParentScrollDispatcher.onNestedScroll(parent, mView, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
        if (offsetInWindow != null) {
          mView.getLocationInWindow(offsetInWindow);
          offsetInWindow[0] -= startX;
          offsetInWindow[1] -= startY;
        }
        return true;
      }

      if (offsetInWindow != null) {
        offsetInWindow[0] = 0;
        offsetInWindow[1] = 0;
      }
    }
    return false;
  }

  public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
    // Uses type 0 and no consumed array.
    return dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, 0, null);
  }

  /**
   * Drops the boolean result; callers read the consumed array instead.
   */
  public void dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow, int type, int[] consumed) {
    dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type, consumed);
  }

  /**
   * Gives the parent first claim on dx and dy and returns true if it consumed any part. For
   * example, dy 30 with the parent taking 10 leaves consumed at {0, 10} and returns true, leaving
   * 20 for the child.
   */
  public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow, int type) {
    if (isNestedScrollingEnabled()) {
      ViewParent parent = getNestedScrollingParent(type);
      if (parent == null) {
        return false;
      }

      if (dx != 0 || dy != 0) {
        int startX = 0;
        int startY = 0;
        if (offsetInWindow != null) {
          mView.getLocationInWindow(offsetInWindow);
          startX = offsetInWindow[0];
          startY = offsetInWindow[1];
        }

        if (consumed == null) {
          consumed = getScratchOffset();
        }

        // Reset even when the caller supplies the array, so stale values are not read as
        // consumption.
        consumed[0] = 0;
        consumed[1] = 0;
        ParentScrollDispatcher.onNestedPreScroll(parent, mView, dx, dy, consumed, type);
        if (offsetInWindow != null) {
          mView.getLocationInWindow(offsetInWindow);
          offsetInWindow[0] -= startX;
          offsetInWindow[1] -= startY;
        }

        return consumed[0] != 0 || consumed[1] != 0;
      }

      if (offsetInWindow != null) {
        offsetInWindow[0] = 0;
        offsetInWindow[1] = 0;
      }
    }

    return false;
  }

  /**
   * Fling always uses the type-0 slot; returns the parent's answer, or false when there is no
   * parent.
   */
  public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
    if (isNestedScrollingEnabled()) {
      ViewParent parent = getNestedScrollingParent(0);
      if (parent != null) {
        return ParentScrollDispatcher.onNestedFling(parent, mView, velocityX, velocityY, consumed);
      }
    }

    return false;
  }

  public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
    if (isNestedScrollingEnabled()) {
      ViewParent parent = getNestedScrollingParent(0);
      if (parent != null) {
        return ParentScrollDispatcher.onNestedPreFling(parent, mView, velocityX, velocityY);
      }
    }

    return false;
  }

  /**
   * Types other than 0 and 1 have no slot, so has, stop and dispatch treat them as having no
   * parent.
   */
  public final ViewParent getNestedScrollingParent(int type) {
    switch (type) {
      case 0:
        return mNestedScrollingParentTouch;
      case 1:
        return mNestedScrollingParentNonTouch;
      default:
        return null;
    }
  }

  /**
   * Setting a parent for any other type is silently skipped.
   */
  public final void setNestedScrollingParent(int type, ViewParent parent) {
    switch (type) {
      case 0:
        mNestedScrollingParentTouch = parent;
        break;
      case 1:
        mNestedScrollingParentNonTouch = parent;
    }
  }

  /**
   * The two-int array is allocated on first use and reused by every later scroll and pre-scroll
   * dispatch.
   */
  public final int[] getScratchOffset() {
    if (mTempNestedScrollConsumed == null) {
      mTempNestedScrollConsumed = new int[2];
    }
    return mTempNestedScrollConsumed;
  }
}
