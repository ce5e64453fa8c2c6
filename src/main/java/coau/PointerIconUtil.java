/*
 * Provides pointer icons and hover highlight backgrounds for views. getAnimatedPointerIcon looks
 * up a PointerIcon type constant and a getAnimateIcon method by reflection, and falls back to the
 * default system icon when either one fails. The hover chain runs from applyDefaultHover to
 * applyHoverFull: it converts a dp radius to pixels, picks a border color from the theme, and tags
 * the view so it is decorated only once. It then layers a StateListDrawable over the existing
 * background, and that drawable shows only in the enabled and hovered state.
 */
package coau;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.provider.Settings;
import android.view.PointerIcon;
import android.view.View;

public class PointerIconUtil {
    private static final int HOVER_DEFAULT_RADIUS_DP = 8;

    private static final int THEME_DARK = 32;

    private static final int THEME_LIGHT = 16;

    private static final int THEME_DARK_MASK = 48;

    private static final int FADE_DURATION = 100;

    private static final int UNFADE_DURATION = 50;

    public static PointerIcon getVendorPointerIcon(View view, int bitmapResId, int bitmapResIdB, int xOffset, int yOffset) {
        return getAnimatedPointerIcon(view, "TYPE_VENDOR_ANIMATION", bitmapResId, bitmapResIdB, xOffset, yOffset);
    }

    public static PointerIcon getAnimatedPointerIcon(View view, String pointerField, int bitmapResId, int bitmapResIdB, int xOffset, int yOffset) {
        if (view == null) {
            // no context to look up the system icon without a view
            return null;
        }
        int pointerType;
        try {
            // Reads the static int field named by pointerField; any failure, such as a missing
            // field, returns the default system icon.
            pointerType = (int) PointerIcon.class.getField(pointerField).get(null);
        } catch (Exception e) {
            return PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_DEFAULT);
        }
        Object o = ReflectUtil.invokeMethod(
            null, "getAnimateIcon",
            new Class[] { View.class, Integer.TYPE,
                Integer.TYPE, Integer.TYPE,
                Integer.TYPE, Integer.TYPE },
            new Object[] { view, pointerType, bitmapResId, bitmapResIdB, xOffset, yOffset }, PointerIcon.class);
        // The reflective result is used only if it is a PointerIcon; null or any other object
        // falls back to TYPE_DEFAULT.
        return o instanceof PointerIcon ? (PointerIcon) o : PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_DEFAULT);
    }

    public static boolean isCursorAnimationEnabled(Context context) {
        if (context == null) {
            return false;
        }

        // A missing setting counts as 1, so animation is on unless the global value has been set
        // to something else.
        int flag = Settings.Global.getInt(context.getContentResolver(), "cursor_animation", 1);
        return flag == 1;
    }

    public static void applyDefaultHover(View view) {
        // Example: at density 2.75, the 8 dp default becomes 22 px.
        float radius = HOVER_DEFAULT_RADIUS_DP * view.getContext().getResources().getDisplayMetrics().density;
        applyHoverRadius(view, radius);
    }

    public static void applyHoverRadius(View view, float radiusPx) {
        applyHoverRadiusColor(view, radiusPx, getThemeBorderColor(view.getContext()));
    }

    public static void applyHoverRadiusColor(View view, float radiusPx, int borderColor) {
        applyHoverFull(view, radiusPx, borderColor, null);
    }

    public static int getThemeBorderColor(Context context) {
        final Configuration config = context.getResources().getConfiguration();
        // Keeps the night-mode bits of uiMode, where 32 means dark and 16 means light; any other
        // value, such as undefined (0), gets the last fallback color.
        final int theme = config.uiMode & THEME_DARK_MASK;

        if (theme == THEME_DARK) {
            return 0x0CFFFFFF;
        } else if (theme == THEME_LIGHT) {
            return 0x07000000;
        }

        return 0x07FFFFFF;
    }

    public static int getThemeShadowColor(Context context) {
        final Configuration config = context.getResources().getConfiguration();
        if ((config.uiMode & THEME_DARK_MASK) == THEME_DARK) {
            return 0x26FFFFFF;
        }

        return 0x14000000;
    }

    public static boolean markHoverEnabled(View view) {
        // A view that already carries a true tag returns false, which makes later applyHoverFull
        // calls do nothing.
        Object tag = view.getTag(HoverTags.isHoverEnabled);
        if (tag instanceof Boolean && (boolean) tag) {
            return false;
        }

        view.setTag(HoverTags.isHoverEnabled, true);
        return true;
    }

    public static void setHoverBackground(View view, Drawable hover) {
        if (view == null || hover == null) {
            return;
        }

        Drawable old = view.getBackground();
        // The old background is detached before it is wrapped, then made visible without
        // restarting its animation.
        view.setBackground(null);
        if (old != null) {
            old.setVisible(true, false);
        }

        // The old background is drawn first and the hover layer on top of it.
        view.setBackground(new LayerDrawable(new Drawable[] {old, hover}));
    }

    public static StateListDrawable createHoverDrawable(Context context, float radiusPx, int border, Rect clip) {
        final StateListDrawable sld = new StateListDrawable();

        final CursorDrawable hoverDrawable = new CursorDrawable(context, radiusPx, border);
        hoverDrawable.setClipBounds(clip);
        // Only this one state is registered, so nothing is drawn unless the view is both enabled
        // and hovered; the layer fades in over 100 ms and out over 50 ms.
        sld.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_hovered}, hoverDrawable);
        sld.setEnterFadeDuration(FADE_DURATION);
        sld.setExitFadeDuration(UNFADE_DURATION);
        return sld;
    }

    public static void applyHoverFull(View view, float radiusPx, int border, Rect clip) {
        // A disabled view is neither decorated nor tagged, so a call made after it is enabled can
        // still apply the hover.
        if (view == null || !view.isEnabled()) {
            return;
        }

        if (!markHoverEnabled(view)) {
            return;
        }

        StateListDrawable hover = createHoverDrawable(view.getContext(), radiusPx, border, clip);
        setHoverBackground(view, hover);
    }

}
