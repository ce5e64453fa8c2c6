/*
 * Binder-side IFusion service that starts, cancels and queries authentication for callers. Each
 * entry point first checks that the calling uid is the system uid or belongs to a package flagged
 * FLAG_SYSTEM, and returns after logging if it is not. start and cancel pass the Bundle to a
 * WorkerProxy that the constructor creates and initializes. query converts the auth type and posts
 * a template-id lookup to a Handler, which relays the result through TemplateIdCallbackWrapper.
 * release tears down the proxy and clears the singleton, so a later getInstance builds a fresh
 * service.
 */
package coau;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.UserHandle;

import com.hihonor.android.os.UserHandleEx;
import com.hihonor.coauthservice.coauthrespool.model.AuthProfileCharacteristic.AuthTypeEnum;
import com.hihonor.fusionauth.fusion.IFusion;
import com.hihonor.fusionauth.fusion.IFusionCallback;
import com.hihonor.fusionauth.fusion.ITemplateIdCallback;
import com.hihonor.unifiedauthwidget.common.GlobalContext;
import com.hihonor.unifiedauthwidget.common.HwUnifiedAuthWidgetManager;
import com.hihonor.unifiedauthwidget.common.UnifiedTemplateIdCallback;

import java.util.List;

public class FusionService
  extends IFusion.Stub {
  /**
   * Volatile so that the double-checked locking in getInstance publishes a fully constructed
   * object.
   */
  public static volatile FusionService instance;
  
  public Context context;
  
  public WorkerProxy authManager;
  
  /**
   * The no-arg Handler binds to the Looper of the thread that constructs the service, and query's
   * posted work runs on that thread.
   */
  public Handler handler = new Handler();
  /**
   * Overwritten on every isCallerSystemApp call and used only there to work out the caller's app
   * id.
   */
  public UserHandle userHandle;
  
  /**
   * Adapts the list-based widget callback to the remote ITemplateIdCallback by copying the list
   * into a String array; a RemoteException from the remote side is logged and swallowed.
   */
  public static class TemplateIdCallbackWrapper
    implements UnifiedTemplateIdCallback {
    public ITemplateIdCallback callback;
    
    public TemplateIdCallbackWrapper(ITemplateIdCallback callback) {
      this.callback = callback;
    }
    
    @Override
    public void onSuccess(List<String> list) {
      try {
        String[] arrayOfString = new String[list.size()];
        list.toArray(arrayOfString);
        this.callback.onSuccess(arrayOfString);
      } catch (RemoteException ex) {
        CoAuthLogger.error("FusionModule", "GetTemplateIdCallback onSuccess remote exception");
      } 
    }
    
    @Override
    public void onFailed(int errorCode) {
      try {
        this.callback.onFailed(errorCode);
      } catch (RemoteException ex) {
        CoAuthLogger.error("FusionModule", "GetTemplateIdCallback onFailed remote exception");
      } 
    }
  }
  
  /**
   * The context is used only when the instance is first created; later calls return the existing
   * instance whatever context they pass.
   */
  public static FusionService getInstance(Context context) {
    CoAuthLogger.info("FusionModule", "Fusion auth getInstance");
    if (instance == null)
      synchronized (FusionService.class) {
        if (instance == null)
          instance = new FusionService(context); 
      }  
    return instance;
  }
  
  public FusionService(Context context) {
    // Keeps the application context, which lasts as long as the process, because this object lives
    // on as a static singleton.
    this.context = context.getApplicationContext();
    initAuthManager(this.context);
    GlobalContext.setContext(this.context);
  }
  
  public final void initAuthManager(Context context) {
    this.authManager = new WorkerProxy(context);
    this.authManager.initModules();
  }

  /**
   * Reads Binder.getCallingUid, so the result means something only while an incoming binder call
   * is being handled. Returns true at once for app id 1000; otherwise it returns true when any
   * package sharing the uid has FLAG_SYSTEM. A null context, PackageManager or package list gives
   * false, and a package that cannot be found is logged and skipped.
   */
  public final Boolean isCallerSystemApp() {
    if (context == null) {
      CoAuthLogger.error("FusionModule", "isSystemApp context is null");
      return false;
    }

    int callingUid = Binder.getCallingUid();
    userHandle =
        UserHandleEx.getCurrentOrSelfUserHandle();
    int appId = UserHandleEx.getAppId(userHandle, callingUid);
    // 1000 is the system uid
    if (appId == 1000) {
      CoAuthLogger.info("FusionModule", "caller has system permission");
      return true;
    }

    PackageManager pm = context.getPackageManager();
    if (pm == null) {
      CoAuthLogger.error("FusionModule", "isSystemApp getPackageManager is null");
      return false;
    }
    // The name is only logged and plays no part in the decision.
    String callingAppName = pm.getNameForUid(callingUid);
    CoAuthLogger.info("FusionModule", "callingAppName is " + callingAppName);
    boolean isSystemApp = false;
    String[] callingPackages = pm.getPackagesForUid(callingUid);
    if (callingPackages == null) {
      return false;
    }
    for (String callingPackage : callingPackages) {
      try {
        ApplicationInfo ai = pm.getApplicationInfo(callingPackage, 0);
        if (ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
          isSystemApp = true;
          break;
        }
      } catch (PackageManager.NameNotFoundException e) {
        CoAuthLogger.error("FusionModule", "NameNotFoundException in isSystemApp");
      }
    }
    return isSystemApp;
  }
  
  @Override
  public void cancel(Bundle bundle) {
    synchronized (FusionService.class) {
      // After release has cleared authManager the call returns silently, before the permission
      // check; the class lock keeps start, cancel and release running one at a time.
      if (this.authManager != null) {
        if (!isCallerSystemApp()) {
          CoAuthLogger.error("FusionModule", "Fusion auth cancel caller is not system app");
          return;
        } 
        this.authManager.cancelAuth(bundle);
      } 
    } 
  }
  
  @Override
  public void query(final int authType, final ITemplateIdCallback callback) {
    // The check runs here on the binder thread because the calling uid would not be the caller's
    // inside the posted Runnable.
    if (!isCallerSystemApp()) {
      CoAuthLogger.error("FusionModule", "Fusion auth query caller is not system app");
      return;
    } 
    CoAuthLogger.info("FusionModule", "Query templateId authType is " + authType);
    // The lock covers only the post; the lookup runs later on the handler's thread without it.
    synchronized (FusionService.class) {
      this.handler.post(new Runnable() {
            public void run() {
              int newType = FusionService.this.convertAuthType(authType);
              // Types other than face and fingerprint are dropped here, and the callback is never
              // invoked for them.
              if (newType == 0) {
                CoAuthLogger.error("FusionModule", "Not supported authType.");
                return;
              } 
              HwUnifiedAuthWidgetManager.getInstance().queryTemplateId(FusionService.this.context, newType, new FusionService.TemplateIdCallbackWrapper(callback));
            }
          });
    } 
  }
  
  @Override
  public void start(Bundle bundle, IFusionCallback callback) {
    synchronized (FusionService.class) {
      if (this.authManager != null) {
        if (!isCallerSystemApp()) {
          CoAuthLogger.error("FusionModule", "Fusion auth start caller is not system app");
          return;
        } 
        this.authManager.startAuth(bundle, callback);
      } 
    } 
  }
  
  /**
   * Maps AuthTypeEnum values to the codes passed to queryTemplateId: FACE.getValue() gives 2,
   * FINGERPRINT.getValue() gives 4, and anything else gives 0.
   */
  public final int convertAuthType(int type) {
    int newType = 0;
    if (type == AuthTypeEnum.FACE.getValue())
      newType = 2; 
    if (type == AuthTypeEnum.FINGERPRINT.getValue())
      newType = 4; 
    return newType;
  }
  
  /**
   * Expects authManager to be non-null, so it can run at most once per instance; after it runs,
   * start and cancel on this instance do nothing.
   */
  public void release() {
    synchronized (FusionService.class) {
      this.authManager.destroyModules();
      this.authManager = null;
      clearInstance();
    } 
  }
  
  /**
   * Drops only the static reference and leaves the current instance's modules untouched.
   */
  public static void clearInstance() {
    instance = null;
  }
}
