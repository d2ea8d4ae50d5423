/* Stand-in for the support library's LinearLayoutManager: scrolls the RecyclerView stand-in's list. */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // ListView.setSelection puts the row at the top, unlike the library, which scrolls only as
        // far as needed and leaves a visible row where it is.
        list.setSelection(position);
    }

    /** The first row shown whole, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= list.getPaddingTop() && child.getBottom() <= list.getHeight() - list.getPaddingBottom()) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
