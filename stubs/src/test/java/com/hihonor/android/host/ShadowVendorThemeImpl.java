/*
 * Test-host stand-in: Robolectric shadow of ResourcesImpl.ThemeImpl that resolves the vendor framework
 * theme attributes and applies the vendor dialog style (see VendorResources); everything else is left
 * to the host.
 */
package com.hihonor.android.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.util.TypedValue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Vendor theme attributes and dialog style on the Robolectric host.
 */
@Implements(className = "android.content.res.ResourcesImpl$ThemeImpl", isInAndroidSdk = false)
public class ShadowVendorThemeImpl {
    @RealObject
    private Object realTheme;

    /**
     * Vendor attributes get their values here; others resolve as usual.
     */
    @Implementation
    protected boolean resolveAttribute(int resId, TypedValue outValue, boolean resolveRefs) {
        return VendorResources.resolveAttribute(resId, outValue)
                || reflector(ThemeImplReflector.class, realTheme).resolveAttribute(resId, outValue, resolveRefs);
    }

    /**
     * The vendor dialog style applies the host's light alert dialog theme.
     */
    @Implementation
    protected void applyStyle(int resId, boolean force) {
        int style = resId == VendorResources.DIALOG_STYLE
                ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert : resId;
        reflector(ThemeImplReflector.class, realTheme).applyStyle(style, force);
    }

    @ForType(className = "android.content.res.ResourcesImpl$ThemeImpl")
    interface ThemeImplReflector {
        @Direct
        boolean resolveAttribute(int resId, TypedValue outValue, boolean resolveRefs);

        @Direct
        void applyStyle(int resId, boolean force);
    }
}
