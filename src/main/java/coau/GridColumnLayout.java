/*
 * Works out a grid's cell size from the available width, column count, padding and spacing, then
 * derives the measured width and height as rounded ints. The getters return the values from the
 * last measure call.
 */
package coau;

import android.util.Log;

public class GridColumnLayout extends BaseGridLayout {

    public static final String TAG = "b";

    public int measuredWidth;

    public int measuredHeight;

    public int contentWidth;

    @Override
    public int getCellWidth() {
        // Returns the measured width, not cellSize.
        return measuredWidth;
    }

    @Override
    public final int getWidth() {
        return measuredWidth;
    }

    @Override
    public int getHeight() {
        return measuredHeight;
    }

    @Override
    public void measure() {
        // With zero columns the earlier measured values stay unchanged.
        if (columnCount == 0) {
            Log.e(TAG, "total column is 0");
            return;
        } else {
            // 进行宫格大小的计算
            cellSize = (totalWidth - padding * 2 - spacing * (columnCount - 1)) / (columnCount * 1.0f);
            // 宫格实际宽度
            contentWidth = (int) (spanSize(columnCount) + 0.5f);
            // For example, width 100, padding 5, spacing 10 and 3 columns give cells of 23.33 and
            // a content width of 90. Wrap (-2) then gives 100, and a wrapped height uses the same
            // content width.
            if (widthSpan == -2) {
                // 包裹内容
                measuredWidth = contentWidth + padding * 2;
            } else {
                measuredWidth = (int) (spanSize(widthSpan) + 0.5f);
            }
            if (heightSpan == -2) {
                // 包裹内容
                measuredHeight = contentWidth + padding * 2;
            } else {
                measuredHeight = (int) (spanSize(heightSpan) + 0.5f);
            }
        }
    }

    public final float spanSize(int spanLine) {
        // For example, 2 cells of 23.33 with spacing 10 give 56.67, and one cell gives the cell
        // size alone.
        return cellSize * spanLine + spacing * (spanLine - 1);
    }
}
