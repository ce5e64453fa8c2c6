/*
 * Test-host stand-in: Robolectric shadow of ResourcesImpl that answers the vendor framework resource
 * ids (see VendorResources) and leaves every other id to Robolectric's own resource shadow.
 */
package com.hihonor.android.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.content.res.ResourcesImpl;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscResourcesImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Vendor resource ids on the Robolectric host.
 */
@Implements(value = ResourcesImpl.class, isInAndroidSdk = false)
public class ShadowVendorResourcesImpl extends ShadowArscResourcesImpl {
    @RealObject
    private ResourcesImpl realImpl;

    /**
     * Vendor ids get their values here; others are looked up as usual.
     */
    @Implementation
    protected void getValue(int id, TypedValue outValue, boolean resolveRefs) {
        if (!VendorResources.getValue(id, outValue)) {
            reflector(ResourcesImplReflector.class, realImpl).getValue(id, outValue, resolveRefs);
        }
    }

    /**
     * Kept from Robolectric's shadow, which this one replaces.
     */
    @Override
    @Implementation(minSdk = 26)
    public Drawable loadDrawable(Resources wrapper, TypedValue value, int id, int density,
            Resources.Theme theme) {
        return super.loadDrawable(wrapper, value, id, density, theme);
    }

    @ForType(ResourcesImpl.class)
    interface ResourcesImplReflector {
        @Direct
        void getValue(int id, TypedValue outValue, boolean resolveRefs);
    }
}
