/*
 * Test-host stand-in for the vendor framework's resources that the app names by number (colours
 * 0x0205xxxx, dialog style 0x0206002B, theme attributes 0x0201xxxx, dimens 0x020E01xx). The vendor
 * framework package is not on the Robolectric host, so these ids are answered here with light-theme
 * values; every other id goes to the host's own resources.
 */
package com.hihonor.android.host;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Values of the vendor framework resources the app uses.
 */
final class VendorResources {
    /** Dialog theme 0x0206002B: the light alert dialog theme. */
    static final int DIALOG_STYLE = 0x0206002B;

    private VendorResources() {
    }

    /**
     * Fills a resource value for a vendor resource id.
     *
     * @return false when the id is not a vendor resource
     */
    static boolean getValue(int id, TypedValue out) {
        switch (id) {
            case 0x020500E3: // PIN circle colour: primary text on light
            case 0x02050184: // primary text colour on light
                return color(id, 0xE6000000, out);
            case 0x02050178: // background colour on light
                return color(id, 0xFFFFFFFF, out);
            case 0x020E011E: // lock text height / top margin on pads
            case 0x020E012C: // hint line height on pads
                return dimen(id, 24, TypedValue.COMPLEX_UNIT_DIP, out);
            case 0x020E011F: // gap below the input on pads
                return dimen(id, 8, TypedValue.COMPLEX_UNIT_DIP, out);
            case 0x020E012A: // input minimum height on pads
                return dimen(id, 48, TypedValue.COMPLEX_UNIT_DIP, out);
            default:
                return false;
        }
    }

    /**
     * Fills a theme attribute value for a vendor attribute id.
     *
     * @return false when the id is not a vendor attribute
     */
    static boolean resolveAttribute(int attr, TypedValue out) {
        switch (attr) {
            case 0x020100C8: // column start padding
            case 0x020100CA: // column end padding
            case 0x020100CD: // fixed bottom margin
                return dimen(0, 24, TypedValue.COMPLEX_UNIT_DIP, out);
            case 0x020100E9: // body text size: refers to the host's 14sp body text size
                return reference("text_size_body_1_material", "dimen", out);
            case 0x020100EF: // body font family: refers to the host's body font family string
                return reference("config_bodyFontFamily", "string", out);
            default:
                return false;
        }
    }

    private static boolean color(int id, int argb, TypedValue out) {
        out.type = TypedValue.TYPE_INT_COLOR_ARGB8;
        out.data = argb;
        out.resourceId = id;
        out.assetCookie = 0;
        out.string = null;
        return true;
    }

    private static boolean dimen(int id, int value, int unit, TypedValue out) {
        out.type = TypedValue.TYPE_DIMENSION;
        out.data = (value << TypedValue.COMPLEX_MANTISSA_SHIFT) | (unit << TypedValue.COMPLEX_UNIT_SHIFT);
        out.resourceId = id;
        out.assetCookie = 0;
        out.string = null;
        return true;
    }

    private static boolean reference(String name, String type, TypedValue out) {
        Resources system = Resources.getSystem();
        int id = system.getIdentifier(name, type, "android");
        if (id == 0) {
            return false;
        }
        system.getValue(id, out, true);
        return true;
    }
}
