/*
 * Holds two attribute id arrays and, for each, named constants that give positions into it, so
 * that code reading styled attributes can use a name instead of a raw index.
 */
package coau;

/**
 * Use to get TypedArray's AttributeSet from constructor
 */
public final class StyleableIds {

    public static final int HwClickEffect_hwBlurEffectEnable = 0;
    public static final int HwClickEffect_hwClickEffectAlpha = 1;
    public static final int HwClickEffect_hwClickEffectColor = 2;
    public static final int HwClickEffect_hwClickEffectCornerRadius = 3;
    public static final int HwClickEffect_hwClickEffectForceDoScaleAnim = 4;
    public static final int HwClickEffect_hwClickEffectMaxRecScale = 5;
    public static final int HwClickEffect_hwClickEffectMinRecScale = 6;
    /**
     * HwClickEffect_hwClickEffectColor is 2, so it selects the third element here; the seven
     * constants 0 to 6 match the seven entries in order.
     */
    public static final int[] HwClickEffect = new int[] {
            2130903131,
            2130903134,
            2130903135,
            2130903136,
            2130903137,
            2130903138,
            2130903139
    };

    public static final int HwTranslateAnimation_hwFromXDelta = 0;
    public static final int HwTranslateAnimation_hwFromYDelta = 1;
    public static final int HwTranslateAnimation_hwToXDelta = 2;
    public static final int HwTranslateAnimation_hwToYDelta = 3;
    /**
     * The four HwTranslateAnimation constants 0 to 3 index this four-entry array the same way.
     */
    public static final int[] HwTranslateAnimation = new int[] {
            2130903156,
            2130903157,
            2130903172,
            2130903173
    };
}
