/*
 * Holds a flat table of named int constants that other code reads by field name; the class is
 * final, has no methods and keeps no state beyond these values. Every value is distinct, so each
 * number maps back to exactly one field.
 */
package coau;

public final class AttrIds {
  /**
   * Declaration order does not follow value order: this first group is listed ahead of alpha,
   * whose value is lower than all of theirs, so the fields cannot be read as a sorted sequence.
   */
  public static final int hwBubbleIconBackground = 2130903132;
  
  public static final int hwErrorResBg = 2130903149;
  
  public static final int hwFocusedElevationEnabled = 2130903152;
  
  public static final int hwFromXDelta = 2130903156;
  
  public static final int hwFromYDelta = 2130903157;
  
  public static final int hwIcon = 2130903162;
  
  public static final int hwMaxLength = 2130903167;
  
  public static final int hwToXDelta = 2130903172;
  
  public static final int hwToYDelta = 2130903173;

  public static final int alpha = 2130903044;

  public static final int font = 2130903115;

  public static final int fontProviderAuthority = 2130903116;

  public static final int fontProviderCerts = 2130903117;

  public static final int fontProviderFetchStrategy = 2130903118;

  public static final int fontProviderFetchTimeout = 2130903119;

  public static final int fontProviderPackage = 2130903120;

  public static final int fontProviderQuery = 2130903121;

  public static final int fontStyle = 2130903122;

  public static final int fontVariationSettings = 2130903123;

  public static final int fontWeight = 2130903124;

  public static final int hwBgEndColor = 2130903129;

  public static final int hwBgStartColor = 2130903130;

  public static final int hwBlurEffectEnable = 2130903131;

  public static final int hwClickAnimationEnabled = 2130903133;

  public static final int hwClickEffectAlpha = 2130903134;

  public static final int hwClickEffectColor = 2130903135;

  public static final int hwClickEffectCornerRadius = 2130903136;

  public static final int hwClickEffectForceDoScaleAnim = 2130903137;

  public static final int hwClickEffectMaxRecScale = 2130903138;

  public static final int hwClickEffectMinRecScale = 2130903139;

  public static final int hwClickEffectStyle = 2130903140;

  public static final int hwColumnEnabled = 2130903141;

  public static final int hwCounterTextAppearance = 2130903143;

  /**
   * This is one of five blank finals assigned in the static block below; lacking an initializer at
   * the declaration, Java does not treat them as constant expressions, so their values are read at
   * class initialization rather than inlined into callers, and they cannot serve as switch case
   * labels.
   */
  public static final int hwCounterTextStyle;

  public static final int hwEditTextBg = 2130903145;

  public static final int hwEditTextStyle;

  public static final int hwErrorEnabled = 2130903147;

  public static final int hwErrorLinearEditBg = 2130903148;

  public static final int hwErrorTextAppearance = 2130903150;

  public static final int hwErrorTextStyle;

  public static final int hwFocusedGradientAnimEnabled = 2130903153;

  public static final int hwFocusedPathColor = 2130903154;

  public static final int hwFocusedScaleAnimEnabled = 2130903155;

  public static final int hwHelp = 2130903158;

  public static final int hwHelpTextAppearance = 2130903159;

  public static final int hwHelpTextStyle;

  public static final int hwHint = 2130903161;

  public static final int hwIconTextStyle;

  public static final int hwIsPassword = 2130903164;

  public static final int hwLinearEditBg = 2130903165;

  public static final int hwLinearIconBackground = 2130903166;

  public static final int hwSensitivityMode = 2130903168;

  public static final int hwShapeMode = 2130903169;

  public static final int hwText = 2130903170;

  public static final int hwTextCursorColor = 2130903171;

  public static final int ttcIndex = 2130903284;

  static {
    // These assignments run once when the class is initialized, and each blank final must be
    // assigned exactly once here or compilation fails; the values continue the neighbouring
    // sequence, for example hwCounterTextStyle sits between hwCounterTextAppearance and
    // hwEditTextBg.
    hwCounterTextStyle = 2130903144;
    hwEditTextStyle = 2130903146;
    hwErrorTextStyle = 2130903151;
    hwHelpTextStyle = 2130903160;
    hwIconTextStyle = 2130903163;
  }
}
