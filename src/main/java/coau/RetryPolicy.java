/*
 * Retry schedule built on the thresholds {5, 10}. getDelayMillis gives the wait for an attempt
 * count, and getRemainingSteps counts the attempts left before the next threshold (0 past 10).
 */
package coau;

public class RetryPolicy extends DelayPolicy {
  public static final int[] steps;
  
  public RetryPolicy(int value) {
    super(value);
  }
  
  @Override
  public int getMaxRetries() {
    return 1;
  }
  
  /**
   * Attempts 1 to 10 wait 30 s only on multiples of 5; 11 to 29 wait 30 s; 30 to 139 double every
   * ten attempts, for example 45 gives 30000<<1 = 60000; 140 and above wait one day.
   */
  @Override
  public long getDelayMillis(int attempts) {
    if (attempts == 0)
      return 0L; 
    if (attempts > 0 && attempts <= steps[1])
      return (attempts % steps[0] == 0) ? 30000L : 0L; 
    if (attempts < 30)
      return 30000L; 
    if (attempts < 140) {
      long baseDelay = 30000L;
      long delay = baseDelay << ((attempts - 30) / 10);
      return delay;
    } 
    return 86400000L;
  }
  
  @Override
  public int getRemainingSteps(int attempts) {
    int limit;
    int i;
    if (attempts <= steps[0]) {
      limit = steps[0];
    } else {
      if (attempts > steps[1])
        return 0; 
      limit = steps[1];
    } 
    i = limit - attempts;
    return i;
  }
  
  @Override
  public int[] getStepsCopy() {
    return (steps == null) ? new int[] { 5, 10 } : (int[])steps.clone();
  }
  
  static {
    steps = new int[] { 5, 10 };
  }
}
