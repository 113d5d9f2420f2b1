/*
 * Stand-in for the support library's LinearLayoutManager (android.support.v7.widget), which no
 * registry here serves: the scrolling members this app calls, on the RecyclerView stand-in.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Dropped with no list; the library applies it at next layout.
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }

    /**
     * @return the adapter position of the first row shown whole, or -1 if there is none
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        int top = recyclerView.getPaddingTop();
        int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return recyclerView.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
