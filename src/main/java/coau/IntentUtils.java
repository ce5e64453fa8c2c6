/*
 * Turns an implicit service Intent into an explicit one. It resolves the intent through
 * PackageManager and sets the first matching service's package and class as the component. A null
 * context, intent or PackageManager gives an empty Optional. When nothing resolves, the original
 * intent is returned unchanged.
 */
package coau;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class IntentUtils {
  public static Optional<Intent> getExplicitIntent(Context context, Intent implicitIntent) {
    if (context == null) {
      Log.e("CoAuthUtils", "getExplicitIntent: context is null");
      return Optional.empty();
    } 
    if (implicitIntent == null) {
      Log.e("CoAuthUtils", "getExplicitIntent: implicitIntent is null");
      return Optional.empty();
    } 
    PackageManager pm = context.getPackageManager();
    if (pm == null) {
      Log.e("CoAuthUtils", "getExplicitIntent: packageManager is null");
      return Optional.empty();
    } 
    List<ResolveInfo> patchAuthResolveInfos = pm.queryIntentServices(implicitIntent, 0);
    // Finding no match is not treated as failure: the caller gets back the same implicit instance,
    // not a copy.
    if (Objects.isNull(patchAuthResolveInfos) || patchAuthResolveInfos.isEmpty())
      return Optional.of(implicitIntent); 
    // Only the first resolved service is used, so when several match, the order of the query
    // result decides which one is chosen.
    ServiceInfo serviceInfo = patchAuthResolveInfos.get(0).serviceInfo;
    String packageName = serviceInfo.packageName;
    String className = serviceInfo.name;
    Log.i("CoAuthUtils", "getExplicitIntent: packageName: " + packageName + ", className: " + className);
    ComponentName component = new ComponentName(packageName, className);
    // Works on a copy, so the caller's implicit intent is left without a component.
    Intent explicitIntent = new Intent(implicitIntent);
    explicitIntent.setComponent(component);
    return Optional.of(explicitIntent);
  }
}
