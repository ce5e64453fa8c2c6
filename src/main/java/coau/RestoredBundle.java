/*
 * Holds a key through KeyedEntry and a public, mutable Bundle that getExtras returns.
 */
package coau;

import android.os.Bundle;

public class RestoredBundle
  extends KeyedEntry
{
  public Bundle extras;
  
  public RestoredBundle(String key, Bundle extras)
  {
    super(key);
    this.extras = extras;
  }
  
  public Bundle getExtras()
  {
    return extras;
  }
}
