package coau;

import android.view.View;

/**
 * Static helpers that hand nested-scroll calls on to the platform View.
 */
public final class ViewHelper {
  private ViewHelper() {
  }

  /**
   * Stops the nested scroll the view is taking part in.
   *
   * @param view the scrolling view
   */
  public static void stopNestedScroll(View view) {
    view.stopNestedScroll();
  }
}
