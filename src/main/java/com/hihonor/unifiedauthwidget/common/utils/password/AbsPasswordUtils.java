/*
 * Holds fixed sizing values for the password input screens: text sizes, portrait and landscape
 * height and width fractions for the number pad and input area, and finger-scan margins. It also
 * converts dp to pixels using a fixed ratio instead of the device's real density.
 */
package com.hihonor.unifiedauthwidget.common.utils.password;

public class AbsPasswordUtils {
    /**
     * 默认dp转像素因子
     */
    public static final float PAD_DEFAULT_RATIO = 2.5f;

    public static final int INPUT_PASSWORD_HINT_TEXT_SIZE = 18;

    public static final int INPUT_PASSWORD_TITLE_TEXT_SIZE = 24;

    public static final float NUM_PAD_HEIGHT_PERCENTAGE_PORT = 0.42f;

    public static final float NUM_PAD_HEIGHT_PERCENTAGE_LAND = 0.45f;

    public static final float PERCENTAGE_PAD_INPUT_PORT = 0.6f;

    public static final float PERCENTAGE_PAD_INPUT_LAND = 0.4f;

    public static final int MARGIN_ZERO = 0;

    public static final float PERCENTAGE_PAD_NUM_BOTTOM_PORT = 0.75f;

    public static final float PERCENTAGE_PAD_NUM_BOTTOM_LAND = 0.4f;

    public static final float PERCENTAGE_INPUT_PWD_HALF = 0.5f;

    public static final float PERCENTAGE_PATTERN_SIZE = 0.45f;

    public static final int FINGER_TOP_LAYOUT_BOTTOM_MARGIN = 122;

    public static final int FINGER_MARGIN = 24;

    public static final int LAND_FINGER_TOP_LAYOUT_BOTTOM_MARGIN = 60;

    public static final int FINGER_SCAN_HINT_MARGIN_TOP = 16;

    public static int dipToPx(float dpValue) {
        // Multiplies by the fixed 2.5 ratio and truncates toward zero, so 10dp gives 25 and 3dp
        // gives 7 (7.5 cut down), whatever the screen's actual density is.
        return (int) (dpValue * PAD_DEFAULT_RATIO);
    }
}
