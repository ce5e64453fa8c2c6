/*
 * Inflates the verify-PIN layout and sets a four-digit type on its PinEditText. It then measures,
 * lays out and draws the parent twice, and checks that the circles match the PIN length. After one
 * digit is typed and the view drawn again, it checks that the first circle is no longer drawn as
 * an outline.
 */
package com.hihonor.unifiedauthwidget.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.hihonor.unifiedauthwidget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinEditTextTest {
    @Test
    public void drawnCirclesFollowThePinTypeAcrossDraws() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View root = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.unifiedauthwidget_fragment_verify_pin, parent, true);
        PinEditText pin = root.findViewById(R.id.pin_password_entry);
        pin.setPinType(PinEditText.PinType.PIN_TYPE_FOUR);
        // Exact 600 x 400 sizes give the view real bounds; circles are made only while drawing.
        parent.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 600, 400);
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
        parent.draw(canvas);
        // Drawing a second time must not add circles: the count must stay at four.
        parent.draw(canvas);
        assertEquals(PinEditText.PIN_COUNT_FOUR, pin.mPinCircles.size());
        // A typed digit keeps its filled circle across draws.
        pin.append("1");
        parent.draw(canvas);
        // The first circle holds the typed digit, so its draw type must differ from the outline
        // type.
        assertNotEquals(PinEditText.DrawType.DRAW_TYPE_STROKE_CIRCLE, pin.mPinCircles.get(0).mDrawType);
    }
}
