/*
 * Stand-in for the vendor platform's com.hihonor.android.view.DisplaySideRegionEx (widths of the curved
 * display sides), which is not available outside the device.
 */
package com.hihonor.android.view;

/**
 * Widths of the curved sides of the display, indexed by rotation: 0 left, 1 top, 2 right, 3 bottom.
 */
public class DisplaySideRegionEx {
    private final int[] sideWidths;

    DisplaySideRegionEx(int[] sideWidths) {
        this.sideWidths = sideWidths.clone();
    }

    /**
     * Returns the width of one side in pixels.
     *
     * @param index side: 0 left, 1 top, 2 right, 3 bottom
     * @return width, 0 for an unknown index
     */
    public int getSideWidth(int index) {
        return index >= 0 && index < sideWidths.length ? sideWidths[index] : 0;
    }

    /**
     * Reads the device's curved sides from msc.config.curved_side_disp ("left,top,right,bottom" in
     * pixels).
     *
     * @return the four widths, or null when the display has no curved sides
     */
    static int[] curvedSides() {
        String value = android.os.SystemProperties.get("msc.config.curved_side_disp", "");
        String[] parts = value.split(",");
        if (parts.length != 4) {
            return null;
        }
        int[] widths = new int[4];
        try {
            for (int i = 0; i < 4; i++) {
                widths[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return widths;
    }
}
