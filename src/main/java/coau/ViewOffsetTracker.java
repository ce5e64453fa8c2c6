/*
 * Stores two offsets selected by type, 1 for secondary and any other value for primary, and
 * reports them combined.
 */
package coau;

import android.view.View;
import android.view.ViewGroup;

public class ViewOffsetTracker {
	public int primaryOffset;
	public int secondaryOffset;

	public ViewOffsetTracker(ViewGroup parent) {
	}

	public void setOffset(View child, View target, int offset, int type) {
		if (type == 1)
			this.secondaryOffset = offset;
		else
			this.primaryOffset = offset;
	}

	public int getMergedOffset() {
		// This is a bitwise OR, not a sum: 2 and 1 give 3, but 1 and 1 give 1.
		return this.primaryOffset | this.secondaryOffset;
	}

	public void resetOffset(View target, int type) {
		if (type == 1)
			this.secondaryOffset = 0;
		else
			this.primaryOffset = 0;
	}
}
