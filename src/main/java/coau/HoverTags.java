package coau;

import android.view.View;

/**
 * Keys for View.setTag(int, Object).
 */
public final class HoverTags {
    /**
     * Tag key marking a view whose hover background has been applied. View.setTag refuses keys
     * whose package byte is 0 or 1, so the process-unique generated id is placed in the app
     * package 0x7F with type byte 0, a type no resource id uses, so it never equals a resource id.
     */
    public static final int isHoverEnabled = 0x7F000000 | View.generateViewId();

    private HoverTags() {
    }
}
