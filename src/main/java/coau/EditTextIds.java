/*
 * Holds two public int constants and has no behavior.
 */
package coau;

public final class EditTextIds {
  public static final int hwedittext_cycle_7 = 2130771968;
  
  public static final int hwedittext_shake = 2130771969;
}
