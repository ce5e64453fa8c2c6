/*
 * A rounded, solid-color drawable whose drawing depends on the global "cursor_animation" setting.
 * The constructor reads the setting once, onStateChange reads it again whenever the state holds
 * both enabled and hovered, and draw paints the shape only while the setting is not 1. setBounds
 * lets a fixed clip rectangle replace whatever bounds the host assigns.
 */
package coau;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;

public class CursorDrawable extends GradientDrawable {
    public final Context context;
    public boolean cursorAnimation;
    public Rect clipBounds;

    public CursorDrawable(Context context, float radius, int color) {
        super();
        this.context = context;
        setColor(color);
        setCornerRadius(radius);
        // A missing setting defaults to 1, so on a device without it cursorAnimation is true and
        // draw paints nothing.
        cursorAnimation = Settings.Global.getInt(this.context.getContentResolver(), "cursor_animation", 1) == 1;
    }

    public void setClipBounds(Rect clipBounds) {
        this.clipBounds = clipBounds;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!cursorAnimation) {
            super.draw(canvas);
        }
    }

    /**
     * Reporting itself as stateful makes the host view pass its drawable state to onStateChange.
     */
    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public boolean onStateChange(int[] state) {
        boolean isEnabled = false;
        boolean isHovered = false;

        for (int st : state) {
            if (st == android.R.attr.state_enabled) {
                isEnabled = true;
            } else if (st == android.R.attr.state_hovered) {
                isHovered = true;
            }
        }
        // Both flags are required, so a state holding only enabled leaves cursorAnimation
        // unchanged.
        if (isEnabled && isHovered) {
            cursorAnimation = Settings.Global.getInt(context.getContentResolver(),
                    "cursor_animation", 1) == 1;
        }
        // Always reports a change, so the host redraws after every state update.
        return true;
    }

    @Override
    public void setBounds(Rect bounds) {
        // Once clipBounds is set, every call of this overload ignores the requested bounds.
        if (clipBounds != null) {
            super.setBounds(clipBounds);
        } else {
            super.setBounds(bounds);
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
