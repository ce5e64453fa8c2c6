package coau;

/**
 * How long a retry counter locks after a number of failed attempts. Attempts are counted in
 * steps: the attempt that ends a step locks for {@link #getDelayMillis(int)}.
 */
public abstract class DelayPolicy {
  /**
   * The security level the policy was made for.
   */
  protected final int mLevel;
  
  /**
   * @param value the security level the policy is made for
   */
  public DelayPolicy(int value) {
    this.mLevel = value;
  }
  
  /**
   * Attempts allowed between two lockouts once the last step has been passed.
   *
   * @return attempts per lockout after the last step
   */
  public abstract int getMaxRetries();
  
  /**
   * Lockout that follows the given failed attempt, 0 for none.
   *
   * @param attempts failed attempts so far, including this one
   * @return lockout in milliseconds
   */
  public abstract long getDelayMillis(int attempts);
  
  /**
   * Attempts left to the next step.
   *
   * @param attempts failed attempts so far
   * @return attempts left to the next step, 0 past the last one
   */
  public abstract int getRemainingSteps(int attempts);
  
  /**
   * The attempt counts that end a step, ascending.
   *
   * @return a copy of the steps
   */
  public abstract int[] getStepsCopy();
}
